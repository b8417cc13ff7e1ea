// Stand-in for the GraphQL responder module's common part of the execution requests.
package com.zenvatra.graphql.responder;

import com.zenvatra.models.Operation;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.connection.Endpoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseExecutionRequest<T extends Operation> implements ExecutionRequest<T> {
    private final SomlSchema schema;
    private final List<Entry<T>> entries = new ArrayList<>();
    private final List<Serializable> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private boolean silent;

    protected BaseExecutionRequest(SomlSchema schema) {
        this.schema = schema;
    }

    protected void add(T operation, List<UpdateStep> updates, List<QueryStep> queries, Endpoint endpoint) {
        entries.add(new Entry<>(operation, updates, queries, endpoint));
    }

    @Override
    public SomlSchema getSchema() {
        return schema;
    }

    @Override
    public List<Entry<T>> getEntries() {
        return entries;
    }

    @Override
    public List<Serializable> getErrors() {
        return errors;
    }

    public void addErrors(List<Serializable> errors) {
        this.errors.addAll(errors);
    }

    @Override
    public List<String> getWarnings() {
        return warnings;
    }

    public void addWarnings(List<String> warnings) {
        this.warnings.addAll(warnings);
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public boolean isHealthRequest() {
        return false;
    }
}
