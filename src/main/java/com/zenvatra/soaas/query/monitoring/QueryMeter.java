/*
 * Logs at debug level how long each phase of a request took, measured from the creation of the
 * TimeSample given by startSample up to the track call. Reusing one sample across several phases
 * therefore reports cumulative times. Each public track method only picks the phase label for the
 * shared private track method.
 */
package com.zenvatra.soaas.query.monitoring;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the phases of the requests made to the services of one repository.
 */
public class QueryMeter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final String repository;

    public QueryMeter(String repository) {
        this.repository = repository;
    }

    public TimeSample startSample() {
        return new TimeSample();
    }

    public void trackQueryParsing(TimeSample sample, String operationName) {
        track("parsing", sample, operationName);
    }

    public void trackDataGenrating(TimeSample sample, String operationName) {
        track("data generation", sample, operationName);
    }

    public void trackQueryValidating(TimeSample sample, String operationName) {
        track("validation", sample, operationName);
    }

    public void trackQueryCompiling(TimeSample sample, String operationName) {
        track("compilation", sample, operationName);
    }

    public void trackQueryExecution(TimeSample sample, String operationName) {
        track("execution", sample, operationName);
    }

    private void track(String phase, TimeSample sample, String operationName) {
        // This produces lines such as "repo1: parsing of 'Q' took 12 ms". The elapsed time is
        // computed even when debug logging is off.
        LOGGER.debug("{}: {} of '{}' took {} ms", repository, phase, operationName, sample.elapsedMillis());
    }
}
