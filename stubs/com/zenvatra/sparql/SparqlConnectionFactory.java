// Stand-in for the SPARQL module's source of connections to the RDF database.
package com.zenvatra.sparql;

import org.eclipse.rdf4j.repository.RepositoryConnection;

public interface SparqlConnectionFactory {
    RepositoryConnection getConnection(SparqlEndpointConfiguration configuration);
}
