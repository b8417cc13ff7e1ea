// Stand-in for the SOML module's parsed GraphQL operation: one root field of a request.
package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.Variables;

import java.util.List;

public abstract class Operation implements Selectable {
    private final String name;
    private final String alias;
    private final String requestOperationName;
    private final Arguments arguments;
    private final SomlSchema schema;
    private final Variables variables;
    private final List<Selectable> selections;
    private String returnType;
    private Shape returnTypeInstance;
    private boolean valid = true;

    protected Operation(String name, String alias, String requestOperationName, Arguments arguments, SomlSchema schema,
                        Shape returnType, Variables variables, List<Selectable> selections) {
        this.name = name;
        this.alias = alias;
        this.requestOperationName = requestOperationName;
        this.arguments = arguments;
        this.schema = schema;
        this.returnType = returnType.getId();
        this.returnTypeInstance = returnType;
        this.variables = variables;
        this.selections = selections;
    }

    public abstract OperationType getOperationType();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public String getResponseName() {
        return alias != null ? alias : name;
    }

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

    @Override
    public List<Selectable> getSelections() {
        return selections;
    }

    @Override
    public boolean isRequestedByUser() {
        return true;
    }

    @Override
    public boolean isInFragment() {
        return false;
    }

    @Override
    public String getDefinedIn() {
        return returnType;
    }

    @Override
    public Shape getDefinedInType() {
        return returnTypeInstance;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setReturnTypeInstance(Shape returnTypeInstance) {
        this.returnTypeInstance = returnTypeInstance;
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return getOperationType() + " " + getResponseName() + ": " + returnType + " " + arguments;
    }
}
