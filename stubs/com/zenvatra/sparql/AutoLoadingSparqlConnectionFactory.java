// Stand-in for the SPARQL module's connection factory: one RDF4J memory store per process replaces the RDF database.
package com.zenvatra.sparql;

import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

public class AutoLoadingSparqlConnectionFactory implements SparqlConnectionFactory {
    private static final Repository REPOSITORY = new SailRepository(new MemoryStore());

    @Override
    public RepositoryConnection getConnection(SparqlEndpointConfiguration configuration) {
        return REPOSITORY.getConnection();
    }
}
