// Stand-in for the metamodel module's schema store in the RDF database: each schema's YAML as a literal keyed by its id.
package com.zenvatra.metamodel.storage.rdf4j;

import com.zenvatra.metamodel.storage.SchemaEntity;
import com.zenvatra.metamodel.storage.SchemaNotificationService;
import com.zenvatra.metamodel.storage.SomlSchemaStorage;
import com.zenvatra.metamodel.storage.SomlSchemaStorageUpdate;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.sparql.SparqlConnectionFactory;
import com.zenvatra.sparql.SparqlEndpointConfiguration;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;

public class Rdf4JSomlSchemaStore implements SomlSchemaStorage {
    private static final ValueFactory VF = SimpleValueFactory.getInstance();
    private static final IRI YAML = VF.createIRI("urn:soml:yaml");

    private final SparqlEndpointConfiguration configuration;
    private final SparqlConnectionFactory connectionFactory;
    private final SchemaNotificationService notificationService;

    public Rdf4JSomlSchemaStore(SparqlEndpointConfiguration configuration, SparqlConnectionFactory connectionFactory,
                                SchemaNotificationService notificationService) {
        this.configuration = configuration;
        this.connectionFactory = connectionFactory;
        this.notificationService = notificationService;
    }

    private static IRI key(String id) {
        return VF.createIRI("urn:soml:" + id);
    }

    @Override
    public Optional<SomlSchema> getParsed(String id) {
        try (RepositoryConnection connection = connectionFactory.getConnection(configuration)) {
            return QueryResults.asList(connection.getStatements(key(id), YAML, null)).stream().findFirst()
                .map(statement -> new SomlSchema(statement.getObject().stringValue()));
        }
    }

    @Override
    public boolean contains(String id) {
        try (RepositoryConnection connection = connectionFactory.getConnection(configuration)) {
            return connection.hasStatement(key(id), YAML, null, false);
        }
    }

    @Override
    public void store(SchemaEntity entity) {
        String id = entity.getSchemaId();
        boolean update = contains(id);
        try (RepositoryConnection connection = connectionFactory.getConnection(configuration)) {
            connection.remove(key(id), YAML, null);
            connection.add(key(id), YAML, VF.createLiteral(entity.getYaml()));
        }
        notificationService.notify(new SomlSchemaStorageUpdate(
            update ? SomlSchemaStorageUpdate.Type.UPDATE : SomlSchemaStorageUpdate.Type.CREATE, id));
    }

    @Override
    public List<SchemaEntity> getAll(int offset, int limit, String filter, boolean descending, boolean withContent) {
        Comparator<SchemaEntity> order = Comparator.comparing(SchemaEntity::getSchemaId);
        try (RepositoryConnection connection = connectionFactory.getConnection(configuration)) {
            return QueryResults.asList(connection.getStatements(null, YAML, null)).stream()
                .map(Statement::getObject)
                .map(yaml -> new SchemaEntity(yaml.stringValue()))
                .sorted(descending ? order.reversed() : order)
                .skip(offset)
                .limit(limit)
                .toList();
        }
    }

    @Override
    public void registerListener(Consumer<SomlSchemaStorageUpdate> listener) {
        notificationService.registerListener(listener);
    }

    @Override
    public void unregisterListener(Consumer<SomlSchemaStorageUpdate> listener) {
        notificationService.unregisterListener(listener);
    }
}
