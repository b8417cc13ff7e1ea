package com.zenvatra.soaas.query.monitoring;

/**
 * The start of a timed request phase.
 */
public class TimeSample {

    private final long start = System.nanoTime();

    public long elapsedMillis() {
        return (System.nanoTime() - start) / 1_000_000;
    }
}
