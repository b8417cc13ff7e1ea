// Stand-in for the SOaaS configuration module's GraphQL options.
package com.zenvatra.soaas.configuration;

public class GraphqlOptions {
    private final MutationConfigurations mutation = new MutationConfigurations();
    private final ValidatorConfigOptions validation = new ValidatorConfigOptions();
    private final IntrospectionCacheConfig introspectionQueryCache = new IntrospectionCacheConfig();
    private boolean enableQueryLogging;

    public MutationConfigurations getMutation() {
        return mutation;
    }

    public ValidatorConfigOptions getValidation() {
        return validation;
    }

    public IntrospectionCacheConfig getIntrospectionQueryCache() {
        return introspectionQueryCache;
    }

    public boolean isEnableQueryLogging() {
        return enableQueryLogging;
    }
}
