// Stand-in for the SOML module's outcome of validating one operation: its errors and warnings.
package com.zenvatra.models.extensions;

import java.util.ArrayList;
import java.util.List;

public class OperationResponse {
    private final List<String> errorMessages = new ArrayList<>();
    private final List<String> warningMessages = new ArrayList<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void addWarningMessage(String message) {
        warningMessages.add(message);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public List<String> getWarningMessages() {
        return warningMessages;
    }

    public boolean isValid() {
        return errorMessages.isEmpty();
    }
}
