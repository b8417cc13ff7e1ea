// Stand-in for the metamodel module's notification service that tells listeners at once, in the caller's thread.
package com.zenvatra.metamodel.storage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ImmediateSchemaNotificationService implements SchemaNotificationService {
    private final List<Consumer<SomlSchemaStorageUpdate>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerListener(Consumer<SomlSchemaStorageUpdate> listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(Consumer<SomlSchemaStorageUpdate> listener) {
        listeners.remove(listener);
    }

    @Override
    public void notify(SomlSchemaStorageUpdate update) {
        listeners.forEach(listener -> listener.accept(update));
    }
}
