// Stand-in for the SOML module's context of data generation.
package com.zenvatra.models.mutation.data.generation;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.configuration.DataGeneratorConfigOptions;

import java.util.Map;

public class DataGenerationContext {
    private final SomlSchema schema;
    private Map<String, Object> data;

    public DataGenerationContext(SomlSchema schema, DataGeneratorConfigOptions options) {
        this.schema = schema;
    }

    public SomlSchema getSchema() {
        return schema;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public DataGenerationContext setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }
}
