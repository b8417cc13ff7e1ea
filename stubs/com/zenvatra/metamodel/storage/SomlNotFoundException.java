// Stand-in for the metamodel module's exception for a schema id that is not stored.
package com.zenvatra.metamodel.storage;

public class SomlNotFoundException extends SomlStoreException {
    private SomlNotFoundException(String message) {
        super(message);
    }

    public static SomlNotFoundException notFound(String id) {
        return new SomlNotFoundException("Schema not found: " + id);
    }
}
