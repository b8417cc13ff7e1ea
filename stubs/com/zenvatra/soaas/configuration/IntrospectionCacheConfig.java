// Stand-in for the SOaaS configuration module's introspection cache options.
package com.zenvatra.soaas.configuration;

public class IntrospectionCacheConfig {
    private boolean enabled;
    private final String config = "maximumSize=100";
    private String location;
    private boolean sanitizeQuery;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getConfig() {
        return config;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isSanitizeQuery() {
        return sanitizeQuery;
    }

    public void setSanitizeQuery(boolean sanitizeQuery) {
        this.sanitizeQuery = sanitizeQuery;
    }
}
