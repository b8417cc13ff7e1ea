// Stand-in for the GraphQL compiler module's converter of operations to SPARQL.
package com.zenvatra.graphql.compiler;

import com.zenvatra.models.Operation;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.QueryBuilderFactory;

public class GraphQlToSparqlConverter {
    private final QueryBuilderFactory<Operation> queryBuilderFactory;

    public GraphQlToSparqlConverter(QueryBuilderFactory<Operation> queryBuilderFactory) {
        this.queryBuilderFactory = queryBuilderFactory;
    }

    public CompilationResult convert(Operation operation) {
        return queryBuilderFactory.compile(operation);
    }
}
