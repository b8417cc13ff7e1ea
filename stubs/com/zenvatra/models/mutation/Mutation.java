// Stand-in for the SOML module's parsed mutation operation.
package com.zenvatra.models.mutation;

import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Variables;

import java.util.List;

public class Mutation extends Operation {
    public Mutation(String name, String alias, String requestOperationName, Arguments arguments, SomlSchema schema,
                    Shape returnType, Variables variables, List<Selectable> selections) {
        super(name, alias, requestOperationName, arguments, schema, returnType, variables, selections);
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.MUTATION;
    }
}
