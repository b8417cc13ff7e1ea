// Stand-in for the metamodel module's schema store failure.
package com.zenvatra.metamodel.storage;

public class SomlStoreException extends RuntimeException {
    public SomlStoreException(String message) {
        super(message);
    }
}
