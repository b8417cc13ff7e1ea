/*
 * Answers introspection requests by running them through a graphql-java engine that is built once
 * over the given schema. accept takes only requests flagged as introspection. The result is
 * serialized to a JSON string in specification form.
 */
package com.zenvatra.soaas.query.service;

import com.github.jsonldjava.utils.JsonUtils;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.GraphQLSchema;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Answers introspection requests from the GraphQL schema.
 */
public class IntrospectionRequestHandler implements GraphQlRequestHandler {

    private final GraphQL graphQl;

    public IntrospectionRequestHandler(GraphQLSchema schema) {
        this.graphQl = GraphQL.newGraphQL(schema).build();
    }

    @Override
    public boolean accept(GraphQlQueryRequest queryRequest) {
        return queryRequest.isIntrospectionRequest();
    }

    @Override
    public Object handleRequest(GraphQlQueryRequest queryRequest, RequestConfig requestConfig) {
        // A missing operation name becomes null, so the engine selects the document's single
        // operation; missing variables become an empty map.
        ExecutionInput input = ExecutionInput.newExecutionInput(queryRequest.getQuery())
                .operationName(queryRequest.getOperationName().orElse(null))
                .variables(queryRequest.getVariables().orElse(Map.of()))
                .build();
        try {
            // Execution errors appear in the errors entry of the specification map rather than
            // being thrown, so only JSON serialization failures raise here.
            return JsonUtils.toString(graphQl.execute(input).toSpecification());
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }
}
