// Stand-in for the SOaaS common module's single SPARQL query or update of a compiled operation.
package com.zenvatra.soaas.common.sparql;

import java.util.Map;

public class SparqlExecutionStep {
    private final String id;
    private final String query;
    private final boolean update;

    public SparqlExecutionStep(String id, String query, boolean update) {
        this.id = id;
        this.query = query;
        this.update = update;
    }

    public String getId() {
        return id;
    }

    public String getQuery(Map<String, Object> previousResults) {
        return query;
    }

    public boolean isUpdate() {
        return update;
    }
}
