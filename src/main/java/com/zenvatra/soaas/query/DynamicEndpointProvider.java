package com.zenvatra.soaas.query;

import com.zenvatra.graphql.parser.argument.optimization.StatisticsCollector;
import com.zenvatra.models.Operation;
import com.zenvatra.soaas.common.connection.Endpoint;

/**
 * Gives the operations of a service the SPARQL endpoint of its repository, and that endpoint's statistics.
 */
public class DynamicEndpointProvider {

    private final Endpoint endpoint;
    private final EndpointStatistics endpointStatistics = new EndpointStatistics();

    public DynamicEndpointProvider(String repository) {
        this.endpoint = new Endpoint(repository);
    }

    public Endpoint getEndpoint(Operation operation, boolean healthCheckRequest) {
        return endpoint;
    }

    public EndpointStatistics getEndpointStatistics() {
        return endpointStatistics;
    }

    /**
     * The statistics collectors of the provided endpoints.
     */
    public static class EndpointStatistics {

        private final StatisticsCollector statisticsCollector = new StatisticsCollector();

        public StatisticsCollector getStatisticsCollector(Endpoint endpoint) {
            return statisticsCollector;
        }
    }
}
