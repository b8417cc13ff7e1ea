// Stand-in for the GraphQL compiler module's SPARQL builders: the selection at index i under ?v is bound to ?v_i (1-based), its type to ?v_i_t.
package com.zenvatra.graphql.compiler;

import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.QueryBuilderFactory;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

public class SparqlQueryBuilderFactory implements QueryBuilderFactory<Operation> {
    private static final ValueFactory VF = SimpleValueFactory.getInstance();
    private static final Map<String, org.eclipse.rdf4j.model.IRI> DATATYPES =
        Map.of("integer", XSD.INTEGER, "decimal", XSD.DECIMAL, "boolean", XSD.BOOLEAN);

    @Override
    public CompilationResult compile(Operation operation) {
        SomlSchema schema = operation.getSchema();
        String prefixes = schema.getPrefixes().toSparql();
        List<SparqlExecutionStep> steps = new ArrayList<>();
        List<Object> ids = toList(operation.getArguments().get("ID"));
        if (operation instanceof Mutation) {
            ids = new ArrayList<>();
            StringBuilder insert = new StringBuilder(prefixes).append("INSERT DATA {\n");
            for (Object object : toList(operation.getArguments().get("objects"))) {
                Map<?, ?> fields = (Map<?, ?>) object;
                ids.add(fields.get("id"));
                insert.append(iri(fields.get("id"))).append(" a ").append(operation.getDefinedInType().getType());
                fields.forEach((name, value) -> operation.getDefinedInType().getProperty((String) name).ifPresent(property ->
                    toList(value).forEach(item -> insert.append(" ;\n  ").append(property.getRdfProperty()).append(' ')
                        .append(schema.getObjects().containsKey(property.getRange()) ? iri(item) : literal(item, property)))));
                insert.append(" .\n");
            }
            steps.add(new SparqlExecutionStep(operation.getResponseName() + "-update", insert.append('}').toString(), true));
        }
        Shape type = operation.getDefinedInType();
        Collection<Shape> types = schema.getObjects().getConcreteSubTypes(type.getId());
        if (!type.isAbstract()) {
            types.add(type);
        }
        StringBuilder query = new StringBuilder(prefixes).append("SELECT * WHERE {\n?v0 a ?v0_t . VALUES ?v0_t { ")
            .append(types.stream().map(Shape::getType).collect(Collectors.joining(" "))).append(" }\n");
        if (ids != null) {
            query.append("VALUES ?v0 { ").append(ids.stream().map(this::iri).collect(Collectors.joining(" "))).append(" }\n");
        }
        appendSelections(query, "?v0", operation);
        steps.add(new SparqlExecutionStep(operation.getResponseName(), query.append('}').toString(), false));
        return new CompilationResult(steps);
    }

    private void appendSelections(StringBuilder query, String subject, Selectable parent) {
        for (int index = 0; index < parent.getSelections().size(); index++) {
            Selectable selection = parent.getSelections().get(index);
            PropertyShape property = selection.getDefinedInType().getProperty(selection.getName()).orElse(null);
            if (property == null) {
                continue; // id and __typename come from the subject and its type
            }
            String object = subject + "_" + (index + 1);
            query.append("OPTIONAL { ").append(subject).append(' ').append(property.getRdfProperty()).append(' ').append(object);
            if (!selection.getSelections().isEmpty()) {
                query.append(" . ").append(object).append(" a ").append(object).append("_t .\n");
                appendSelections(query, object, selection);
            }
            query.append(" }\n");
        }
    }

    private static List<Object> toList(Object value) {
        return value == null ? null : value instanceof List<?> list ? new ArrayList<>(list) : List.of(value);
    }

    private String iri(Object id) {
        return NTriplesUtil.toNTriplesString(VF.createIRI(String.valueOf(id)));
    }

    private static String literal(Object value, PropertyShape property) {
        return NTriplesUtil.toNTriplesString(VF.createLiteral(String.valueOf(value), DATATYPES.getOrDefault(property.getRange(), XSD.STRING)));
    }
}
