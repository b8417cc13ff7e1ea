package com.zenvatra.soaas.query.service;

/**
 * A GraphQL query service bound to one SOML schema.
 */
public interface QueryService {

    String getSchemaId();

    Object evaluateQuery(GraphQlQueryRequest queryRequest, RequestConfig requestConfig);

    void shutdown();
}
