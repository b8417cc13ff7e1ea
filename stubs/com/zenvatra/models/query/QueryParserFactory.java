// Stand-in for the GraphQL parser module's factory of parsers for the bound schema.
package com.zenvatra.models.query;

import com.zenvatra.metamodel.BoundServiceState;

public class QueryParserFactory {
    private final BoundServiceState state;

    public QueryParserFactory(BoundServiceState state) {
        this.state = state;
    }

    public QueryParser createParser() {
        return new QueryParser(state.getSomlSchema());
    }
}
