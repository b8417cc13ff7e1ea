/*
 * Checks how Utils reads the representations argument: one map counts as a list of one, getIds
 * takes the id of every map, and getIdTypePair keeps only the maps that also carry __typename. A
 * bare string or a list of strings throws InvalidOperationException.
 */
package com.zenvatra.soaas.query.apollo;

import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.models.query.Arguments;

import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UtilsTest {

    @Test
    void readsOneOrManyRepresentations() {
        Map<String, Object> luke = Map.of("id", "urn:luke", "__typename", "Human");
        assertEquals(List.of("urn:luke"), Utils.getIds(representations(luke)));
        assertEquals(List.of(Pair.create("urn:luke", "Human")), Utils.getIdTypePair(representations(luke)));
        List<Object> many = List.of(luke, Map.of("id", "urn:r2d2"));
        assertEquals(List.of("urn:luke", "urn:r2d2"), Utils.getIds(representations(many)));
        // The r2d2 map has no __typename, so only Luke's pair comes back though both ids are read.
        assertEquals(List.of(Pair.create("urn:luke", "Human")), Utils.getIdTypePair(representations(many)));
    }

    @Test
    void rejectsOtherRepresentations() {
        assertThrows(InvalidOperationException.class, () -> Utils.getIds(representations("urn:luke")));
        assertThrows(InvalidOperationException.class, () -> Utils.getIdTypePair(representations(List.of("urn:luke"))));
    }

    private static Arguments representations(Object value) {
        // Holds only the representations entry, under the name both methods read.
        Arguments arguments = new Arguments();
        arguments.put("representations", value);
        return arguments;
    }
}
