// Stand-in for the metamodel module's schema store.
package com.zenvatra.metamodel.storage;

import com.zenvatra.models.SomlSchema;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface SomlSchemaStorage {
    Optional<SomlSchema> getParsed(String id);

    boolean contains(String id);

    void store(SchemaEntity entity);

    List<SchemaEntity> getAll(int offset, int limit, String filter, boolean descending, boolean withContent);

    void registerListener(Consumer<SomlSchemaStorageUpdate> listener);

    void unregisterListener(Consumer<SomlSchemaStorageUpdate> listener);
}
