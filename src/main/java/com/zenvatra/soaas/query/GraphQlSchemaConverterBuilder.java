/*
 * Writes GraphQL SDL text for a SOML schema and parses it into a graphql-java schema. toSdl visits
 * each object shape once and emits a type or interface for it. For a concrete shape it also emits
 * an input type. Query and mutation fields are collected in separate buffers and appended after
 * all shapes. The Mutation type is added only when the mutation option is enabled. Parser and
 * generator failures come back as SomlConversionException.
 */
package com.zenvatra.soaas.query;

import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlConversionException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaConverter;
import com.zenvatra.soaas.configuration.GraphqlOptions;

import graphql.GraphQLException;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.UnExecutableSchemaGenerator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the converters of SOML schemas to GraphQL schemas: abstract objects become interfaces, concrete ones
 * types that implement all their ancestors, each with a query field, and a create_ mutation when mutations are on.
 */
public class GraphQlSchemaConverterBuilder {

    /**
     * Maps SOML range names to GraphQL scalars, for example "integer" to Int. Any other range is
     * taken as the name of an object type.
     */
    private static final Map<String, String> SCALARS = Map.of("string", "String", "integer", "Int", "decimal", "Float", "boolean", "Boolean");

    private final GraphqlOptions graphqlOptions;

    public GraphQlSchemaConverterBuilder(GraphqlOptions graphqlOptions) {
        this.graphqlOptions = graphqlOptions;
    }

    public SomlSchemaConverter<GraphQLSchema> buildWithoutRbac() {
        return schema -> {
            try {
                // The schema is built without runtime wiring, so it can describe and validate
                // queries but has no data fetchers to run them.
                return UnExecutableSchemaGenerator.makeUnExecutableSchema(new SchemaParser().parse(toSdl(schema)));
            } catch (GraphQLException e) {
                throw new SomlConversionException(e.getMessage(), e);
            }
        };
    }

    private String toSdl(SomlSchema schema) {
        StringBuilder sdl = new StringBuilder();
        StringBuilder query = new StringBuilder("type Query {\n");
        StringBuilder mutation = new StringBuilder("type Mutation {\n");
        for (Shape shape : schema.getObjects().values()) {
            // The hierarchy contains the shape itself, which the identity filter drops. A
            // hierarchy of Person and Agent yields "type Person implements Agent".
            List<Shape> ancestors = schema.getObjects().getHierarchy(shape.getId());
            String interfaces = ancestors.stream().filter(ancestor -> ancestor != shape).map(Shape::getId).collect(Collectors.joining(" & "));
            sdl.append(shape.isAbstract() ? "interface " : "type ").append(shape.getId())
                    .append(interfaces.isEmpty() ? "" : " implements " + interfaces).append(" {\n  id: ID!\n");
            // An output field keeps an object range as its own type name and wraps the type in
            // brackets for list properties, so a list of "string" becomes [String].
            shape.getProperties().values().forEach(property -> sdl.append("  ").append(property.getName()).append(": ")
                    .append(fieldType(property, SCALARS.getOrDefault(property.getRange(), property.getRange()))).append('\n'));
            sdl.append("}\n");
            // The Object shape still gets its type or interface written above, but no query field,
            // mutation or input type.
            if (shape.getId().equals("Object")) {
                continue;
            }
            // The query field is the uncapitalized shape id, for example person(ID: [ID]):
            // [Person].
            query.append("  ").append(StringUtils.uncapitalize(shape.getId())).append("(ID: [ID]): [").append(shape.getId()).append("]\n");
            if (!shape.isAbstract()) {
                mutation.append("  create_").append(shape.getId()).append("(objects: [").append(shape.getId()).append("_Input!]!): [")
                        .append(shape.getId()).append("]\n");
                sdl.append("input ").append(shape.getId()).append("_Input {\n  id: ID\n");
                // In input types every non-scalar range becomes ID, so related objects are
                // referenced by id rather than nested.
                shape.getProperties().values().forEach(property -> sdl.append("  ").append(property.getName()).append(": ")
                        .append(fieldType(property, SCALARS.getOrDefault(property.getRange(), "ID"))).append('\n'));
                sdl.append("}\n");
            }
        }
        // The Query type is always written. The mutation buffer is filled either way but appended
        // only when mutations are enabled.
        sdl.append(query).append("}\n");
        if (graphqlOptions.getMutation().isEnabled()) {
            sdl.append(mutation).append("}\n");
        }
        return sdl.toString();
    }

    private static String fieldType(PropertyShape property, String type) {
        return property.isList() ? "[" + type + "]" : type;
    }
}
