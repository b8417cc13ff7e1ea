// Stand-in for the metamodel module's mapping between schema references (starwars) and ids (/soml/starwars).
package com.zenvatra.metamodel.storage;

public final class SomlIdManager {
    public static final SomlIdManager INSTANCE = new SomlIdManager();
    private static final String PREFIX = "/soml/";

    private SomlIdManager() {
    }

    public String referenceToSomlId(String reference) {
        return reference.startsWith(PREFIX) ? reference : PREFIX + reference;
    }

    public String somlIdToReference(String id) {
        return id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id;
    }
}
