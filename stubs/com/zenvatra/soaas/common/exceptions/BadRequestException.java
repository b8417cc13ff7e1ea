// Stand-in for the SOaaS common module's exception for a malformed request.
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

public class BadRequestException extends PlatformException {
    public BadRequestException(String message, ErrorCode errorCode) {
        super(message, errorCode);
    }
}
