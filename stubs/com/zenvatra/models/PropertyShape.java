// Stand-in for the SOML module's property of an object shape.
package com.zenvatra.models;

import java.util.Map;

public class PropertyShape {
    private final String name;
    private final String range;
    private final int min;
    private final boolean list;
    private final String rdfProperty;

    PropertyShape(String name, Map<String, Object> yaml, String vocab) {
        this.name = name;
        this.range = (String) yaml.getOrDefault("range", "string");
        this.min = ((Number) yaml.getOrDefault("min", 0)).intValue();
        Object max = yaml.getOrDefault("max", 1);
        this.list = "inf".equals(max) || max instanceof Number number && number.intValue() > 1;
        this.rdfProperty = (String) yaml.getOrDefault("rdfProp", vocab + name);
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public int getMin() {
        return min;
    }

    public boolean isList() {
        return list;
    }

    public String getRdfProperty() {
        return rdfProperty;
    }
}
