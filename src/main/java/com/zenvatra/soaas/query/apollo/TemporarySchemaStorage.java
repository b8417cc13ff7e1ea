/*
 * Keeps generated GraphQL schema text under an index name, either as UTF-8 files in a
 * "tempSchemaStorage" subfolder or in a map held in memory. Callers store with writeSchema and
 * read back either as a Reader, which the caller must close, or as a whole string; both reads give
 * null when nothing is stored under the name. clear drops every stored entry. The in-memory
 * variant keeps short text as a String and zips longer text into a byte array holding one entry.
 * Every public method of both implementations is synchronized on the instance.
 */
package com.zenvatra.soaas.query.apollo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class in charge of storing the final schema resulting from the schema builder.
 */
public interface TemporarySchemaStorage {
    /**
     * Store the graphql schema into memory, compressing it when it is above the default threshold size.
     *
     * @return the temporary schema storage instance
     */
    static TemporarySchemaStorage storeInMemory() {
        // Uses DEFAULT_ZIP_THRESHOLD, so only text longer than 10,485,760 chars is zipped.
        return new InMemoryTemporarySchemaStorage();
    }

    /**
     * Store into memory an uncompressed graphql schema, or a compressed one above the threshold size.
     *
     * @param compressionThreshold the threshold from which on the stored input graphql schemas' file will be compressed
     * @return the temporary schema storage instance
     */
    static TemporarySchemaStorage storeInMemory(int compressionThreshold) {
        // The test is length greater than the threshold: 0 zips any non-empty text, and a negative
        // value zips even empty text.
        return new InMemoryTemporarySchemaStorage(compressionThreshold);
    }

    static TemporarySchemaStorage storeInFile(String location) throws IOException {
        // The folder and its subfolder are set up here, so an IOException comes at creation when
        // the location exists but is not a directory.
        return new FileTemporarySchemaStorage(Paths.get(location));
    }

    void writeSchema(String indexName, String schemaContent) throws IOException;

    Reader readSchema(String indexName) throws IOException;

    default String readSchemaAsString(String indexName) throws IOException {
        // A null resource is allowed in try-with-resources; close is skipped and null is returned.
        try (Reader reader = readSchema(indexName)) {
            if (reader == null) {
                return null;
            }
            return IOUtils.toString(reader);
        }
    }

    void clear();

    class FileTemporarySchemaStorage implements TemporarySchemaStorage {
        private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
        /**
         * The subfolder holding one file per index name; set once in the constructor.
         */
        private File storage;

        private FileTemporarySchemaStorage(Path storageFolder) throws IOException {
            File folder = storageFolder.toFile();
            if (folder.exists()) {
                if (!folder.isDirectory()) {
                    throw new IOException("Expected a directory, got " + storageFolder);
                }
            } else {
                if (folder.mkdirs()) {
                    LOGGER.trace("Created new configuration folder: {}", folder);
                }
            }
            storage = new File(folder, "tempSchemaStorage");
            // When mkdir returns false, for example because the subfolder is left from an earlier
            // instance on the same location, clear empties it so old schemas are not read back.
            if (!storage.mkdir()) {
                clear();
            }
        }

        @Override
        public synchronized void writeSchema(String indexName, String schemaContent) throws IOException {
            // FileOutputStream truncates an existing file, so writing a name again replaces its
            // whole content.
            try (OutputStream output = new FileOutputStream(resolveFile(indexName, false))) {
                IOUtils.write(schemaContent, output, StandardCharsets.UTF_8);
            }
        }

        /**
         * With openForRead true nothing is created, which lets readSchema report a missing name as
         * null instead of an empty file.
         */
        private File resolveFile(String indexName, boolean openForRead) throws IOException {
            File file = new File(storage, indexName);
            if (!openForRead && !file.exists()) {
                if (file.createNewFile()) {
                    LOGGER.trace("Created new temp schema file: {}", file);
                }
            }
            return file;
        }

        @Override
        public synchronized Reader readSchema(String indexName) throws IOException {
            File file = resolveFile(indexName, true);
            return file.exists()
                    ? new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), StandardCharsets.UTF_8)
                    : null;
        }

        @Override
        public synchronized String readSchemaAsString(String indexName) throws IOException {
            // Overridden only to hold this instance's lock for the whole read and close; the lock
            // is reentrant, so the inner synchronized readSchema call does not block.
            return TemporarySchemaStorage.super.readSchemaAsString(indexName);
        }

        @Override
        public synchronized void clear() {
            if (storage.exists()) {
                try {
                    FileUtils.cleanDirectory(storage);
                } catch (IOException ioe) {
                    // Errors are logged and not rethrown, so clear never fails; in the constructor
                    // a failed clean leaves old files in place.
                    LOGGER.error("", ioe);
                }
            }
        }
    }

    class InMemoryTemporarySchemaStorage implements TemporarySchemaStorage {
        private static final int DEFAULT_ZIP_THRESHOLD = 10 * 1024 * 1024; // 10MB

        private static final String ZIP_ENTRY_NAME = "graphql.schema";
        private int zipThreshold;
        /**
         * Each value is either a String (short text) or a byte[] holding a zip with a single
         * entry.
         */
        private Map<String, Object> content = new HashMap<>();

        InMemoryTemporarySchemaStorage() {
            this(DEFAULT_ZIP_THRESHOLD);
        }

        InMemoryTemporarySchemaStorage(int zipThreshold) {
            this.zipThreshold = zipThreshold;
        }

        @Override
        public synchronized void writeSchema(String indexName, String schemaContent) throws IOException {
            // Removing first means that if compression throws, the name reads as null rather than
            // as the previous schema.
            content.remove(indexName);
            // Example with a threshold of 100: 150 chars are zipped, exactly 100 chars are stored
            // as a String.
            if (schemaContent.length() > zipThreshold) {
                // Lets compress if the size is over the zipThreshold
                try (
                        ByteArrayOutputStream bytesStore = new ByteArrayOutputStream();
                        ZipOutputStream zip = new ZipOutputStream(bytesStore);
                        OutputStreamWriter writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
                ) {
                    ZipEntry entry = new ZipEntry(ZIP_ENTRY_NAME);
                    zip.putNextEntry(entry);
                    writer.write(schemaContent);
                    // The flush pushes the writer's buffered chars into the entry before it is
                    // closed; without it the tail of the schema would be lost. The bytes are taken
                    // before the zip stream closes, so they hold the finished entry without the
                    // central directory, which ZipInputStream does not read.
                    writer.flush();
                    zip.closeEntry();
                    content.put(indexName, bytesStore.toByteArray());
                }
            } else {
                // small so just set it
                content.put(indexName, schemaContent);
            }
        }

        @Override
        public synchronized Reader readSchema(String indexName) throws IOException {
            Object value = content.get(indexName);
            if (value instanceof String) {
                return new StringReader((String) value);
            } else if (value instanceof byte[]) {
                ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream((byte[]) value));
                // Only a first entry that is a file named ZIP_ENTRY_NAME is accepted; any other
                // layout ends in IllegalStateException.
                ZipEntry entry = zipInputStream.getNextEntry();
                if (!entry.isDirectory() && ZIP_ENTRY_NAME.equals(entry.getName())) {
                    // The reader streams the inflated entry straight from the byte array; closing
                    // it closes the zip stream.
                    return new InputStreamReader(zipInputStream, StandardCharsets.UTF_8);
                } else {
                    throw new IllegalStateException();
                }
            } else {
                // Reached for names never written or removed by clear.
                return null;
            }
        }

        @Override
        public synchronized String readSchemaAsString(String indexName) throws IOException {
            // Strings are returned as stored, with no Reader copy; zipped values go through the
            // default method, which inflates them and closes the reader.
            Object value = content.get(indexName);
            if (value instanceof String) {
                return (String) value;
            } else {
                return TemporarySchemaStorage.super.readSchemaAsString(indexName);
            }
        }

        @Override
        public synchronized void clear() {
            content.clear();
        }
    }
}
