// Stand-in for the GraphQL parser module's extension point that reworks each parsed operation.
package com.zenvatra.graphql.parser;

import com.zenvatra.models.Operation;
import com.zenvatra.rbac.SecurityContext;

public interface OperationPostProcessor {
    void postProcess(Operation operation, SecurityContext securityContext);
}
