/*
 * Checks how QueryServiceManager finds, caches, rebuilds and drops query services for stored
 * schemas. Each test gets a new manager whose connection factory opens connections on a fresh
 * empty in-memory store, so only introspection and schema handling are exercised. A service stays
 * cached per schema name until the schema is stored again or the service is unloaded. Missing or
 * invalid schemas raise different exceptions, a service built with a caller's schema manager
 * follows its bind and change listeners, and the introspection cache writes to a folder under the
 * schema id that shutdown removes.
 */
package com.zenvatra.soaas.query.service;

import com.zenvatra.metamodel.BoundServiceState;
import com.zenvatra.metamodel.SomlSchemaManager;
import com.zenvatra.metamodel.storage.SchemaEntity;
import com.zenvatra.metamodel.storage.SomlBindException;
import com.zenvatra.metamodel.storage.SomlNotFoundException;
import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.soaas.configuration.GraphqlOptions;
import com.zenvatra.soaas.query.GraphQlSchemaConverterBuilder;

import graphql.schema.GraphQLSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryServiceManagerTest {

    /**
     * Read once and shared with QueryRequestHandlerTest; read rethrows IOException unchecked so it
     * can run in this initializer.
     */
    static final String SOML = read("example/starwars.yaml");
    private static final GraphQlQueryRequest TYPES = GraphQlQueryRequest.from("{ __schema { types { name } } }", null, null);

    private QueryServiceManager manager;

    static String read(String file) {
        try {
            return Files.readString(Path.of(file));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void emptyStore() {
        SailRepository repository = new SailRepository(new MemoryStore());
        manager = new QueryServiceManager("test");
        // The configuration argument is ignored; every connection comes from this test's own
        // repository.
        manager.setConnectionFactory(configuration -> repository.getConnection());
    }

    @Test
    void servesStoredSchemas() {
        manager.getSchemaStorage().store(new SchemaEntity(SOML.replace("starwars", "other")));
        manager.getSchemaStorage().store(new SchemaEntity(SOML));
        // Before setDefaultSchema is called, the expected default is the schema stored first,
        // /soml/other; the replace renamed every starwars in the text, its id included.
        assertEquals("/soml/other", manager.getDefaultService().getSchemaId());
        manager.setDefaultSchema("starwars");
        QueryService service = manager.getDefaultService();
        // The default service and the one looked up by name are the same instance, so services are
        // cached per schema name.
        assertSame(service, manager.getService("starwars"));
        assertEquals(Set.of("starwars", "other"), manager.activeServices());
        assertEquals("/soml/starwars", service.getSchemaId());
        // The store is empty, so the type names come from the schema alone.
        String answer = service.evaluateQuery(TYPES, new RequestConfig()).toString();
        assertTrue(answer.contains("\"name\":\"Droid\"") && answer.contains("\"name\":\"Character\""), answer);

        // Storing the schema again drops the loaded service: getServiceIfLoaded gives null and the
        // next getService builds a new instance.
        manager.getSchemaStorage().store(new SchemaEntity(SOML));
        assertNull(manager.getServiceIfLoaded("starwars"));
        assertNotSame(service, manager.getService("starwars"));
        assertTrue(manager.unloadService("starwars"));
        manager.getService("starwars");
        manager.unloadAll();
        assertEquals(Set.of(), manager.activeServices());
        manager.getService("starwars");
        manager.shutdown();
        assertEquals(Set.of(), manager.activeServices());
    }

    @Test
    void reportsMissingSchemas() {
        // Each lookup of an absent schema fails with its own exception: SomlBindException for the
        // default, MISSING_SOML for a name, and SomlNotFoundException when setting a default.
        assertThrows(SomlBindException.class, manager::getDefaultService);
        assertEquals(ErrorCode.MISSING_SOML,
                assertThrows(PlatformConfigurationException.class, () -> manager.getService("unknown")).getErrorCode());
        assertThrows(SomlNotFoundException.class, () -> manager.setDefaultSchema("unknown"));

        // The builder receives the id /soml/built for the name built and creates the schema on
        // demand, and the manager then stores it.
        manager.setSchemaBuilder(id -> new SomlSchema(SOML.replace("/soml/starwars", id)));
        assertEquals("/soml/built", manager.getService("built").getSchemaId());
        assertTrue(manager.getSchemaStorage().contains("/soml/built"));

        // Replacing the integer range with Planet gives a schema that storing accepts but building
        // the service rejects with InvalidSchemaException.
        manager.getSchemaStorage().store(new SchemaEntity(SOML.replace("range: integer", "range: Planet")));
        assertThrows(InvalidSchemaException.class, () -> manager.getService("starwars"));
    }

    @Test
    void followsTheCallersSchemaManager() {
        CallersSchemaManager schemaManager = new CallersSchemaManager();
        QueryService service = new QueryServiceBuilder().setRepository("test").setBoundServiceState(schemaManager).buildQueryService();
        // Before the caller's manager has bound a schema, the service reports SOML_NOT_BOUND.
        assertEquals(ErrorCode.SOML_NOT_BOUND,
                assertThrows(PlatformConfigurationException.class, service::getSchemaId).getErrorCode());

        // The service follows the bound schema through the listeners it registered: first a bind,
        // then a change to /soml/other.
        schemaManager.bind(new SomlSchema(SOML), schemaManager.bindListeners);
        assertEquals("/soml/starwars", service.getSchemaId());
        schemaManager.bind(new SomlSchema(SOML.replace("starwars", "other")), schemaManager.changeListeners);
        assertEquals("/soml/other", service.getSchemaId());
    }

    @Test
    void cachesIntrospection(@TempDir Path location) {
        GraphqlOptions options = new GraphqlOptions();
        options.getIntrospectionQueryCache().setEnabled(true);
        options.getIntrospectionQueryCache().setSanitizeQuery(true);
        options.getIntrospectionQueryCache().setLocation(location.toString());
        manager.getServiceBuilder().setGraphqlOptions(options);
        manager.getSchemaStorage().store(new SchemaEntity(SOML));
        QueryService service = manager.getService("starwars");

        Object answer = service.evaluateQuery(TYPES, new RequestConfig());
        GraphQlQueryRequest spaced = GraphQlQueryRequest.from("{\n  __schema { types { name } } # all\n}", null, null);
        // Whitespace and a comment differ, yet the same object is returned, so the sanitized query
        // hits the cached answer.
        assertSame(answer, service.evaluateQuery(spaced, new RequestConfig()));
        // Cache entries sit in a folder named after the schema id without its leading slash; there
        // is one file after two requests, and shutdown deletes the folder.
        Path folder = location.resolve("soml/starwars");
        assertTrue(Files.isDirectory(folder) && folder.toFile().list().length == 1);
        service.shutdown();
        assertTrue(Files.notExists(folder));
    }

    /**
     * Minimal SomlSchemaManager driven by the test: bind converts the schema without RBAC, sets
     * the state and notifies only the listener list passed in. Removal listeners are dropped, and
     * the schema getters throw NullPointerException until the first bind.
     */
    private static class CallersSchemaManager implements SomlSchemaManager {
        private final List<Consumer<SomlSchema>> bindListeners = new ArrayList<>();
        private final List<Consumer<SomlSchema>> changeListeners = new ArrayList<>();
        private BoundServiceState state;

        void bind(SomlSchema schema, List<Consumer<SomlSchema>> listeners) {
            GraphQLSchema graphQlSchema = new GraphQlSchemaConverterBuilder(new GraphqlOptions()).buildWithoutRbac().convert(schema);
            state = BoundServiceState.of(schema, graphQlSchema);
            listeners.forEach(listener -> listener.accept(schema));
        }

        @Override
        public boolean hasBoundSchema() {
            return state != null;
        }

        @Override
        public BoundServiceState useUnrestricted() {
            return state;
        }

        @Override
        public void registerSchemaBindListener(Consumer<SomlSchema> listener) {
            bindListeners.add(listener);
        }

        @Override
        public void registerSchemaChangeListener(Consumer<SomlSchema> listener) {
            changeListeners.add(listener);
        }

        @Override
        public void registerSchemaRemovedListener(Consumer<SomlSchema> listener) {
        }

        @Override
        public SomlSchema getSomlSchema() {
            return state.getSomlSchema();
        }

        @Override
        public GraphQLSchema getGraphQlSchema() {
            return state.getGraphQlSchema();
        }

        @Override
        public ShaclSchema getShaclSchema() {
            return state.getShaclSchema();
        }
    }
}
