// Stand-in for the SOML module's converter of a schema to another form.
package com.zenvatra.models;

public interface SomlSchemaConverter<T> {
    T convert(SomlSchema schema);
}
