// Stand-in for the metamodel module's delivery of schema store changes to listeners.
package com.zenvatra.metamodel.storage;

import java.util.function.Consumer;

public interface SchemaNotificationService {
    void registerListener(Consumer<SomlSchemaStorageUpdate> listener);

    void unregisterListener(Consumer<SomlSchemaStorageUpdate> listener);

    void notify(SomlSchemaStorageUpdate update);
}
