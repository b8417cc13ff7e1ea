// Stand-in for the SOaaS common module's named loggers.
package com.zenvatra.soaas.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers {
    private Loggers() {
    }

    public static Logger sparqlQueryLogger() {
        return LoggerFactory.getLogger("sparql-queries");
    }

    public static Logger graphqlLogger() {
        return LoggerFactory.getLogger("graphql");
    }
}
