// Stand-in for the SOML module's schema: the subset of the SOML YAML that the query module reads.
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class SomlSchema {
    private final Map<String, Object> yaml;
    private final Prefixes prefixes;
    private final Shapes objects = new Shapes();
    private final Rbac rbac;
    private boolean federatedService;

    @SuppressWarnings("unchecked")
    public SomlSchema(String text) {
        yaml = new Yaml().load(text);
        prefixes = new Prefixes(section("prefixes"));
        rbac = new Rbac(((Map<String, Object>) section("rbac").getOrDefault("roles", Map.of())).keySet());
        objects.put("Object", new Shape(objects, "Object", null, true, vocab() + "Object", Map.of()));
        section("objects").forEach((name, value) -> {
            Map<String, Object> object = value == null ? Map.of() : (Map<String, Object>) value;
            federatedService |= object.containsKey("service");
            Map<String, PropertyShape> props = new LinkedHashMap<>();
            ((Map<String, Object>) object.getOrDefault("props", Map.of())).forEach((propName, prop) ->
                props.put(propName, new PropertyShape(propName, prop == null ? Map.of() : (Map<String, Object>) prop, vocab())));
            objects.put(name, new Shape(objects, name, (String) object.getOrDefault("inherits", "Object"),
                "abstract".equals(object.get("kind")), (String) object.getOrDefault("type", vocab() + name), props));
        });
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String key) {
        Object value = yaml.get(key);
        return value == null ? Map.of() : (Map<String, Object>) value;
    }

    private String vocab() {
        Object prefix = section("specialPrefixes").get("vocab_prefix");
        return prefix == null ? "" : prefix + ":";
    }

    public String getId() {
        return (String) yaml.get("id");
    }

    public String getBaseIri() {
        return (String) section("specialPrefixes").get("base_iri");
    }

    public Prefixes getPrefixes() {
        return prefixes;
    }

    public Shapes getObjects() {
        return objects;
    }

    public Rbac getRbac() {
        return rbac;
    }

    public boolean hasUserDefinedRbac() {
        return !rbac.getRoles().isEmpty();
    }

    public boolean hasFederatedService() {
        return federatedService;
    }

    public String toYaml() {
        return new Yaml().dump(yaml);
    }
}
