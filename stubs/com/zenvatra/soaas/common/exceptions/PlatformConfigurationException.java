// Stand-in for the SOaaS common module's exception for a configuration problem.
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

public class PlatformConfigurationException extends PlatformException {
    public PlatformConfigurationException(String message, ErrorCode errorCode) {
        super(message, errorCode);
    }
}
