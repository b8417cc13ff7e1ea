/*
 * Answers GraphQL requests for one bound schema through two lazily built handlers, one for
 * introspection and one for queries. The handlers are created on first use by initialize and
 * rebuilt after the schema manager reports a bind, change or removal, or after shutdown, because
 * each of those only clears the initialized flag. Each request takes a snapshot of the handlers
 * under the lock and runs outside it, so a concurrent rebuild does not affect a request already
 * dispatched.
 */
package com.zenvatra.soaas.query.service;

import com.zenvatra.graphql.responder.GraphQlResponder;
import com.zenvatra.metamodel.BoundServiceState;
import com.zenvatra.metamodel.SomlSchemaManager;
import com.zenvatra.metamodel.storage.UnreachableStoreException;
import com.zenvatra.models.Operation;
import com.zenvatra.models.query.QueryParserFactory;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.QueryBuilderFactory;
import com.zenvatra.soaas.configuration.GraphqlOptions;
import com.zenvatra.soaas.configuration.IntrospectionCacheConfig;
import com.zenvatra.soaas.query.DynamicEndpointProvider;
import com.zenvatra.soaas.query.monitoring.QueryMeter;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoaasQueryService implements QueryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Id of the schema the current handlers were built for; null while the handlers are torn down.
     */
    private String boundSchemaId;
    private boolean initialized = false;
    private GraphQlRequestHandler introspectionRequestHandler;
    private GraphQlRequestHandler queryRequestHandler;
    private final GraphQlResponder graphQlResponder;
    private final BoundServiceState schemaManager;
    private final QueryBuilderFactory<Operation> queryBuilderFactory;
    private final DynamicEndpointProvider endpointProvider;
    private final QueryParserFactory queryParserFactory;
    private final QueryMeter queryMeter;
    private final GraphqlOptions graphqlOptions;
    private final OperationBuilderOptions operationBuilderOptions;
    private final SecurityContext securityContext;

    public SoaasQueryService(GraphQlResponder graphQlResponder,
                             BoundServiceState schemaManager,
                             QueryBuilderFactory<Operation> queryBuilderFactory,
                             DynamicEndpointProvider endpointProvider,
                             QueryParserFactory queryParserFactory,
                             QueryMeter queryMeter,
                             GraphqlOptions graphqlOptions,
                             OperationBuilderOptions operationBuilderOptions,
                             SecurityContext securityContext) {
        this.graphQlResponder = graphQlResponder;
        this.schemaManager = schemaManager;
        this.queryBuilderFactory = queryBuilderFactory;
        this.endpointProvider = endpointProvider;
        this.queryParserFactory = queryParserFactory;
        this.queryMeter = queryMeter;
        this.graphqlOptions = graphqlOptions;
        this.operationBuilderOptions = operationBuilderOptions;
        this.securityContext = securityContext;
        // Listeners are registered only when the state is a SomlSchemaManager; for any other
        // BoundServiceState the handlers are rebuilt only after shutdown.
        if (schemaManager instanceof SomlSchemaManager manager) {
            manager.registerSchemaBindListener(schema -> reInitialize());
            manager.registerSchemaChangeListener(schema -> reInitialize());
            manager.registerSchemaRemovedListener(schema -> onSchemaRemoved());
        }
    }

    @Override
    public synchronized String getSchemaId() {
        // Initializing first means the returned id belongs to the handlers currently in place.
        initialize();
        return boundSchemaId;
    }

    @Override
    public Object evaluateQuery(GraphQlQueryRequest queryRequest, RequestConfig requestConfig) {
        GraphQlRequestHandler introspectionHandler;
        GraphQlRequestHandler queryHandler;
        synchronized (this) {
            initialize();
            introspectionHandler = introspectionRequestHandler;
            queryHandler = queryRequestHandler;
        }
        if (introspectionHandler.accept(queryRequest)) {
            return introspectionHandler.handleRequest(queryRequest, requestConfig);
        }
        return queryHandler.handleRequest(queryRequest, requestConfig);
    }

    @Override
    public synchronized void shutdown() {
        cleanUp();
        initialized = false;
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * Only marks the service stale; the handlers are rebuilt on the next request.
     */
    private void onSchemaRemoved() {
        LOGGER.info("Deactivating service for removed schema: {}", boundSchemaId);
        initialized = false;
    }

    /**
     * Same as a removal: the actual rebuild is deferred to the next request.
     */
    private void reInitialize() {
        LOGGER.info("Deactivating service for updated bound schema: {}", boundSchemaId);
        initialized = false;
    }

    /**
     * The bound-schema check runs before the lock on every uninitialized call, so a missing schema
     * fails with SOML_NOT_BOUND and an unreachable store with SOML_STORE_UNREACHABLE. The flag is
     * checked again under the lock so concurrent callers rebuild the handlers only once.
     */
    private void initialize() {
        if (isInitialized()) {
            return;
        }
        try {
            if (schemaManager instanceof SomlSchemaManager manager && !manager.hasBoundSchema()) {
                throw new PlatformConfigurationException("No SOML bound to the SOaaS instance!", ErrorCode.SOML_NOT_BOUND);
            }
        } catch (UnreachableStoreException use) {
            throw new PlatformConfigurationException("Could not load SOML, due to: " + use.getMessage(), ErrorCode.SOML_STORE_UNREACHABLE);
        }
        synchronized (this) {
            if (isInitialized()) {
                return;
            }

            cleanUp();
            reloadSchema();
            initialized = true;
            LOGGER.info("Activating service for schema: {}", boundSchemaId);
        }
    }

    /**
     * The introspection cache is cleared before the handler is dropped, so responses cached for
     * the old schema are not kept.
     */
    private void cleanUp() {
        boundSchemaId = null;

        if (introspectionRequestHandler instanceof CachingRequestHandler introspectionHandler) {
            introspectionHandler.clearAll();
        }

        introspectionRequestHandler = null;
        queryRequestHandler = null;
    }

    /**
     * When the introspection cache is enabled, the plain introspection handler is wrapped in a
     * caching handler that is given the schema id and cache settings; boundSchemaId is set last,
     * once both handlers exist.
     */
    private void reloadSchema() {
        queryRequestHandler = new QueryRequestHandler(graphQlResponder, endpointProvider, queryBuilderFactory, schemaManager, queryParserFactory, queryMeter, graphqlOptions, operationBuilderOptions, securityContext);
        introspectionRequestHandler = new IntrospectionRequestHandler(schemaManager.getGraphQlSchema());
        if (graphqlOptions.getIntrospectionQueryCache().isEnabled()) {
            IntrospectionCacheConfig cacheConfig = graphqlOptions.getIntrospectionQueryCache();
            introspectionRequestHandler = new CachingRequestHandler(
                introspectionRequestHandler,
                schemaManager.getSomlSchema().getId(),
                cacheConfig.getConfig(),
                cacheConfig.getLocation(),
                cacheConfig.isSanitizeQuery()
            );
        }
        boundSchemaId = schemaManager.getSomlSchema().getId();
    }
}
