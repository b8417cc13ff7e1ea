// Stand-in for the metamodel module's schema manager, which a caller may hand in to follow a changing bound schema.
package com.zenvatra.metamodel;

import com.zenvatra.metamodel.storage.UnreachableStoreException;
import com.zenvatra.models.SomlSchema;

import java.util.function.Consumer;

public interface SomlSchemaManager extends BoundServiceState {
    boolean hasBoundSchema() throws UnreachableStoreException;

    BoundServiceState useUnrestricted();

    void registerSchemaBindListener(Consumer<SomlSchema> listener);

    void registerSchemaChangeListener(Consumer<SomlSchema> listener);

    void registerSchemaRemovedListener(Consumer<SomlSchema> listener);
}
