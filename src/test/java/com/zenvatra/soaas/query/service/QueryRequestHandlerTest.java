/*
 * Runs queries and mutations against the Star Wars Turtle data, mostly through the static MANAGER,
 * and compares the JSON answers. The data is loaded and the Star Wars schema stored once in load,
 * before any test. Rows written by the mutation tests (leia2, Han, bb8) stay in the store for the
 * tests that run after them, so the tests use distinct ids. Syntax, field and _entities licence
 * errors come back inside the answer, while a refused Accept type and licensed schema features
 * raise exceptions.
 */
package com.zenvatra.soaas.query.service;

import com.zenvatra.metamodel.BoundServiceState;
import com.zenvatra.metamodel.storage.SchemaEntity;
import com.zenvatra.models.Operation;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.QueryParserFactory;
import com.zenvatra.models.query.Variables;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.soaas.common.exceptions.PlatformQueryExecutionException;
import com.zenvatra.soaas.configuration.GraphqlOptions;
import com.zenvatra.sparql.AutoLoadingSparqlConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zenvatra.soaas.query.service.QueryServiceManagerTest.SOML;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryRequestHandlerTest {

    static final QueryServiceManager MANAGER = new QueryServiceManager("test");
    static final String RES = "https://swapi.co/resource/";

    @BeforeAll
    static void load() throws IOException {
        // The schema is stored only after the data is added; the answers below expect data added
        // through this factory's connection to reach the store that MANAGER queries.
        try (RepositoryConnection connection = new AutoLoadingSparqlConnectionFactory().getConnection(null)) {
            connection.add(new File("example/starwars.ttl"), RDFFormat.TURTLE);
        }
        MANAGER.getSchemaStorage().store(new SchemaEntity(SOML));
    }

    /**
     * Evaluates without an operation name on the named schema's service and returns the answer as
     * text.
     */
    static String ask(String schema, String query, String variables, RequestConfig config) {
        return MANAGER.getService(schema).evaluateQuery(GraphQlQueryRequest.from(query, variables, null), config).toString();
    }

    @Test
    void answersWhatTheStoreHolds() {
        // pals is an alias of friends, and the inline fragments add fields only for matching
        // types: Luke is a Human, so height appears at the top level, while primaryFunction
        // appears only for R2-D2 among his friends.
        String query = "query Q($id: [ID]) { character(ID: $id) { id __typename name pals: friends { name ... on Droid { primaryFunction } }"
                + " ... on Human { height } ... on Droid { primaryFunction } } }";
        // The expected fields follow the query's order, id, __typename, name, pals, with the Human
        // fragment's height last.
        assertEquals("{\"data\":{\"character\":[{\"id\":\"" + RES + "luke\",\"__typename\":\"Human\",\"name\":\"Luke Skywalker\","
                        + "\"pals\":[{\"name\":\"Leia Organa\"},{\"name\":\"R2-D2\",\"primaryFunction\":\"Astromech\"}],\"height\":172}]}}",
                ask("starwars", query, "{\"id\": [\"" + RES + "luke\"]}", new RequestConfig()));
    }

    @Test
    void picksTheOperation() {
        String document = "query A { human(ID: [\"" + RES + "leia\"]) { name } } query B { droid(ID: [\"" + RES + "c3po\"]) { name } }";
        GraphQlQueryRequest request = GraphQlQueryRequest.from(document, null, "B");
        assertEquals("{\"data\":{\"droid\":[{\"name\":\"C-3PO\"}]}}", MANAGER.getService("starwars").evaluateQuery(request, new RequestConfig()));
        // With no operation name the first operation, A, runs, and the request afterwards reports
        // A as its operation name.
        request = GraphQlQueryRequest.from(document, null, null);
        assertEquals("{\"data\":{\"human\":[{\"name\":\"Leia Organa\"}]}}", MANAGER.getService("starwars").evaluateQuery(request, new RequestConfig()));
        assertEquals("A", request.getOperationName().orElseThrow());
    }

    @Test
    void answersErrorsAndWarnings() {
        assertTrue(ask("starwars", "{ human { name }", null, new RequestConfig()).contains("\"errors\":[{\"message\":\"Invalid syntax"));
        assertTrue(ask("starwars", "{ human { mass } }", null, new RequestConfig()).contains("Unknown field 'mass' on type 'Human'"));
        String luke = "{ human(ID: \"" + RES + "luke\") { name } }";
        // An unparsable Accept-Language is skipped with a warning while the data is still
        // returned; with bg, en;q=0.5 the Bulgarian value is chosen over English's lower weight.
        String answer = ask("starwars", luke, null, new RequestConfig().setAcceptLanguage("@@"));
        assertTrue(answer.contains("\"name\":\"Luke Skywalker\"") && answer.contains("Ignored invalid value of the Accept-Language"), answer);
        assertTrue(ask("starwars", luke, null, new RequestConfig().setAcceptLanguage("bg, en;q=0.5")).contains("\"name\":\"Люк Скайуокър\""));
        // An unsupported Accept type is not answered in the body like the errors above but thrown
        // as a configuration exception.
        assertEquals(ErrorCode.BAD_MIME_TYPE, assertThrows(PlatformConfigurationException.class,
                () -> ask("starwars", luke, null, new RequestConfig().setAcceptType("text/csv"))).getErrorCode());
    }

    @Test
    void regroupsFragmentFields() {
        SomlSchema schema = new SomlSchema("""
                id: /soml/regroup
                specialPrefixes: {vocab_prefix: voc}
                objects:
                  Character: {kind: abstract, props: {name: {}, code: {}, age: {}}}
                  Human: {inherits: Character}
                  Droid: {inherits: Character, props: {code: {rdfProp: voc:serial}}}
                  Wookiee: {inherits: Character}
                """);
        String query = "{ character { ... on Human { name code age } ... on Droid { name code } ... on Wookiee { name age } } }";
        // Parses against a state with no GraphQL schema and takes the first parsed operation.
        Operation operation = new QueryParserFactory(BoundServiceState.of(schema, null)).createParser()
                .parse(query, null, new Variables(Map.of()), null, null).getFirst();
        // name, selected in all three fragments with the inherited definition, becomes one
        // selection on Character, while code, which Droid maps to voc:serial, and age, which the
        // Droid fragment omits, stay one selection per type.
        assertEquals(List.of("name@Character", "code@Droid", "code@Human", "age@Human", "age@Wookiee"),
                operation.getSelections().stream().map(selection -> selection.getName() + "@" + selection.getDefinedIn()).toList());
    }

    @Test
    void refusesLicensedFeatures() {
        // Two schemas, one adding RBAC roles and one marking Droid as a remote service, are each
        // stored under /soml/licensed, the second replacing the first.
        for (String schema : List.of(SOML + "rbac: {roles: {Admin: {}}}\n", SOML.replace("Droid: {", "Droid: {service: remote, "))) {
            MANAGER.getSchemaStorage().store(new SchemaEntity(schema.replace("/soml/starwars", "/soml/licensed")));
            PlatformQueryExecutionException e = assertThrows(PlatformQueryExecutionException.class,
                    () -> ask("licensed", "{ human { name } }", null, new RequestConfig()));
            // Both are refused with an exception carrying status 200 and a message about the
            // licence.
            assertEquals(200, e.getStatus());
            assertTrue(e.getMessage().contains("licence"));
        }
        assertTrue(ask("starwars", "{ _entities(representations: [{id: \"" + RES + "luke\", __typename: \"Human\"}]) { id } }",
                null, new RequestConfig()).contains("\"errors\":[{\"message\":\"No GraphQL extended licence"));
    }

    @Test
    void createsObjectsWithGeneratedIds() {
        String answer = ask("starwars", "mutation { create_Human(objects: [{id: \"" + RES + "leia2\", name: \"Leia\"}, {name: \"Han\"}]) { id name } }",
                null, new RequestConfig());
        // A created object without an id gets RES + human/ + 36 hex digits and dashes; the group
        // captures that id for the read below.
        Matcher han = Pattern.compile("\"id\":\"(" + RES + "human/[-0-9a-f]{36})\",\"name\":\"Han\"").matcher(answer);
        assertTrue(answer.contains("{\"id\":\"" + RES + "leia2\",\"name\":\"Leia\"}") && han.find(), answer);
        // Reading both ids back shows that both created objects were stored.
        assertEquals("{\"data\":{\"human\":[{\"name\":\"Leia\"},{\"name\":\"Han\"}]}}",
                ask("starwars", "{ human(ID: [\"" + RES + "leia2\", \"" + han.group(1) + "\"]) { name } }", null, new RequestConfig()));
    }

    @Test
    void validatesCreatesUnlessOffOrHealthCheck() {
        String create = "mutation { create_Droid(objects: [{id: \"" + RES + "%s\", primaryFunction: \"Rolling\"}]) { id } }";
        String find = "{ droid(ID: \"" + RES + "%s\") { primaryFunction } }";
        // Without the required name the create is rejected with a validation error and a null
        // result, and the read after it finds no bb8.
        assertEquals("{\"data\":{\"create_Droid\":null},\"errors\":[{\"message\":\"Missing required property 'name' of type 'Droid'\"}]}",
                ask("starwars", create.formatted("bb8"), null, new RequestConfig()));
        assertEquals("{\"data\":{\"droid\":[]}}", ask("starwars", find.formatted("bb8"), null, new RequestConfig()));

        // A health-check create is not validated and its answer echoes the probe id, yet a normal
        // read afterwards finds no such droid.
        assertTrue(ask("starwars", create.formatted("probe"), null, new RequestConfig().setHealthCheckRequest(true)).contains(RES + "probe"));
        assertEquals("{\"data\":{\"droid\":[]}}", ask("starwars", find.formatted("probe"), null, new RequestConfig()));

        GraphqlOptions options = new GraphqlOptions();
        options.getValidation().setEnabled(false);
        // A second manager over the same repository, with validation turned off, stores the
        // invalid bb8; the read through MANAGER then finds it.
        QueryServiceManager lax = new QueryServiceManager("test");
        lax.getServiceBuilder().setGraphqlOptions(options);
        lax.getService("starwars").evaluateQuery(GraphQlQueryRequest.from(create.formatted("bb8"), null, null), new RequestConfig());
        assertEquals("{\"data\":{\"droid\":[{\"primaryFunction\":\"Rolling\"}]}}", ask("starwars", find.formatted("bb8"), null, new RequestConfig()));
    }
}
