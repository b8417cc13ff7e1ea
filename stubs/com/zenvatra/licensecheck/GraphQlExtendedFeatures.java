// Stand-in for the licence module's features that need a GraphQL extended licence.
package com.zenvatra.licensecheck;

public enum GraphQlExtendedFeatures {
    RBAC, SPARQL_FEDERATION, GRAPH_QL_FEDERATION
}
