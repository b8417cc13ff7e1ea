// Stand-in for the SOaaS common module's options of the SPARQL operation builders.
package com.zenvatra.soaas.common.sparql;

public class OperationBuilderOptions {
}
