// Stand-in for the SOML module's errors and warnings gathered for a request.
package com.zenvatra.models.extensions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
    private final List<Serializable> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    public void addErrorResponse(Serializable error) {
        errors.add(error);
    }

    public void addResponse(OperationResponse response) {
        errors.addAll(response.getErrorMessages());
        warnings.addAll(response.getWarningMessages());
    }

    public void addResponses(List<OperationResponse> responses) {
        responses.forEach(this::addResponse);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<Serializable> getErrors() {
        return errors;
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
