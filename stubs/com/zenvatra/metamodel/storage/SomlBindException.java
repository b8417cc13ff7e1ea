// Stand-in for the metamodel module's exception for a service with no bound schema.
package com.zenvatra.metamodel.storage;

import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.PlatformException;

public class SomlBindException extends PlatformException {
    private SomlBindException(String message) {
        super(message, ErrorCode.SOML_NOT_BOUND);
    }

    public static SomlBindException somlNotBound() {
        return new SomlBindException("No SOML schema is bound");
    }
}
