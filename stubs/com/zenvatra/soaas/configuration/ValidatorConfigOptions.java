// Stand-in for the SOaaS configuration module's validation options.
package com.zenvatra.soaas.configuration;

public class ValidatorConfigOptions {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
