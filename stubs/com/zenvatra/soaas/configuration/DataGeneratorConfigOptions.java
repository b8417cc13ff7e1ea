// Stand-in for the SOaaS configuration module's data generation options.
package com.zenvatra.soaas.configuration;

public class DataGeneratorConfigOptions {
    public boolean isEnabled() {
        return true;
    }
}
