// Stand-in for the GraphQL responder module's request to execute mutations.
package com.zenvatra.graphql.responder;

import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.security.Role;
import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.configuration.ValidatorConfigOptions;

import java.util.List;
import java.util.Set;

public class MutationExecutionRequest extends BaseExecutionRequest<Mutation> {
    private boolean healthRequest;

    public MutationExecutionRequest(SomlSchema schema, ShaclSchema shaclSchema, Set<Role> roles,
                                    ValidatorConfigOptions validation, OperationBuilderOptions options) {
        super(schema);
    }

    public void addOperation(Mutation mutation, List<UpdateStep> updates, List<QueryStep> queries, Endpoint endpoint) {
        add(mutation, updates, queries, endpoint);
    }

    @Override
    public boolean isHealthRequest() {
        return healthRequest;
    }

    public void setHealthRequest(boolean healthRequest) {
        this.healthRequest = healthRequest;
    }
}
