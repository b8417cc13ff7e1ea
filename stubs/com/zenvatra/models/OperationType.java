// Stand-in for the SOML module's kinds of GraphQL operation.
package com.zenvatra.models;

public enum OperationType {
    QUERY, MUTATION, SUBSCRIPTION, INFO
}
