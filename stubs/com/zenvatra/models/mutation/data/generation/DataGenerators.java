// Stand-in for the SOML module's data generators: ids for created objects that have none.
package com.zenvatra.models.mutation.data.generation;

import com.zenvatra.models.Operation;
import com.zenvatra.models.extensions.ValidationResult;
import com.zenvatra.models.mutation.Mutation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DataGenerators {
    @SuppressWarnings("unchecked")
    public void generate(List<Operation> operations, DataGenerationContext context, ValidationResult validationResult) {
        String base = context.getSchema().getBaseIri();
        for (Operation operation : operations) {
            if (operation instanceof Mutation) {
                String prefix = base == null ? "urn:uuid:" : base + operation.getDefinedInType().getId().toLowerCase(Locale.ROOT) + "/";
                for (Object object : (List<Object>) operation.getArguments().get("objects")) {
                    ((Map<String, Object>) object).putIfAbsent("id", prefix + UUID.randomUUID());
                }
            }
        }
    }
}
