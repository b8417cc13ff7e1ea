// Stand-in for the metamodel module's stored schema: its SOML text.
package com.zenvatra.metamodel.storage;

import com.zenvatra.models.SomlSchema;

public class SchemaEntity {
    private final String yaml;

    public SchemaEntity(String yaml) {
        this.yaml = yaml;
    }

    public String getYaml() {
        return yaml;
    }

    public String getSchemaId() {
        return new SomlSchema(yaml).getId();
    }
}
