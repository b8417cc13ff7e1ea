// Stand-in for the SOML module's object shapes of a schema, keyed by name.
package com.zenvatra.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class Shapes extends LinkedHashMap<String, Shape> {
    public List<Shape> getHierarchy(String id) {
        LinkedList<Shape> hierarchy = new LinkedList<>();
        for (Shape shape = get(id); shape != null; shape = shape.getParent()) {
            hierarchy.addFirst(shape);
        }
        return hierarchy;
    }

    public Collection<Shape> getConcreteSubTypes(String id) {
        Shape shape = get(id);
        Collection<Shape> subTypes = new ArrayList<>();
        for (Shape candidate : values()) {
            if (candidate != shape && !candidate.isAbstract() && getHierarchy(candidate.getId()).contains(shape)) {
                subTypes.add(candidate);
            }
        }
        return subTypes;
    }
}
