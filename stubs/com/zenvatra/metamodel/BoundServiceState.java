// Stand-in for the metamodel module's schemas that a query service is bound to.
package com.zenvatra.metamodel;

import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.SomlSchema;

import graphql.schema.GraphQLSchema;

public interface BoundServiceState {
    SomlSchema getSomlSchema();

    GraphQLSchema getGraphQlSchema();

    ShaclSchema getShaclSchema();

    static BoundServiceState of(SomlSchema somlSchema, GraphQLSchema graphQlSchema) {
        return of(somlSchema, graphQlSchema, null);
    }

    static BoundServiceState of(SomlSchema somlSchema, GraphQLSchema graphQlSchema, ShaclSchema shaclSchema) {
        record State(SomlSchema getSomlSchema, GraphQLSchema getGraphQlSchema, ShaclSchema getShaclSchema) implements BoundServiceState {
        }
        return new State(somlSchema, graphQlSchema, shaclSchema);
    }
}
