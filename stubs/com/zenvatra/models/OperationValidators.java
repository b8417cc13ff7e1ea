// Stand-in for the SOML module's validators: a create_ object must hold every min: 1 property of its type.
package com.zenvatra.models;

import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.Mutation;

import java.util.List;
import java.util.Map;

public class OperationValidators {
    @SuppressWarnings("unchecked")
    public OperationResponse validate(Operation operation, ValidationContext context) {
        OperationResponse response = new OperationResponse();
        if (operation instanceof Mutation) {
            Shape type = operation.getDefinedInType();
            for (Object object : (List<Object>) operation.getArguments().get("objects")) {
                type.getProperties().values().stream()
                    .filter(property -> property.getMin() > 0 && ((Map<String, Object>) object).get(property.getName()) == null)
                    .forEach(property -> response.addErrorMessage(
                        "Missing required property '" + property.getName() + "' of type '" + type.getId() + "'"));
            }
        }
        return response;
    }
}
