package com.zenvatra.soaas.query.service;

import com.github.jsonldjava.utils.JsonUtils;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.BadRequestException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The representation of the GraphQL request.
 *
 */
public class GraphQlQueryRequest {

    /**
     * Matches "__type" or "__Type" only when "name" does not follow, so "{ __typename }" is not
     * introspection but "{ __type(name: \"X\") }" and "{ __schema { types { name } } }" are.
     */
    private static final Pattern INTROSPECTION_PATTERN_CHECK = Pattern.compile("__[tT]ype(?!name)|__[sS]chema", Pattern.UNICODE_CASE);

    private static final String QUERY_KEY = "query";
    private static final String VARIABLES_KEY = "variables";
    private static final String OPERATION_NAME_KEY = "operationName";

    private final String query;
    private final Map<String, Object> variables;
    private String operationName;
    private final boolean introspectionRequest;

    /**
     * Tries to parse the input to GraphQL request.
     *
     * @param request the input to parse
     * @return the generated GraphQL request if the input is valid
     * @throws BadRequestException if the input is not a valid GraphQL query request
     */
    public static GraphQlQueryRequest parse(String request) {
        try {
            // A JSON array or scalar at the top level fails this cast and becomes a bad request.
            // Bad requests thrown by the readers pass through unchanged.
            final Map<String, Object> parsed = (Map<String, Object>) JsonUtils.fromString(request);
            return getGraphQlQueryRequest(parsed, request);
        } catch (IOException | ClassCastException ex) {
            throw new BadRequestException("Invalid request: " + request, ErrorCode.INVALID_QUERY_REQUEST);
        }
    }

    /**
     * Creates GraphQL query request instance from the query, variables map and the operation name.
     *
     * @param query the query to be used for the request
     * @param variables the variables to be used for the request
     * @param operationName the operation name to be used for the request
     * @return the newly generated GraphQL query request
     * @throws BadRequestException if the query variables or operationName do not have supported values
     */
    public static GraphQlQueryRequest from(String query, Object variables, String operationName) {
        final Map<String, Object> parsed = new LinkedHashMap<>();
        parsed.put(QUERY_KEY, query);
        parsed.put(VARIABLES_KEY, variables);
        parsed.put(OPERATION_NAME_KEY, operationName);
        // The query stands in for the raw request, so error messages show the query text.
        return getGraphQlQueryRequest(parsed, query);
    }

    private static GraphQlQueryRequest getGraphQlQueryRequest(Map<String, Object> parsed, String request) {
        return new GraphQlQueryRequest(readQuery(parsed, request), readVariables(parsed), readOperationName(parsed));
    }

    private static String readQuery(Map<String, Object> parsed, String request) {
        Object query = parsed.get(QUERY_KEY);
        if (query == null) {
            throw new BadRequestException("Request does not include a query : " + request, ErrorCode.MISSING_QUERY);
        }
        // A non-string query, such as the number 42, is kept as its text "42".
        return query.toString();
    }

    private static Map<String, Object> readVariables(Map<String, Object> parsed) {
        if (!parsed.containsKey(VARIABLES_KEY)) {
            return null;
        }
        Object var = parsed.get(VARIABLES_KEY);
        if (var == null) {
            return null;
        }
        // Variables may arrive as a JSON-encoded string, for example "{\"id\":1}", which is parsed
        // into a map. A blank string counts as no variables.
        if (var instanceof String) {
            if (StringUtils.isBlank(var.toString())) {
                return null;
            }
            try {
                var = JsonUtils.fromString(var.toString());
            } catch (IOException ex) {
                throw new BadRequestException("Not valid variables format: " + var, ErrorCode.INVALID_VARIABLES);
            }
        }
        // A string that parses to a list or scalar, such as "[1,2]", ends up here and is rejected.
        if (var instanceof Map) {
            return (Map<String, Object>) var;
        } else {
            throw new BadRequestException("Not valid variables format: " + var, ErrorCode.INVALID_VARIABLES);
        }
    }

    private static String readOperationName(Map<String, Object> parsed) {
        if (!parsed.containsKey(OPERATION_NAME_KEY)) {
            return null;
        }
        Object var = parsed.get(OPERATION_NAME_KEY);
        // A blank name counts as absent. Any non-string value, such as a number, is rejected.
        if (var instanceof String) {
            if (StringUtils.isBlank(var.toString())) {
                return null;
            }
            return var.toString();
        }
        if (var == null) {
            return null;
        } else {
            throw new BadRequestException("Invalid operationName: " + var, ErrorCode.INVALID_OPERATION_NAME);
        }
    }

    private GraphQlQueryRequest(String query, Map<String, Object> variables, String operationName) {
        this.query = query;
        this.variables = variables;
        this.operationName = operationName;
        // Computed once from the query, so later changes to the operation name never change this
        // flag.
        this.introspectionRequest = INTROSPECTION_PATTERN_CHECK.matcher(query).find();
    }

    /**
     * Gets the GraphQl query associated with this request. The query is always present. Note nothing is done with
     * the query such as pre-processing or expansion. The query is raw.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Get the variables map associated with this request.
     */
    public Optional<Map<String, Object>> getVariables() {
        return Optional.ofNullable(variables);
    }

    /**
     * Get the operation name associated with this request.
     */
    public Optional<String> getOperationName() {
        return Optional.ofNullable(operationName);
    }

    /**
     * The name takes part in equals and hashCode, so changing it while the instance sits in a
     * hash-based collection breaks lookups.
     */
    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
    /**
     * Checks whether the query is an introspection request
     */
    public boolean isIntrospectionRequest() {
        return introspectionRequest;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GraphQlQueryRequest that)) {
            return false;
        }
        // The introspection flag is left out because it follows from the query.
        return query.equals(that.query) && Objects.equals(variables, that.variables) && Objects.equals(operationName, that.operationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(query, variables, operationName);
    }

    @Override
    public String toString() {
        final Map<String, Object> request = new LinkedHashMap<>();
        request.put(QUERY_KEY, getQuery());
        // Absent parts are left out rather than written as null.
        getVariables().ifPresent(var -> request.put(VARIABLES_KEY, var));
        getOperationName().ifPresent(opName -> request.put(OPERATION_NAME_KEY, opName));
        try {
            return JsonUtils.toString(request);
        } catch (IOException ioe) {
            return request.toString();
        }
    }
}
