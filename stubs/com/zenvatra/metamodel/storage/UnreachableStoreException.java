// Stand-in for the metamodel module's failure to reach the schema store.
package com.zenvatra.metamodel.storage;

public class UnreachableStoreException extends SomlStoreException {
    public UnreachableStoreException(String message) {
        super(message);
    }
}
