// Stand-in for the SOML module's parsed GraphQL operation: one root field of a request, defined in its return type.
package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Variables;

import java.util.List;

public abstract class Operation extends Selection {
    private final String requestOperationName;
    private final Arguments arguments;
    private final SomlSchema schema;
    private final Variables variables;
    private boolean valid = true;

    protected Operation(String name, String alias, String requestOperationName, Arguments arguments, SomlSchema schema,
                        Shape returnType, Variables variables, List<Selectable> selections) {
        super(name, alias, returnType, false, selections);
        this.requestOperationName = requestOperationName;
        this.arguments = arguments;
        this.schema = schema;
        this.variables = variables;
    }

    public abstract OperationType getOperationType();

    public String getRequestOperationName() {
        return requestOperationName;
    }

    public Arguments getArguments() {
        return arguments;
    }

    public SomlSchema getSchema() {
        return schema;
    }

    public Variables getVariables() {
        return variables;
    }

    public void setReturnType(String returnType) {
        setDefinedIn(returnType);
    }

    public void setReturnTypeInstance(Shape returnTypeInstance) {
        setDefinedInType(returnTypeInstance);
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return getOperationType() + " " + getResponseName() + ": " + getDefinedIn() + " " + arguments;
    }
}
