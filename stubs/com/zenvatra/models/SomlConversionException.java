// Stand-in for the SOML module's failure to convert a schema.
package com.zenvatra.models;

public class SomlConversionException extends RuntimeException {
    public SomlConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
