// Stand-in for the SPARQL module's endpoint configuration (the stand-in store needs none).
package com.zenvatra.sparql;

public class SparqlEndpointConfiguration {
}
