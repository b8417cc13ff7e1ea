// Stand-in for the GraphQL responder module's request to execute queries.
package com.zenvatra.graphql.responder;

import com.zenvatra.models.Operation;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.connection.Endpoint;

import java.util.List;

public class QueryExecutionRequest extends BaseExecutionRequest<Operation> {
    public QueryExecutionRequest(SomlSchema schema) {
        super(schema);
    }

    public void addQuery(Operation operation, List<QueryStep> queries, Endpoint endpoint) {
        add(operation, List.of(), queries, endpoint);
    }
}
