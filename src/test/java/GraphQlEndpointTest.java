/*
 * Starts the GraphQL HTTP endpoint on port 18931 with the Star Wars schema and data, then checks
 * the status and body of four requests. A POST of a JSON body to the starwars path and a GET with
 * a URL-encoded query parameter must give the same answer, while a body without a query gives 400
 * and an Accept header of text/csv gives 406.
 */
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GraphQlEndpointTest {

    private static final String URL = "http://127.0.0.1:18931/graphql";
    private static final String C3PO = "{ droid(ID: \"https://swapi.co/resource/c3po\") { name } }";

    @Test
    void servesTheEndpointOverHttp() throws Exception {
        // The arguments are the schema file, the data file and the port that URL uses.
        GraphQlEndpoint.main(new String[]{"example/starwars.yaml", "example/starwars.ttl", "18931"});
        String answer = "200 {\"data\":{\"droid\":[{\"name\":\"C-3PO\"}]}}";
        // Escapes the query's quotes so the quoted ID stays inside the JSON string value of query.
        String body = "{\"query\": \"" + C3PO.replace("\"", "\\\"") + "\"}";
        assertEquals(answer, send(HttpRequest.newBuilder(URI.create(URL + "/starwars")).POST(HttpRequest.BodyPublishers.ofString(body))));
        assertEquals(answer, send(HttpRequest.newBuilder(URI.create(URL + "?query=" + URLEncoder.encode(C3PO, StandardCharsets.UTF_8)))));
        assertEquals("400", send(HttpRequest.newBuilder(URI.create(URL)).POST(HttpRequest.BodyPublishers.ofString("{}"))).substring(0, 3));
        assertEquals("406", send(HttpRequest.newBuilder(URI.create(URL)).header("Accept", "text/csv")
                .POST(HttpRequest.BodyPublishers.ofString(body))).substring(0, 3));
    }

    private static String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Joins status and body, as in "200 {...}", so one assertion checks both; the error cases
        // compare only the first three characters.
        return response.statusCode() + " " + response.body();
    }
}
