// Stand-in for the GraphQL parser module's exception for an operation that does not fit the schema.
package com.zenvatra.graphql.parser.exceptions;

import graphql.GraphQLError;

import java.util.List;

public class InvalidOperationException extends RuntimeException {
    private final List<GraphQLError> errors;

    public InvalidOperationException(String message, GraphQLError... errors) {
        super(message);
        this.errors = List.of(errors);
    }

    public List<GraphQLError> getErrors() {
        return errors;
    }
}
