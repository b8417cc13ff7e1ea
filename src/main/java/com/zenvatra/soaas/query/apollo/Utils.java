/*
 * Reads the "representations" argument of a federated entities query, taking either a single map
 * or a collection of maps, and pulls ids or (id, __typename) pairs from the items. A missing
 * argument gives an empty list. Any other argument type, or any item that is not a map, ends in an
 * InvalidOperationException carrying a validation error with no source location.
 */
package com.zenvatra.soaas.query.apollo;

import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.soaas.common.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.math3.util.Pair;
import org.jetbrains.annotations.NotNull;

public class Utils {
    private Utils() {
    }

    /**
     * Ids are turned into text with toString, so a numeric id 42 becomes "42"; a null id becomes
     * null rather than the text "null".
     */
    static List<String> getIds(Arguments arguments) {
        List<Object> representations = readRepresentations(arguments);
        List<String> objectIds = new ArrayList<>(representations.size());
        for (Object object : representations) {
            Map<String, Object> item = readRepresentationItem(object);
            Object id = item.get("id");
            CollectionsUtil.addIfNotNull(objectIds, Objects.toString(id, null));
        }
        return objectIds;
    }

    /**
     * Each pair is (id, typeName). Both keys must be non-null: {id: 7, __typename: "Offer"} gives
     * ("7", "Offer"), while {id: 7} is dropped without error.
     */
    static List<Pair<String, String>> getIdTypePair(Arguments arguments) { // holds <id,typeName>
        List<Object> representations = readRepresentations(arguments);
        List<Pair<String, String>> objTypePairs = new ArrayList<>(representations.size());
        for (Object object : representations) {
            Map<String, Object> item = readRepresentationItem(object);
            Object id = item.get("id");
            Object typename = item.get("__typename");
            if (id != null && typename != null) {
                objTypePairs.add(Pair.create(id.toString(), typename.toString()));
            }
        }
        return objTypePairs;
    }

    private static List<Object> readRepresentations(Arguments arguments) {
        Object representations = arguments.get("representations");
        List<Object> objects = Collections.emptyList();
        // A map as the whole argument is treated as a list of one, so {id, __typename} and [{id,
        // __typename}] give the same result.
        if (representations instanceof Map) { // a single representation was sent
            objects = Collections.singletonList(representations);
        } else if (representations instanceof Collection) { // multiple representations were sent
            // Copied into a list in the collection's iteration order, which the result lists keep.
            objects = new ArrayList<>((Collection<?>) representations);
        } else if (representations != null) {
            // For a string argument the message ends in "got String".
            throw unexpectedRepresentationsType(representations);
        }
        return objects;
    }

    private static Map<String, Object> readRepresentationItem(Object item) {
        if (item instanceof Map) {
            // Only the map itself is checked; its keys and values are used without further type
            // checks.
            return (Map<String, Object>) item;
        }
        throw unsupportedRepresentationsValue(item);
    }

    @NotNull
    private static InvalidOperationException unsupportedRepresentationsValue(Object object) {
        return new InvalidOperationException("Invalid argument type", SimpleGraphQlError.newValidationError((SourceLocation) null,
                "Unsupported 'representations' value expected 'dictionary{id __typename}' got " + object));
    }

    @NotNull
    private static InvalidOperationException unexpectedRepresentationsType(Object representations) {
        return new InvalidOperationException("Invalid argument type", SimpleGraphQlError.newValidationError((SourceLocation) null,
                "Unsupported 'representations' type expected 'list' or 'dictionary' got " + representations.getClass().getSimpleName()));
    }
}
