// Stand-in for the GraphQL parser module: reads a document into one operation per root field, then runs the post-processors.
package com.zenvatra.models.query;

import com.zenvatra.graphql.parser.OperationPostProcessor;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.validator.SimpleGraphQlError;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.soaas.query.DynamicEndpointProvider;

import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Field;
import graphql.language.FloatValue;
import graphql.language.InlineFragment;
import graphql.language.IntValue;
import graphql.language.Node;
import graphql.language.ObjectValue;
import graphql.language.OperationDefinition;
import graphql.language.SelectionSet;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.language.VariableReference;
import graphql.parser.Parser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

public class QueryParser {
    private static final Map<String, Set<String>> ARGUMENTS = Map.of("_entities", Set.of("representations"), "create_", Set.of("objects"));

    private final SomlSchema schema;
    private final List<OperationPostProcessor> postProcessors = ServiceLoader.load(OperationPostProcessor.class).stream()
        .map(ServiceLoader.Provider::get)
        .sorted(Comparator.comparingInt(processor -> processor.getClass().getAnnotation(Order.class).value()))
        .toList();

    public QueryParser(SomlSchema schema) {
        this.schema = schema;
    }

    public List<Operation> parse(String query, String operationName, Variables variables,
                                 DynamicEndpointProvider endpointProvider, SecurityContext securityContext) {
        OperationDefinition definition = Parser.parse(query).getDefinitionsOfType(OperationDefinition.class).stream()
            .filter(candidate -> operationName == null || operationName.equals(candidate.getName()))
            .findFirst()
            .orElseThrow(() -> invalid(null, "Unknown operation named '" + operationName + "'"));
        boolean mutation = definition.getOperation() == OperationDefinition.Operation.MUTATION;
        List<Operation> operations = new ArrayList<>();
        for (Field field : definition.getSelectionSet().getSelectionsOfType(Field.class)) {
            String name = field.getName();
            Shape type = mutation ? name.startsWith("create_") ? concrete(schema.getObjects().get(name.substring(7))) : null
                : name.equals("_entities") ? schema.getObjects().get("Object") : rootType(name);
            if (type == null) {
                throw invalid(field, "Unknown field '" + name + "' on type '" + (mutation ? "Mutation" : "Query") + "'");
            }
            Set<String> allowed = ARGUMENTS.getOrDefault(mutation ? "create_" : name, Set.of("ID"));
            Arguments arguments = new Arguments();
            field.getArguments().forEach(argument -> {
                if (!allowed.contains(argument.getName())) {
                    throw invalid(argument, "Unknown argument '" + argument.getName() + "' on field '" + name + "'");
                }
                arguments.put(argument.getName(), value(argument.getValue(), variables));
            });
            List<Selectable> selections = selections(field.getSelectionSet(), type, false);
            operations.add(mutation
                ? new Mutation(name, field.getAlias(), definition.getName(), arguments, schema, type, variables, selections)
                : new Query(name, field.getAlias(), definition.getName(), arguments, schema, type, variables, selections));
        }
        operations.forEach(operation -> postProcessors.forEach(processor -> processor.postProcess(operation, securityContext)));
        return operations;
    }

    private Shape rootType(String fieldName) {
        return schema.getObjects().values().stream()
            .filter(shape -> !shape.getId().equals("Object"))
            .filter(shape -> fieldName.equals(Character.toLowerCase(shape.getId().charAt(0)) + shape.getId().substring(1)))
            .findFirst().orElse(null);
    }

    private static Shape concrete(Shape shape) {
        return shape == null || shape.isAbstract() ? null : shape;
    }

    private List<Selectable> selections(SelectionSet selectionSet, Shape type, boolean inFragment) {
        List<Selectable> selections = new ArrayList<>();
        if (selectionSet == null) {
            return selections;
        }
        for (graphql.language.Selection<?> node : selectionSet.getSelections()) {
            if (node instanceof InlineFragment fragment) {
                Shape fragmentType = schema.getObjects().get(fragment.getTypeCondition().getName());
                if (fragmentType == null) {
                    throw invalid(fragment, "Unknown type '" + fragment.getTypeCondition().getName() + "'");
                }
                selections.addAll(selections(fragment.getSelectionSet(), fragmentType, true));
            } else if (node instanceof Field field) {
                String name = field.getName();
                Shape range = type.getProperty(name).map(property -> schema.getObjects().get(property.getRange())).orElse(null);
                if (type.getProperty(name).isEmpty() && !name.equals("id") && !name.equals("__typename")) {
                    throw invalid(field, "Unknown field '" + name + "' on type '" + type.getId() + "'");
                }
                selections.add(new Selection(name, field.getAlias(), type, inFragment,
                    range == null ? new ArrayList<>() : selections(field.getSelectionSet(), range, false)));
            }
        }
        return selections;
    }

    private static Object value(Value<?> value, Variables variables) {
        if (value instanceof VariableReference reference) {
            return variables.get(reference.getName());
        } else if (value instanceof StringValue string) {
            return string.getValue();
        } else if (value instanceof IntValue integer) {
            return integer.getValue();
        } else if (value instanceof FloatValue decimal) {
            return decimal.getValue();
        } else if (value instanceof BooleanValue bool) {
            return bool.isValue();
        } else if (value instanceof ArrayValue array) {
            List<Object> values = new ArrayList<>();
            array.getValues().forEach(item -> values.add(value(item, variables)));
            return values;
        } else if (value instanceof ObjectValue object) {
            Map<String, Object> fields = new LinkedHashMap<>();
            object.getObjectFields().forEach(field -> fields.put(field.getName(), value(field.getValue(), variables)));
            return fields;
        }
        return null;
    }

    private static InvalidOperationException invalid(Node<?> node, String message) {
        SourceLocation location = node == null || node.getSourceLocation() == null ? null
            : new SourceLocation(node.getSourceLocation().getLine(), node.getSourceLocation().getColumn());
        return new InvalidOperationException(message, SimpleGraphQlError.newValidationError(location, message));
    }
}
