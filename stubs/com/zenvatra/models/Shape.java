// Stand-in for the SOML module's object shape.
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class Shape {
    private final Shapes shapes;
    private final String id;
    private final String parent;
    private final boolean abstractShape;
    private final String type;
    private final Map<String, PropertyShape> properties;

    Shape(Shapes shapes, String id, String parent, boolean abstractShape, String type, Map<String, PropertyShape> properties) {
        this.shapes = shapes;
        this.id = id;
        this.parent = parent;
        this.abstractShape = abstractShape;
        this.type = type;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public Shape getParent() {
        return parent == null ? null : shapes.get(parent);
    }

    public boolean isAbstract() {
        return abstractShape;
    }

    public String getType() {
        return type;
    }

    public Optional<PropertyShape> getProperty(String name) {
        return Optional.ofNullable(getProperties().get(name));
    }

    public Map<String, PropertyShape> getProperties() {
        Map<String, PropertyShape> all = new LinkedHashMap<>();
        shapes.getHierarchy(id).forEach(shape -> all.putAll(shape.properties));
        return all;
    }

    @Override
    public String toString() {
        return id;
    }
}
