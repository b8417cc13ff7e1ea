// Stand-in for the SOML module's context of operation validation.
package com.zenvatra.models;

import com.zenvatra.models.security.Role;
import com.zenvatra.soaas.configuration.ValidatorConfigOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ValidationContext {
    private final Map<String, Object> data = new HashMap<>();

    public ValidationContext(SomlSchema schema, Set<Role> effectiveRoles, Set<String> userRoles, ValidatorConfigOptions options) {
    }

    public Map<String, Object> getData() {
        return data;
    }
}
