// Stand-in for the metamodel module's keeper of the default schema id.
package com.zenvatra.metamodel;

import java.util.Optional;

public class SomlSchemaIdManager {
    private volatile String id;

    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void clear() {
        id = null;
    }
}
