// Stand-in for the SOaaS common module's collection helpers.
package com.zenvatra.soaas.common;

import java.util.Collection;

public final class CollectionsUtil {
    private CollectionsUtil() {
    }

    public static <T> void addIfNotNull(Collection<T> collection, T value) {
        if (value != null) {
            collection.add(value);
        }
    }
}
