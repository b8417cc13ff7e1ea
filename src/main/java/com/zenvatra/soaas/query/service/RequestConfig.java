/*
 * Mutable settings for one request, with setters that return this so a whole config fits in one
 * expression. Until they are set, the accepted type is "application/json", the language is null
 * and both flags are false.
 */
package com.zenvatra.soaas.query.service;

/**
 * The HTTP side of a GraphQL request: the accepted response type and languages, and how it is run.
 */
public class RequestConfig {

    /**
     * This default holds only while setAcceptType is never called; passing null, for example from
     * an absent Accept header, replaces it with null.
     */
    private String acceptType = "application/json";
    private String acceptLanguage;
    private boolean healthCheckRequest;
    private boolean loggingDisabled;

    public String getAcceptType() {
        return acceptType;
    }

    public RequestConfig setAcceptType(String acceptType) {
        this.acceptType = acceptType;
        return this;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public RequestConfig setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
        return this;
    }

    public boolean isHealthCheckRequest() {
        return healthCheckRequest;
    }

    public RequestConfig setHealthCheckRequest(boolean healthCheckRequest) {
        this.healthCheckRequest = healthCheckRequest;
        return this;
    }

    public boolean isLoggingDisabled() {
        return loggingDisabled;
    }

    public RequestConfig setLoggingDisabled(boolean loggingDisabled) {
        this.loggingDisabled = loggingDisabled;
        return this;
    }
}
