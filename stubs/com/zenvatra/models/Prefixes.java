// Stand-in for the SOML module's prefix map of a schema.
package com.zenvatra.models;

import java.util.Map;
import java.util.stream.Collectors;

public class Prefixes {
    private final Map<String, Object> namespaces;

    public Prefixes(Map<String, Object> namespaces) {
        this.namespaces = namespaces;
    }

    public String nameToShortIri(String name) {
        int separator = name.indexOf('_');
        return separator > 0 && namespaces.containsKey(name.substring(0, separator))
            ? name.substring(0, separator) + ":" + name.substring(separator + 1) : name;
    }

    public String expand(String shortIri) {
        int separator = shortIri.indexOf(':');
        Object namespace = separator > 0 ? namespaces.get(shortIri.substring(0, separator)) : null;
        return namespace == null ? shortIri : namespace + shortIri.substring(separator + 1);
    }

    public String toSparql() {
        return namespaces.entrySet().stream()
            .map(entry -> "PREFIX " + entry.getKey() + ": <" + entry.getValue() + ">\n")
            .collect(Collectors.joining());
    }
}
