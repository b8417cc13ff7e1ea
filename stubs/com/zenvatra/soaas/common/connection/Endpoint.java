// Stand-in for the SOaaS common module's SPARQL endpoint of a repository.
package com.zenvatra.soaas.common.connection;

import com.zenvatra.sparql.AutoLoadingSparqlConnectionFactory;
import com.zenvatra.sparql.SparqlEndpointConfiguration;

import org.eclipse.rdf4j.repository.RepositoryConnection;

public class Endpoint {
    private final String repository;

    public Endpoint(String repository) {
        this.repository = repository;
    }

    public RepositoryConnection getConnection() {
        return new AutoLoadingSparqlConnectionFactory().getConnection(new SparqlEndpointConfiguration());
    }

    @Override
    public String toString() {
        return repository;
    }
}
