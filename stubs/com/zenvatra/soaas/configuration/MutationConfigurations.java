// Stand-in for the SOaaS configuration module's mutation options.
package com.zenvatra.soaas.configuration;

public class MutationConfigurations {
    private final DataGeneratorConfigOptions generation = new DataGeneratorConfigOptions();
    private boolean enabled = true;

    public DataGeneratorConfigOptions getGeneration() {
        return generation;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
