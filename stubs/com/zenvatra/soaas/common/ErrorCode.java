// Stand-in for the SOaaS common module's error codes.
package com.zenvatra.soaas.common;

public enum ErrorCode {
    INVALID_QUERY_REQUEST, MISSING_QUERY, INVALID_VARIABLES, INVALID_OPERATION_NAME, BAD_MIME_TYPE,
    SOML_NOT_BOUND, SOML_STORE_UNREACHABLE, MISSING_SOML;

    public String getCode() {
        return name();
    }
}
