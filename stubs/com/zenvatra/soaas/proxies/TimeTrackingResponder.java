// Stand-in for the SOaaS proxies module's responder wrapper that meters the execution time.
package com.zenvatra.soaas.proxies;

import com.zenvatra.graphql.responder.ExecutionRequest;
import com.zenvatra.graphql.responder.GraphQlResponder;
import com.zenvatra.soaas.query.monitoring.QueryMeter;
import com.zenvatra.soaas.query.monitoring.TimeSample;

public class TimeTrackingResponder {
    private final GraphQlResponder responder;
    private final QueryMeter queryMeter;
    private final String operationName;

    public TimeTrackingResponder(GraphQlResponder responder, QueryMeter queryMeter, String operationName) {
        this.responder = responder;
        this.queryMeter = queryMeter;
        this.operationName = operationName;
    }

    public Object execute(ExecutionRequest<?> request, String mimeType) {
        TimeSample sample = queryMeter.startSample();
        try {
            return responder.execute(request, mimeType);
        } finally {
            queryMeter.trackQueryExecution(sample, operationName);
        }
    }
}
