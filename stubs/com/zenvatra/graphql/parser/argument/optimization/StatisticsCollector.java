// Stand-in for the GraphQL parser module's statistics of an endpoint used to optimize arguments.
package com.zenvatra.graphql.parser.argument.optimization;

public class StatisticsCollector {
}
