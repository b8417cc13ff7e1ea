/*
 * Collects the parts of a SoaasQueryService through chaining setters. The copy constructor copies
 * each field reference. Changing a setter on the copy leaves the original builder unchanged, but
 * both builders share the same part objects. buildQueryService fills unset parts with defaults at
 * build time. The defaults that depend on repository or boundServiceState use the values set at
 * that moment, so those values must be set before building. boundServiceState and securityContext
 * are passed on as they are, even when null.
 */
package com.zenvatra.soaas.query.service;

import com.zenvatra.graphql.compiler.SparqlQueryBuilderFactory;
import com.zenvatra.graphql.responder.GraphQlResponder;
import com.zenvatra.metamodel.BoundServiceState;
import com.zenvatra.models.Operation;
import com.zenvatra.models.query.QueryParserFactory;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.QueryBuilderFactory;
import com.zenvatra.soaas.configuration.GraphqlOptions;
import com.zenvatra.soaas.query.DynamicEndpointProvider;
import com.zenvatra.soaas.query.monitoring.QueryMeter;

import java.util.Objects;

/**
 * Builds a {@link SoaasQueryService}, filling in the parts that were not set.
 */
public class QueryServiceBuilder {

    private String repository;
    private BoundServiceState boundServiceState;
    private GraphQlResponder graphQlResponder;
    private QueryBuilderFactory<Operation> queryBuilderFactory;
    private DynamicEndpointProvider endpointProvider;
    private QueryParserFactory queryParserFactory;
    private QueryMeter queryMeter;
    private GraphqlOptions graphqlOptions;
    private OperationBuilderOptions operationBuilderOptions;
    private SecurityContext securityContext;

    public QueryServiceBuilder() {
    }

    public QueryServiceBuilder(QueryServiceBuilder other) {
        this.repository = other.repository;
        this.boundServiceState = other.boundServiceState;
        this.graphQlResponder = other.graphQlResponder;
        this.queryBuilderFactory = other.queryBuilderFactory;
        this.endpointProvider = other.endpointProvider;
        this.queryParserFactory = other.queryParserFactory;
        this.queryMeter = other.queryMeter;
        this.graphqlOptions = other.graphqlOptions;
        this.operationBuilderOptions = other.operationBuilderOptions;
        this.securityContext = other.securityContext;
    }

    public QueryServiceBuilder setRepository(String repository) {
        this.repository = repository;
        return this;
    }

    public QueryServiceBuilder setBoundServiceState(BoundServiceState boundServiceState) {
        this.boundServiceState = boundServiceState;
        return this;
    }

    public QueryServiceBuilder setQueryMeter(QueryMeter queryMeter) {
        this.queryMeter = queryMeter;
        return this;
    }

    public QueryServiceBuilder setGraphqlOptions(GraphqlOptions graphqlOptions) {
        this.graphqlOptions = graphqlOptions;
        return this;
    }

    /**
     * requireNonNullElseGet calls a supplier only when its part is null, so a part that was set is
     * never replaced. Defaults are created afresh on each call: without a queryMeter and with
     * repository "repo1", each build gets its own new QueryMeter("repo1"). A null repository
     * reaches QueryMeter and DynamicEndpointProvider as null.
     */
    public QueryService buildQueryService() {
        return new SoaasQueryService(
                Objects.requireNonNullElseGet(graphQlResponder, GraphQlResponder::new),
                boundServiceState,
                Objects.requireNonNullElseGet(queryBuilderFactory, SparqlQueryBuilderFactory::new),
                Objects.requireNonNullElseGet(endpointProvider, () -> new DynamicEndpointProvider(repository)),
                Objects.requireNonNullElseGet(queryParserFactory, () -> new QueryParserFactory(boundServiceState)),
                Objects.requireNonNullElseGet(queryMeter, () -> new QueryMeter(repository)),
                Objects.requireNonNullElseGet(graphqlOptions, GraphqlOptions::new),
                Objects.requireNonNullElseGet(operationBuilderOptions, OperationBuilderOptions::new),
                securityContext);
    }
}
