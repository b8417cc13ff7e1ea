// Example host: loads a SOML schema and Turtle data into the store and serves the query module's GraphQL endpoint on 127.0.0.1.
import com.github.jsonldjava.utils.JsonUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvatra.metamodel.storage.SchemaEntity;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.BadRequestException;
import com.zenvatra.soaas.common.exceptions.PlatformException;
import com.zenvatra.soaas.common.exceptions.PlatformQueryExecutionException;
import com.zenvatra.soaas.query.service.GraphQlQueryRequest;
import com.zenvatra.soaas.query.service.QueryService;
import com.zenvatra.soaas.query.service.QueryServiceManager;
import com.zenvatra.soaas.query.service.RequestConfig;
import com.zenvatra.sparql.AutoLoadingSparqlConnectionFactory;
import com.zenvatra.sparql.SparqlEndpointConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphQlEndpoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Expects three arguments in order: the SOML schema file, the Turtle data file and the port;
     * fewer arguments throw ArrayIndexOutOfBoundsException and a non-numeric port throws
     * NumberFormatException. The data is loaded before the schema is stored and the server
     * started.
     */
    public static void main(String[] args) throws IOException {
        // The try-with-resources block closes the store connection as soon as the Turtle file has
        // been added, so no connection stays open while requests are served.
        try (RepositoryConnection connection = new AutoLoadingSparqlConnectionFactory().getConnection(new SparqlEndpointConfiguration())) {
            connection.add(new File(args[1]), RDFFormat.TURTLE);
        }
        QueryServiceManager manager = new QueryServiceManager("example");
        SchemaEntity schema = new SchemaEntity(Files.readString(Path.of(args[0])));
        manager.getSchemaStorage().store(schema);
        // Making the stored schema the default is what lets a request to plain /graphql be
        // answered through getDefaultService.
        manager.setDefaultSchema(schema.getSchemaId());
        // Binding to the loopback address means only clients on the same machine can connect; a
        // backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[2])), 0);
        // A context path matches every request path that starts with it, so /graphql/people also
        // reaches handle.
        server.createContext("/graphql", exchange -> handle(manager, exchange));
        server.start();
        LOGGER.info("Serving http://127.0.0.1:{}/graphql", args[2]);
    }

    private static void handle(QueryServiceManager manager, HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            // The part of the path after /graphql/ picks the service: "/graphql/people" gives
            // "people" for getService, while "/graphql" and "/graphql/" give "" and use the
            // default service.
            String reference = exchange.getRequestURI().getPath().replaceFirst("^/graphql/?", "");
            QueryService service = reference.isEmpty() ? manager.getDefaultService() : manager.getService(reference);
            GraphQlQueryRequest request;
            // A POST carries the whole request as a JSON body; any other method reads query,
            // variables and operationName from the URL, each null when the parameter is absent.
            if ("POST".equals(exchange.getRequestMethod())) {
                request = GraphQlQueryRequest.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
                request = GraphQlQueryRequest.from(parameters.get("query"), parameters.get("variables"), parameters.get("operationName"));
            }
            // getFirst returns null for an absent header, and that null replaces the RequestConfig
            // default rather than leaving it in place.
            body = service.evaluateQuery(request, new RequestConfig()
                    .setAcceptType(exchange.getRequestHeaders().getFirst("Accept"))
                    .setAcceptLanguage(exchange.getRequestHeaders().getFirst("Accept-Language")));
        } catch (PlatformQueryExecutionException e) {
            // Query execution failures bring their own HTTP status and error body, so they are
            // caught before the more general PlatformException.
            status = e.getStatus();
            body = JsonUtils.toString(e.getBody());
        } catch (PlatformException e) {
            // BadRequestException maps to 400, a BAD_MIME_TYPE error code to 406 and every other
            // platform error to 500, each with a GraphQL-style errors list holding the message.
            status = e instanceof BadRequestException ? 400 : e.getErrorCode() == ErrorCode.BAD_MIME_TYPE ? 406 : 500;
            body = JsonUtils.toString(Map.of("errors", List.of(Map.of("message", e.getMessage()))));
        }
        // The length is taken from the UTF-8 bytes rather than the string, because the declared
        // content length must match what is written when the text has non-ASCII characters.
        byte[] answer = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Headers must be sent before the body is written; the byte count fixes the
        // Content-Length.
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * Decodes a raw URL query into a map: each pair is split at its first '=' only, so values may
     * contain '=', and both sides are form-decoded, so '+' becomes a space. For example
     * "query=%7Bx%7D&operationName=Q" gives query "{x}" and operationName "Q". A name without '='
     * maps to "", a repeated name keeps its last value, and a null query gives an empty map.
     */
    private static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }
}
