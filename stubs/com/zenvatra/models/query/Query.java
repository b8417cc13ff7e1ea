// Stand-in for the SOML module's parsed query operation.
package com.zenvatra.models.query;

import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;

import java.util.List;

public class Query extends Operation {
    public Query(String name, String alias, String requestOperationName, Arguments arguments, SomlSchema schema,
                 Shape returnType, Variables variables, List<Selectable> selections) {
        super(name, alias, requestOperationName, arguments, schema, returnType, variables, selections);
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.QUERY;
    }
}
