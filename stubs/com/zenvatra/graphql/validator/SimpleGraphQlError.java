// Stand-in for the GraphQL validator module's error.
package com.zenvatra.graphql.validator;

import com.zenvatra.models.query.SourceLocation;

import graphql.ErrorClassification;
import graphql.ErrorType;
import graphql.GraphQLError;

import java.util.List;

public class SimpleGraphQlError implements GraphQLError {
    private final SourceLocation location;
    private final String message;

    private SimpleGraphQlError(SourceLocation location, String message) {
        this.location = location;
        this.message = message;
    }

    public static SimpleGraphQlError newValidationError(SourceLocation location, String message) {
        return new SimpleGraphQlError(location, message);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public List<graphql.language.SourceLocation> getLocations() {
        return location == null ? null : List.of(new graphql.language.SourceLocation(location.line(), location.column()));
    }

    @Override
    public ErrorClassification getErrorType() {
        return ErrorType.ValidationError;
    }
}
