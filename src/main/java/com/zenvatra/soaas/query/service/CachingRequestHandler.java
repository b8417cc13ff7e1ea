/*
 * Wraps another handler and delegates accept to it. handleRequest builds a key from the query,
 * operation name and variables. It checks a Guava in-memory cache first and then, when a location
 * is given, a file named after the SHA-256 of that key. Only then does it call the delegate and
 * store the answer. An answer read back from a file is a String, while the delegate's own object
 * is returned as is. clearAll empties the memory cache and deletes the folder.
 */
package com.zenvatra.soaas.query.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the answers of its delegate in memory and, with a location, in files under {@code <location>/<schemaId>/}.
 */
public class CachingRequestHandler implements GraphQlRequestHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final GraphQlRequestHandler delegate;
    private final Cache<String, Object> cache;
    private final Path folder;
    private final boolean sanitizeQuery;

    public CachingRequestHandler(GraphQlRequestHandler delegate, String schemaId, String cacheSpec, String location, boolean sanitizeQuery) {
        this.delegate = delegate;
        // cacheSpec uses Guava's CacheBuilderSpec syntax, such as "maximumSize=100"; a malformed
        // spec throws IllegalArgumentException.
        this.cache = CacheBuilder.from(cacheSpec).build();
        // A null location keeps answers in memory only.
        this.folder = location == null ? null : Path.of(location, schemaId);
        this.sanitizeQuery = sanitizeQuery;
    }

    @Override
    public boolean accept(GraphQlQueryRequest queryRequest) {
        return delegate.accept(queryRequest);
    }

    @Override
    public Object handleRequest(GraphQlQueryRequest queryRequest, RequestConfig requestConfig) {
        String query = queryRequest.getQuery();
        if (sanitizeQuery) {
            // Sanitizing drops '#' comments to the end of the line and then collapses whitespace,
            // so "{ a # x\n  b }" becomes "{ a b }". Queries that differ only in layout then share
            // one entry.
            query = StringUtils.normalizeSpace(query.replaceAll("#[^\\n\\r]*", " "));
        }
        // The parts are joined with newlines. An absent operation name adds "", and absent
        // variables add the text "null".
        String key = query + '\n' + queryRequest.getOperationName().orElse("") + '\n' + queryRequest.getVariables().orElse(null);
        try {
            // Guava runs the loader once per missing key, and other callers asking for that key
            // wait for it. An IOException from load arrives as ExecutionException and is rethrown
            // as IllegalStateException. Unchecked exceptions are wrapped by Guava in a different
            // type that this catch does not handle.
            return cache.get(key, () -> load(key, queryRequest, requestConfig));
        } catch (ExecutionException ee) {
            throw new IllegalStateException(ee.getCause());
        }
    }

    private Object load(String key, GraphQlQueryRequest queryRequest, RequestConfig requestConfig) throws IOException {
        // The file name is the 64-character hex SHA-256 of the key plus ".json".
        Path file = folder == null ? null : folder.resolve(Hashing.sha256().hashString(key, StandardCharsets.UTF_8) + ".json");
        if (file != null && Files.exists(file)) {
            return Files.readString(file, StandardCharsets.UTF_8);
        }
        Object answer = delegate.handleRequest(queryRequest, requestConfig);
        if (file != null) {
            // The folder is created on each write because clearAll may have deleted it.
            Files.createDirectories(folder);
            Files.writeString(file, answer.toString(), StandardCharsets.UTF_8);
        }
        return answer;
    }

    public void clearAll() {
        cache.invalidateAll();
        if (folder != null) {
            try {
                FileUtils.deleteDirectory(folder.toFile());
            } catch (IOException ioe) {
                // When deletion fails, the memory cache has already been cleared.
                LOGGER.warn("Could not clear the introspection cache in {}", folder, ioe);
            }
        }
    }
}
