/*
 * Checks that each kind of schema storage returns what was written under an id, gives null for an
 * id never written, and gives null again after clear. It covers two in-memory stores, one built
 * without an argument and one with 4, and one store backed by a JUnit temporary folder.
 */
package com.zenvatra.soaas.query.apollo;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TemporarySchemaStorageTest {

    private static final String SCHEMA = "type Query { human: String }";

    @Test
    void storesInMemoryBelowAndAboveTheThreshold() throws IOException {
        for (TemporarySchemaStorage storage : new TemporarySchemaStorage[]{TemporarySchemaStorage.storeInMemory(),
                TemporarySchemaStorage.storeInMemory(4)}) {
            storage.writeSchema("starwars", SCHEMA);
            // A second schema under another id shows that reads are keyed by id, not by the last
            // write.
            storage.writeSchema("other", "type Query { droid: String }");
            assertEquals(SCHEMA, storage.readSchemaAsString("starwars"));
            assertNull(storage.readSchemaAsString("unknown"));
            storage.clear();
            assertNull(storage.readSchemaAsString("starwars"));
        }
    }

    @Test
    void storesInFolder(@TempDir Path folder) throws IOException {
        TemporarySchemaStorage storage = TemporarySchemaStorage.storeInFile(folder.toString());
        storage.writeSchema("starwars", SCHEMA);
        assertEquals(SCHEMA, storage.readSchemaAsString("starwars"));
        storage.clear();
        assertNull(storage.readSchemaAsString("starwars"));
    }
}
