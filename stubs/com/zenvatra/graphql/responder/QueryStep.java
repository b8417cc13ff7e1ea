// Stand-in for the GraphQL responder module's SPARQL query to execute.
package com.zenvatra.graphql.responder;

import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;

import java.util.List;

public record QueryStep(String id, String query) {
    public static List<QueryStep> from(List<SparqlExecutionStep> steps) {
        return steps.stream().filter(step -> !step.isUpdate()).map(step -> new QueryStep(step.getId(), step.getQuery(null))).toList();
    }
}
