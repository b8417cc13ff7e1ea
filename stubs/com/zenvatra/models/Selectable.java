// Stand-in for the SOML module's node of a parsed GraphQL selection tree.
package com.zenvatra.models;

import java.util.List;

public interface Selectable {
    String getName();

    String getAlias();

    List<Selectable> getSelections();

    boolean isRequestedByUser();

    boolean isInFragment();

    String getDefinedIn();

    Shape getDefinedInType();
}
