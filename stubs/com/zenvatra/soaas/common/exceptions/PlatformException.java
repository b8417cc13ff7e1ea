// Stand-in for the SOaaS common module's base of the exceptions that carry an error code.
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

public class PlatformException extends RuntimeException {
    private final ErrorCode errorCode;

    public PlatformException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
