// Stand-in for the GraphQL responder module's SPARQL update to execute.
package com.zenvatra.graphql.responder;

public record UpdateStep(String id, String query) {
}
