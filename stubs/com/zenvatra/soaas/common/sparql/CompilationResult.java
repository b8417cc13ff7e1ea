// Stand-in for the SOaaS common module's result of compiling one operation to SPARQL.
package com.zenvatra.soaas.common.sparql;

import java.util.List;

public class CompilationResult {
    private final List<SparqlExecutionStep> steps;

    public CompilationResult(List<SparqlExecutionStep> steps) {
        this.steps = steps;
    }

    public List<SparqlExecutionStep> getSteps() {
        return steps;
    }
}
