// Stand-in for the SOML module's selected field of a parsed GraphQL operation.
package com.zenvatra.models;

import java.util.List;
import java.util.Objects;

public class Selection implements Selectable {
    private final String name;
    private final String alias;
    private final boolean inFragment;
    private final List<Selectable> selections;
    private String definedIn;
    private Shape definedInType;

    public Selection(String name, String alias, Shape definedInType, boolean inFragment, List<Selectable> selections) {
        this.name = name;
        this.alias = alias;
        this.definedIn = definedInType.getId();
        this.definedInType = definedInType;
        this.inFragment = inFragment;
        this.selections = selections;
    }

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
        return inFragment;
    }

    @Override
    public String getDefinedIn() {
        return definedIn;
    }

    public void setDefinedIn(String definedIn) {
        this.definedIn = definedIn;
    }

    @Override
    public Shape getDefinedInType() {
        return definedInType;
    }

    public void setDefinedInType(Shape definedInType) {
        this.definedInType = definedInType;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Selection that && name.equals(that.name) && Objects.equals(alias, that.alias)
            && Objects.equals(definedIn, that.definedIn) && selections.equals(that.selections);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, alias, definedIn, selections);
    }
}
