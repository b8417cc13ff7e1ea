// Stand-in for the GraphQL responder module: runs the SPARQL steps and builds the JSON answer from the rows.
package com.zenvatra.graphql.responder;

import com.github.jsonldjava.utils.JsonUtils;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.logging.Loggers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;

public class GraphQlResponder {
    private static final Set<String> SUPPORTED = Set.of("*/*", "application/json", "application/graphql-response+json");

    public boolean isSupported(String mimeType) {
        return mimeType == null || SUPPORTED.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT));
    }

    public Object execute(ExecutionRequest<?> request, String mimeType) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (ExecutionRequest.Entry<? extends Operation> entry : request.getEntries()) {
            data.put(entry.operation().getResponseName(), entry.operation().isValid() ? execute(request, entry) : null);
        }
        Map<String, Object> answer = new LinkedHashMap<>(Map.of("data", data));
        if (!request.getErrors().isEmpty()) {
            answer.put("errors", request.getErrors().stream().map(error -> error instanceof String ? Map.of("message", error) : error).toList());
        }
        if (!request.getWarnings().isEmpty()) {
            answer.put("extensions", Map.of("warnings", request.getWarnings()));
        }
        try {
            return JsonUtils.toString(answer);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    private List<Object> execute(ExecutionRequest<?> request, ExecutionRequest.Entry<? extends Operation> entry) {
        Operation operation = entry.operation();
        String acceptLanguage = operation.getVariables().getAcceptLanguage();
        List<String> languages = acceptLanguage == null ? List.of() : Arrays.asList(acceptLanguage.split(","));
        List<Object> result = new ArrayList<>();
        try (RepositoryConnection connection = entry.endpoint().getConnection()) {
            connection.begin();
            for (UpdateStep update : entry.updates()) {
                log(request, update.query());
                connection.prepareUpdate(update.query()).execute();
            }
            for (QueryStep query : entry.queries()) {
                log(request, query.query());
                List<BindingSet> rows = QueryResults.asList(connection.prepareTupleQuery(query.query()).evaluate());
                result.addAll(build(request.getSchema(), rows, "v0", operation, operation.getDefinedInType(), languages));
            }
            if (request.isHealthRequest()) {
                connection.rollback();
            } else {
                connection.commit();
            }
        }
        return result;
    }

    private static void log(ExecutionRequest<?> request, String sparql) {
        if (!request.isSilent()) {
            Loggers.sparqlQueryLogger().info("{}", sparql);
        }
    }

    private List<Object> build(SomlSchema schema, List<BindingSet> rows, String variable, Selectable parent, Shape range, List<String> languages) {
        Map<Value, List<BindingSet>> subjects = new LinkedHashMap<>();
        rows.stream().filter(row -> row.hasBinding(variable))
            .forEach(row -> subjects.computeIfAbsent(row.getValue(variable), key -> new ArrayList<>()).add(row));
        List<Object> objects = new ArrayList<>();
        subjects.forEach((subject, subjectRows) -> {
            Shape type = mostSpecificType(schema, subjectRows, variable + "_t", range);
            List<Shape> hierarchy = schema.getObjects().getHierarchy(type.getId());
            Map<String, Object> object = new LinkedHashMap<>();
            for (int index = 0; index < parent.getSelections().size(); index++) {
                Selection selection = (Selection) parent.getSelections().get(index);
                if (selection.isInFragment() && !hierarchy.contains(selection.getDefinedInType())) {
                    continue;
                }
                PropertyShape property = selection.getDefinedInType().getProperty(selection.getName()).orElse(null);
                String valueVariable = variable + "_" + (index + 1);
                Object value;
                if (property == null) {
                    value = "id".equals(selection.getName()) ? subject.stringValue() : type.getId();
                } else if (schema.getObjects().containsKey(property.getRange())) {
                    List<Object> nested = build(schema, subjectRows, valueVariable, selection, schema.getObjects().get(property.getRange()), languages);
                    value = property.isList() ? nested : nested.stream().findFirst().orElse(null);
                } else {
                    List<Literal> literals = subjectRows.stream().map(row -> row.getValue(valueVariable))
                        .filter(Objects::nonNull).distinct().map(Literal.class::cast).toList();
                    value = property.isList() ? literals.stream().map(literal -> convert(literal, property)).toList()
                        : pick(literals, languages).map(literal -> convert(literal, property)).orElse(null);
                }
                object.put(selection.getResponseName(), value);
            }
            objects.add(object);
        });
        return objects;
    }

    private static Shape mostSpecificType(SomlSchema schema, List<BindingSet> rows, String typeVariable, Shape range) {
        List<String> types = rows.stream().map(row -> row.getValue(typeVariable)).filter(Objects::nonNull).map(Value::stringValue).toList();
        return schema.getObjects().values().stream()
            .filter(shape -> types.contains(schema.getPrefixes().expand(shape.getType())))
            .max(Comparator.comparingInt(shape -> schema.getObjects().getHierarchy(shape.getId()).size()))
            .orElse(range);
    }

    private static Optional<Literal> pick(List<Literal> literals, List<String> languages) {
        for (String language : languages) {
            for (Literal literal : literals) {
                String tag = literal.getLanguage().orElse("").toLowerCase(Locale.ROOT);
                if (language.equals("*") ? !tag.isEmpty() : tag.equals(language) || tag.startsWith(language + "-")) {
                    return Optional.of(literal);
                }
            }
        }
        return literals.stream().findFirst();
    }

    private static Object convert(Literal literal, PropertyShape property) {
        return switch (property.getRange()) {
            case "integer" -> literal.longValue();
            case "decimal" -> literal.doubleValue();
            case "boolean" -> literal.booleanValue();
            default -> literal.stringValue();
        };
    }
}
