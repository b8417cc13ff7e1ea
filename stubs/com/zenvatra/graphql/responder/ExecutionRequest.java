// Stand-in for the GraphQL responder module's request to execute compiled operations.
package com.zenvatra.graphql.responder;

import com.zenvatra.models.Operation;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.connection.Endpoint;

import java.io.Serializable;
import java.util.List;

public interface ExecutionRequest<T extends Operation> {
    SomlSchema getSchema();

    List<Entry<T>> getEntries();

    List<Serializable> getErrors();

    List<String> getWarnings();

    boolean isSilent();

    boolean isHealthRequest();

    record Entry<T>(T operation, List<UpdateStep> updates, List<QueryStep> queries, Endpoint endpoint) {
    }
}
