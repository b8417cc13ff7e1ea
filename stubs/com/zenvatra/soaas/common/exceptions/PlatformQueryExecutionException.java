// Stand-in for the SOaaS common module's exception that carries a ready HTTP answer.
package com.zenvatra.soaas.common.exceptions;

import java.util.List;

public class PlatformQueryExecutionException extends RuntimeException {
    private final int status;
    private final Object body;

    public PlatformQueryExecutionException(int status, Object body, List<String> messages) {
        super(String.join("; ", messages));
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public Object getBody() {
        return body;
    }
}
