// Stand-in for the SOML module's exception for a schema that can't be used.
package com.zenvatra.models;

public class InvalidSchemaException extends RuntimeException {
    public InvalidSchemaException(String message) {
        super(message);
    }
}
