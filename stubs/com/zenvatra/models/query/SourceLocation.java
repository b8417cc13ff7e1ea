// Stand-in for the SOML module's position in a GraphQL document.
package com.zenvatra.models.query;

public record SourceLocation(int line, int column) {
}
