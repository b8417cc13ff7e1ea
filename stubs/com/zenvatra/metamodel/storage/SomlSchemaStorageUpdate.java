// Stand-in for the metamodel module's notice of a change in the schema store.
package com.zenvatra.metamodel.storage;

public record SomlSchemaStorageUpdate(Type getType, String getId) {
    public enum Type {
        CREATE, UPDATE, DELETE
    }
}
