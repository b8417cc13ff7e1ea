// Stand-in for the SOaaS common module's factory of the builders that compile operations to SPARQL.
package com.zenvatra.soaas.common.sparql;

public interface QueryBuilderFactory<T> {
    CompilationResult compile(T operation);
}
