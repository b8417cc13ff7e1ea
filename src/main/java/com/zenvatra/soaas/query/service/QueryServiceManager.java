/*
 * Keeps a bounded cache of GraphQL query services for one repository, one service per schema
 * reference, each built on first request. A cache miss in getService runs createService, which
 * resolves the reference to a stored schema through getOrCreateSchema, converts it to GraphQL and,
 * when configured, to SHACL, and then builds the service from a template builder. Collaborators
 * such as storage, converters and the connection factory are created lazily on first use, so their
 * setters must run before the first getter call to take effect. A listener on the schema storage
 * unloads cached services when their schema is updated or deleted.
 */
package com.zenvatra.soaas.query.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.zenvatra.metamodel.BoundServiceState;
import com.zenvatra.metamodel.SomlSchemaIdManager;
import com.zenvatra.metamodel.storage.ImmediateSchemaNotificationService;
import com.zenvatra.metamodel.storage.SchemaEntity;
import com.zenvatra.metamodel.storage.SchemaNotificationService;
import com.zenvatra.metamodel.storage.SomlBindException;
import com.zenvatra.metamodel.storage.SomlIdManager;
import com.zenvatra.metamodel.storage.SomlNotFoundException;
import com.zenvatra.metamodel.storage.SomlSchemaStorage;
import com.zenvatra.metamodel.storage.SomlSchemaStorageUpdate;
import com.zenvatra.metamodel.storage.SomlStoreException;
import com.zenvatra.metamodel.storage.UnreachableStoreException;
import com.zenvatra.metamodel.storage.rdf4j.Rdf4JSomlSchemaStore;
import com.zenvatra.models.InvalidSchemaException;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.SomlConversionException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaConverter;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.soaas.common.logging.Loggers;
import com.zenvatra.soaas.configuration.GraphqlOptions;
import com.zenvatra.soaas.query.GraphQlSchemaConverterBuilder;
import com.zenvatra.soaas.query.monitoring.QueryMeter;
import com.zenvatra.sparql.AutoLoadingSparqlConnectionFactory;
import com.zenvatra.sparql.SparqlConnectionFactory;
import com.zenvatra.sparql.SparqlEndpointConfiguration;

import graphql.schema.GraphQLSchema;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class QueryServiceManager {

    private static final Logger LOGGER = Loggers.graphqlLogger();
    private static final SomlIdManager SOML_ID_MANAGER = SomlIdManager.INSTANCE;
    /**
     * Guava cache spec used when no config string is given: at most 100 services, each dropped
     * after 4 hours without access, with values held softly so the garbage collector may reclaim
     * them under memory pressure.
     */
    public static final String DEFAULT_CACHE_CONFIG = "maximumSize=100,expireAfterAccess=4h,softValues";

    private final String repository;

    /**
     * Cached default id, used only when no schemaIdManager is set; it stays null until a lookup
     * finds a schema, so an empty or unreachable store is queried again on the next call.
     */
    private String defaultSchemaId;
    /**
     * Keys are schema references, while storage lookups use SOML ids; getDefaultService,
     * loadSchema and onSchemaChanged convert between the two forms with SOML_ID_MANAGER.
     */
    private final Cache<String, ServiceState> services;
    private GraphqlOptions graphqlOptions;
    private SomlSchemaStorage schemaStorage;
    /**
     * Records whether schemaUpdateListener is currently registered, so setSchemaStorage
     * unregisters it at most once from the old storage and registers it at most once on the new
     * one.
     */
    private final AtomicBoolean registeredListener = new AtomicBoolean(false);
    private SomlSchemaConverter<GraphQLSchema> graphqlSchemaConverter;
    private SomlSchemaConverter<ShaclSchema> shaclSchemaConverter;
    private SparqlEndpointConfiguration sparqlEndpointConfiguration;
    private SomlSchemaIdManager schemaIdManager;
    private QueryServiceBuilder serviceBuilder;
    private SparqlConnectionFactory connectionFactory;
    private SchemaNotificationService notificationService;
    private Function<String, SomlSchema> schemaBuilder;
    private Function<String, QueryMeter> queryMeterBuilder;
    /**
     * Held in a field so the same Consumer instance is passed to both registerListener and
     * unregisterListener; separately evaluated method references are not guaranteed to be equal.
     */
    private final Consumer<SomlSchemaStorageUpdate> schemaUpdateListener = this::onSchemaChanged;


    public QueryServiceManager(String repository) {
        this(repository, null);
    }

    /**
     * A null cacheConfig falls back to DEFAULT_CACHE_CONFIG; the string is parsed as a Guava cache
     * spec, so a malformed spec fails here in the constructor.
     */
    public QueryServiceManager(String repository, String cacheConfig) {
        this.repository = repository;
        this.services = buildCache(CacheBuilder.from(
                Objects.toString(cacheConfig, DEFAULT_CACHE_CONFIG)
        ).removalListener(createRemovalListener()));
    }

    /**
     * Maps the Guava removal cause to a readable reason for the log, e.g. an entry idle past
     * expireAfterAccess is logged as unloaded due to inactivity; it only logs, while unloadService
     * and unloadAll shut services down themselves.
     */
    protected RemovalListener<Object, Object> createRemovalListener() {
        return notification -> {
            var cause = switch (notification.getCause()) {
                case EXPIRED -> "inactivity";
                case SIZE -> "reaching maximum number of active endpoints";
                case EXPLICIT -> "manual removal";
                case REPLACED -> "being updated";
                case COLLECTED -> "insufficient memory";
            };
            LOGGER.info("Unloaded GraphQL endpoint '{}' due to {}", notification.getKey(), cause);
        };
    }

    /**
     * Overridable hook that builds the cache from a builder that already has the removal listener
     * attached.
     */
    protected Cache<String, ServiceState> buildCache(CacheBuilder<Object, Object> builder) {
        return builder.build();
    }

    public String getRepository() {
        return repository;
    }

    /**
     * The default id is in SOML form, so it is converted to the reference form used as cache key
     * before loading; with no default schema the not-bound exception is thrown.
     */
    public QueryService getDefaultService() {
        var schemaId = getDefaultSchemaId();
        if (schemaId.isPresent()) {
            var reference = SOML_ID_MANAGER.somlIdToReference(schemaId.get());
            return getService(reference);
        }
        throw SomlBindException.somlNotBound();
    }

    /**
     * Guava runs createService at most once per key among concurrent callers and caches the
     * result; a failed load is not cached, so the next call retries it.
     */
    @NotNull
    public QueryService getService(String schemaId) {
        try {
            return services.get(schemaId, () -> createService(schemaId)).queryService;
        } catch (Exception ex) {
            throw resolveException(ex);
        }
    }

    /**
     * Guava wraps loader failures, so the cause is the meaningful exception; an exception without
     * a cause is used itself, a runtime cause is returned as is, and a checked one is wrapped in
     * IllegalStateException.
     */
    private static RuntimeException resolveException(Exception ex) {
        var cause = ex.getCause();
        if (cause == null) {
            cause = ex;
        }
        if (cause instanceof RuntimeException re) {
            return re;
        }
        return new IllegalStateException(cause);
    }

    /**
     * Unlike getService, this never triggers a load; it returns null when the service isn't
     * cached.
     */
    @Nullable
    public QueryService getServiceIfLoaded(String schemaId) {
        var state = services.getIfPresent(schemaId);
        return state != null ? state.queryService : null;
    }

    /**
     * Returns a snapshot of the keys, so callers can iterate while entries are loaded or evicted.
     */
    public Set<String> activeServices() {
        return Set.copyOf(services.asMap().keySet());
    }

    /**
     * The lock is held across lookup, invalidation and shutdown to keep this in step with
     * unloadAll; the result is true only when a service was cached and has been shut down, and the
     * removal listener logs it as a manual removal.
     */
    public boolean unloadService(String id) {
        synchronized (this) {
            var removedService = services.getIfPresent(id);
            services.invalidate(id);
            if (removedService != null) {
                removedService.shutdown();
                return true;
            }
            return false;
        }
    }

    /**
     * Each cached service is shut down before the cache is cleared, because invalidation by itself
     * only triggers logging in the removal listener.
     */
    public void unloadAll() {
        synchronized (this) {
            services.asMap().values().forEach(ServiceState::shutdown);
            services.invalidateAll();
        }
    }

    /**
     * Runs as the cache loader; the bound state is set on a new builder made from the template,
     * and the resulting service is paired with that state.
     */
    protected ServiceState createService(String schemaId) {
        var state = loadSchema(schemaId);
        var service = new QueryServiceBuilder(getServiceBuilder())
                .setBoundServiceState(state)
                .buildQueryService();
        return new ServiceState(service, state);
    }

    /**
     * The template is created once with the repository and a query meter, so a queryMeterBuilder
     * set after this first call has no effect unless a new template is set.
     */
    public QueryServiceBuilder getServiceBuilder() {
        if (serviceBuilder == null) {
            serviceBuilder = new QueryServiceBuilder()
                    .setRepository(repository)
                    .setQueryMeter(createQueryMeter(repository));
        }
        return serviceBuilder;
    }

    private QueryMeter createQueryMeter(String repository) {
        if (queryMeterBuilder != null) {
            return queryMeterBuilder.apply(repository);
        }
        return null;
    }

    public void setServiceBuilder(QueryServiceBuilder serviceBuilder) {
        this.serviceBuilder = serviceBuilder;
    }

    /**
     * The reference is converted to a SOML id for the storage lookup; a SHACL schema is built only
     * when a SHACL converter is set, and a conversion failure surfaces as InvalidSchemaException
     * carrying the converter's message.
     */
    protected BoundServiceState loadSchema(String schemaId) {
        var schema = getOrCreateSchema(SOML_ID_MANAGER.referenceToSomlId(schemaId));
        try {
            var graphQlSchema = getGraphqlSchemaConverter().convert(schema);
            var shaclSchemaConverter = getShaclSchemaConverter();
            if (shaclSchemaConverter != null) {
                var shaclSchema = shaclSchemaConverter.convert(schema);
                return BoundServiceState.of(schema, graphQlSchema, shaclSchema);
            } else {
                return BoundServiceState.of(schema, graphQlSchema);
            }
        } catch (SomlConversionException sce) {
            throw new InvalidSchemaException("Unable to build GraphQL model: " + sce.getMessage());
        }
    }

    /**
     * Any failure while reading from storage is logged and reported as an unreachable store,
     * whereas a schema that is simply absent falls through to createSchema.
     */
    protected SomlSchema getOrCreateSchema(String schemaId) {
        Optional<SomlSchema> loadedSchema;
        try {
            loadedSchema = getSchemaStorage().getParsed(schemaId);
        } catch (Exception ex) {
            LOGGER.warn("Could not load schema: {}", schemaId, ex);
            throw new PlatformConfigurationException("Could not load schema: " + schemaId, ErrorCode.SOML_STORE_UNREACHABLE);
        }
        return loadedSchema.orElseGet(() -> createSchema(schemaId));
    }

    /**
     * The built schema is persisted as YAML before being returned; with no builder, or a builder
     * that returns null, the schema is reported as missing, and a store failure is reported with
     * the same error code.
     */
    private SomlSchema createSchema(String schemaId) {
        if (schemaBuilder != null) {
            var schema = schemaBuilder.apply(schemaId);
            if (schema != null) {
                try {
                    getSchemaStorage().store(new SchemaEntity(schema.toYaml()));
                    return schema;
                } catch (SomlStoreException sse) {
                    throw new PlatformConfigurationException(
                        "Unable to persist schema: " + schemaId + ". " + sse.getMessage(), ErrorCode.MISSING_SOML);
                }
            }
        }
        throw new PlatformConfigurationException("No such schema: " + schemaId, ErrorCode.MISSING_SOML);
    }

    /**
     * With a schemaIdManager, its id is authoritative: when empty it is seeded with the first
     * stored schema's id, and the result is read from the manager on every call without touching
     * defaultSchemaId. Without one, the first stored id is cached in defaultSchemaId. An
     * unreachable store yields empty without caching anything, so later calls try again.
     */
    public Optional<String> getDefaultSchemaId() {
        if (defaultSchemaId == null) {
            try {
                if (schemaIdManager != null) {
                    if (schemaIdManager.getId().isEmpty()) {
                        var firstSchemaId = fetchFirstSchemaId();
                        if (StringUtils.isNotEmpty(firstSchemaId)) {
                            schemaIdManager.setId(fetchFirstSchemaId());
                        }
                    }
                    return schemaIdManager.getId();
                }
                defaultSchemaId = fetchFirstSchemaId();
            } catch (UnreachableStoreException use) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(defaultSchemaId);
    }

    public void setSchemaBuilder(Function<String, SomlSchema> schemaBuilder) {
        this.schemaBuilder = schemaBuilder;
    }

    /**
     * A null id clears the default in both places; otherwise the reference is converted to a SOML
     * id that must exist in storage, or SomlNotFoundException is thrown before anything changes.
     * With a schemaIdManager only the manager is updated.
     */
    public void setDefaultSchema(String id) throws SomlStoreException {
        if (id == null) {
            this.defaultSchemaId = null;
            if (schemaIdManager != null) {
                schemaIdManager.clear();
            }
        } else {
            var somlId = SOML_ID_MANAGER.referenceToSomlId(id);
            if (!getSchemaStorage().contains(somlId)) {
                throw SomlNotFoundException.notFound(somlId);
            }
            if (schemaIdManager != null) {
                schemaIdManager.setId(somlId);
            } else {
                this.defaultSchemaId = somlId;
            }
        }
    }

    /**
     * Builds the default RDF4J store from the endpoint configuration, connection factory and
     * notification service, and attaches the update listener through setSchemaStorage.
     */
    @NotNull
    public SomlSchemaStorage getSchemaStorage() {
        if (schemaStorage == null) {
            setSchemaStorage(new Rdf4JSomlSchemaStore(getSparqlEndpointConfiguration(), getConnectionFactory(),
                getNotificationService()));
        }
        return schemaStorage;
    }

    /**
     * Moves the update listener from the old storage to the new one; passing null, as shutdown
     * does, only unregisters it, and the next getSchemaStorage call then builds a fresh default
     * store. Example: setSchemaStorage(a) then setSchemaStorage(b) flips the flag from true to
     * false to unregister from a, then from false to true to register on b.
     */
    public void setSchemaStorage(SomlSchemaStorage schemaStorage) {
        if (this.schemaStorage != null) {
            synchronized (this) {
                if (this.registeredListener.compareAndSet(true, false)) {
                    this.schemaStorage.unregisterListener(schemaUpdateListener);
                }
            }
        }
        this.schemaStorage = schemaStorage;
        synchronized (this) {
            if (schemaStorage != null && this.registeredListener.compareAndSet(false, true)) {
                this.schemaStorage.registerListener(schemaUpdateListener);
            }
        }
    }

    /**
     * Only updates and deletions that carry an id unload a service; the SOML id is converted to
     * the cache's reference form so the matching entry is found. Any other update type leaves
     * cached services in place.
     */
    private void onSchemaChanged(SomlSchemaStorageUpdate schemaUpdate) {
        var type = schemaUpdate.getType();
        if ((type == SomlSchemaStorageUpdate.Type.UPDATE || type == SomlSchemaStorageUpdate.Type.DELETE)
                && schemaUpdate.getId() != null) {
            var id = SOML_ID_MANAGER.somlIdToReference(schemaUpdate.getId());
            unloadService(id);
        }
    }

    @NotNull
    public SchemaNotificationService getNotificationService() {
        if (notificationService == null) {
            notificationService = new ImmediateSchemaNotificationService();
        }
        return notificationService;
    }

    public void setNotificationService(SchemaNotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @NotNull
    public SparqlConnectionFactory getConnectionFactory() {
        if (connectionFactory == null) {
            connectionFactory = new AutoLoadingSparqlConnectionFactory();
        }
        return connectionFactory;
    }

    public void setConnectionFactory(SparqlConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Built from getGraphqlOptions on first use; options set afterwards do not affect a converter
     * that has already been built.
     */
    @NotNull
    public SomlSchemaConverter<GraphQLSchema> getGraphqlSchemaConverter() {
        if (graphqlSchemaConverter == null) {
            graphqlSchemaConverter = getGraphQlSchemaConverterBuilder().buildWithoutRbac();
        }
        return graphqlSchemaConverter;
    }

    public void setGraphqlSchemaConverter(SomlSchemaConverter<GraphQLSchema> graphqlSchemaConverter) {
        this.graphqlSchemaConverter = graphqlSchemaConverter;
    }

    /**
     * There is no default, and null makes loadSchema build services without a SHACL schema.
     */
    @Nullable
    public SomlSchemaConverter<ShaclSchema> getShaclSchemaConverter() {
        return shaclSchemaConverter;
    }

    public void setShaclSchemaConverter(SomlSchemaConverter<ShaclSchema> shaclSchemaConverter) {
        this.shaclSchemaConverter = shaclSchemaConverter;
    }

    @NotNull
    protected GraphQlSchemaConverterBuilder getGraphQlSchemaConverterBuilder() {
        return new GraphQlSchemaConverterBuilder(getGraphqlOptions());
    }

    @NotNull
    public SparqlEndpointConfiguration getSparqlEndpointConfiguration() {
        if (sparqlEndpointConfiguration == null) {
            sparqlEndpointConfiguration = new SparqlEndpointConfiguration();
        }
        return sparqlEndpointConfiguration;
    }

    public void setSparqlEndpointConfiguration(SparqlEndpointConfiguration sparqlEndpointConfiguration) {
        this.sparqlEndpointConfiguration = sparqlEndpointConfiguration;
    }

    @NotNull
    public GraphqlOptions getGraphqlOptions() {
        if (graphqlOptions == null) {
            graphqlOptions = new GraphqlOptions();
        }
        return graphqlOptions;
    }

    public void setGraphqlOptions(GraphqlOptions graphqlOptions) {
        this.graphqlOptions = graphqlOptions;
    }

    public SomlSchemaIdManager getSchemaIdManager() {
        return schemaIdManager;
    }

    public void setSchemaIdManager(SomlSchemaIdManager schemaIdManager) {
        this.schemaIdManager = schemaIdManager;
    }

    public Function<String, QueryMeter> getQueryMeterBuilder() {
        return queryMeterBuilder;
    }

    public void setQueryMeterBuilder(Function<String, QueryMeter> queryMeterBuilder) {
        this.queryMeterBuilder = queryMeterBuilder;
    }

    /**
     * Shuts down all loaded services first, then detaches the listener so that storage updates no
     * longer reach this manager.
     */
    public void shutdown() {
        unloadAll();
        setSchemaStorage(null);
    }

    /**
     * Returns the schema id of the first entity in the storage result, or null when it holds none;
     * UnreachableStoreException propagates to the caller.
     */
    private String fetchFirstSchemaId() throws UnreachableStoreException {
        var entities = getSchemaStorage().getAll(0, 1, null, false, true);
        return entities.stream()
            .map(SchemaEntity::getSchemaId)
            .findFirst()
            .orElse(null);
    }

    /**
     * Pairs a cached service with the bound state it was built from; shutting it down stops only
     * the query service.
     */
    protected record ServiceState(QueryService queryService, BoundServiceState state) {
        public void shutdown() {
            queryService.shutdown();
        }
    }
}
