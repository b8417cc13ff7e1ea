/*
 * Checks both ways of building a request: parse reads one JSON body with query, variables and
 * operationName, while from takes the query, the variables as JSON text and the operation name
 * separately, and both give equal requests. Also checks which queries count as introspection and
 * which error code each malformed input raises.
 */
package com.zenvatra.soaas.query.service;

import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.BadRequestException;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphQlQueryRequestTest {

    @Test
    void parsesBodyAndParameters() {
        GraphQlQueryRequest request = GraphQlQueryRequest.parse(
                "{\"query\": \"query Q { human { name } }\", \"variables\": {\"id\": 1}, \"operationName\": \"Q\"}");
        assertEquals("query Q { human { name } }", request.getQuery());
        assertEquals(Map.of("id", 1), request.getVariables().orElseThrow());
        assertEquals("Q", request.getOperationName().orElseThrow());
        assertFalse(request.isIntrospectionRequest());
        // Equality holds across the two builders, so the variables text must parse to the same
        // map, with 1 as an Integer, as the nested object in the body.
        assertEquals(request, GraphQlQueryRequest.from("query Q { human { name } }", "{\"id\": 1}", "Q"));
    }

    @Test
    void seesIntrospection() {
        assertTrue(GraphQlQueryRequest.from("{ __schema { types { name } } }", null, null).isIntrospectionRequest());
        assertTrue(GraphQlQueryRequest.from("{ __type(name: \"Human\") { name } }", null, null).isIntrospectionRequest());
        // Selecting __typename alone does not make a request introspection; here only __schema and
        // __type do.
        assertFalse(GraphQlQueryRequest.from("{ human { __typename } }", null, null).isIntrospectionRequest());
    }

    @Test
    void rejectsBadRequests() {
        assertError(ErrorCode.INVALID_QUERY_REQUEST, () -> GraphQlQueryRequest.parse("{not json"));
        assertError(ErrorCode.MISSING_QUERY, () -> GraphQlQueryRequest.parse("{\"variables\": {}}"));
        // An array is valid JSON but not a variables object, so it fails with the same code as
        // unparsable variables text.
        assertError(ErrorCode.INVALID_VARIABLES, () -> GraphQlQueryRequest.parse("{\"query\": \"{}\", \"variables\": [1]}"));
        assertError(ErrorCode.INVALID_VARIABLES, () -> GraphQlQueryRequest.from("{}", "{bad", null));
        assertError(ErrorCode.INVALID_OPERATION_NAME, () -> GraphQlQueryRequest.parse("{\"query\": \"{}\", \"operationName\": 1}"));
    }

    private static void assertError(ErrorCode errorCode, Runnable request) {
        assertEquals(errorCode, assertThrows(BadRequestException.class, request::run).getErrorCode());
    }
}
