package com.zenvatra.soaas.query.service;

/**
 * Answers the GraphQL requests that it accepts.
 */
public interface GraphQlRequestHandler {

    boolean accept(GraphQlQueryRequest queryRequest);

    Object handleRequest(GraphQlQueryRequest queryRequest, RequestConfig requestConfig);
}
