/*
 * Turns one GraphQL request into a response: it checks the Accept type and any extended-license
 * features the schema needs, parses the query text into operations, runs data generation and
 * validation, compiles each operation to SPARQL steps, and passes everything to the responder as
 * either a read-only query request or a mutation request. Parse and validation failures do not
 * stop the request; they are gathered in a ValidationResult, the affected operations are
 * invalidated, and the errors and warnings travel with the execution request. Parsing may fill in
 * the operation name on the request, and later steps reuse it for metering. The QueryMeter times
 * parsing, data generation, validation and compilation.
 */
package com.zenvatra.soaas.query.service;

import com.zenvatra.graphql.compiler.GraphQlToSparqlConverter;
import com.zenvatra.graphql.parser.argument.optimization.StatisticsCollector;
import com.zenvatra.graphql.parser.exceptions.InvalidOperationException;
import com.zenvatra.graphql.responder.BaseExecutionRequest;
import com.zenvatra.graphql.responder.ExecutionRequest;
import com.zenvatra.graphql.responder.GraphQlResponder;
import com.zenvatra.graphql.responder.MutationExecutionRequest;
import com.zenvatra.graphql.responder.QueryExecutionRequest;
import com.zenvatra.graphql.responder.QueryStep;
import com.zenvatra.graphql.responder.UpdateStep;
import com.zenvatra.licensecheck.GraphQlExtendedFeatures;
import com.zenvatra.licensecheck.LicenseCheckUtil;
import com.zenvatra.licensecheck.LicenseRestrictionException;
import com.zenvatra.metamodel.BoundServiceState;
import com.zenvatra.metamodel.SomlSchemaManager;
import com.zenvatra.metamodel.storage.SomlBindException;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.OperationValidators;
import com.zenvatra.models.Rbac;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.ValidationResult;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.data.generation.DataGenerationContext;
import com.zenvatra.models.mutation.data.generation.DataGenerators;
import com.zenvatra.models.query.LangFilter;
import com.zenvatra.models.query.QueryParser;
import com.zenvatra.models.query.QueryParserFactory;
import com.zenvatra.models.query.Variables;
import com.zenvatra.models.security.Role;
import com.zenvatra.rbac.SecurityContext;
import com.zenvatra.rbac.util.RolesProviderUtil;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.soaas.common.exceptions.PlatformConfigurationException;
import com.zenvatra.soaas.common.exceptions.PlatformQueryExecutionException;
import com.zenvatra.soaas.common.logging.Loggers;
import com.zenvatra.soaas.common.sparql.CompilationResult;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.soaas.common.sparql.QueryBuilderFactory;
import com.zenvatra.soaas.common.sparql.SparqlExecutionStep;
import com.zenvatra.soaas.configuration.DataGeneratorConfigOptions;
import com.zenvatra.soaas.configuration.GraphqlOptions;
import com.zenvatra.soaas.configuration.MutationConfigurations;
import com.zenvatra.soaas.configuration.ValidatorConfigOptions;
import com.zenvatra.soaas.proxies.TimeTrackingResponder;
import com.zenvatra.soaas.query.DynamicEndpointProvider;
import com.zenvatra.soaas.query.monitoring.QueryMeter;
import com.zenvatra.soaas.query.monitoring.TimeSample;

import graphql.GraphQLError;
import graphql.GraphQLException;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handles a GraphQL request - from receiving the queries, parsing, translating, executing, building the response.
 */
public class QueryRequestHandler implements GraphQlRequestHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Its debug level is checked in configureLogging, so turning it on keeps executions from being
	 * silenced even when a request disables logging.
	 */
	private static final Logger QUERY_LOGGER = Loggers.sparqlQueryLogger();

	/**
	 * Built once in the constructor and shared by all requests; if the factory fails, the handler
	 * cannot be constructed.
	 */
	private final QueryParser queryParser;

	private final GraphQlToSparqlConverter gqlToSparqlConverter;

	private final GraphQlResponder graphQlResponder;

	/**
	 * Supplies the SOML schema, its RBAC roles and the SHACL schema; when it is a
	 * SomlSchemaManager, mutations take an unrestricted SHACL schema from it.
	 */
	private final BoundServiceState schemaManager;

	private final DynamicEndpointProvider endpointProvider;

	private final QueryParserFactory queryParserFactory;

	private final QueryMeter queryMeter;

	private final GraphqlOptions graphqlOptions;

	private final OperationBuilderOptions operationBuilderOptions;

	private final SecurityContext securityContext;

	/**
	 * Created per handler and reused by every request, like the data generators below.
	 */
	private final OperationValidators operationValidators = new OperationValidators();

	private final DataGenerators dataGenerators = new DataGenerators();

	QueryRequestHandler(
			GraphQlResponder graphQlResponder,
			DynamicEndpointProvider endpointProvider,
			QueryBuilderFactory<Operation> queryBuilderFactory,
			BoundServiceState schemaManager,
			QueryParserFactory queryParserFactory,
			QueryMeter queryMeter,
			GraphqlOptions graphqlOptions,
			OperationBuilderOptions operationBuilderOptions,
			SecurityContext securityContext) {
		this.graphQlResponder = graphQlResponder;
		this.endpointProvider = endpointProvider;
		this.schemaManager = schemaManager;
		this.queryParserFactory = queryParserFactory;
		this.queryMeter = queryMeter;
		this.graphqlOptions = graphqlOptions;
		this.operationBuilderOptions = operationBuilderOptions;
		this.securityContext = securityContext;
		// Must run after queryParserFactory is assigned, because getParser reads that field.
		this.queryParser = getParser();
		gqlToSparqlConverter = new GraphQlToSparqlConverter(queryBuilderFactory);
	}

	/**
	 * Logs the error code and message for configuration or binding failures, then rethrows, so
	 * construction fails instead of yielding a handler without a parser.
	 */
	private QueryParser getParser() {
		try {
			return queryParserFactory.createParser();
		}
		catch (PlatformConfigurationException | SomlBindException e) {
			LOGGER.error("Could not initialize service due to configuration problem. Resolve the problem in order to access the service: {}:{}",
					e.getErrorCode().getCode(), e.getMessage());
			throw e;
		}
	}

	/**
	 * Steps run in a fixed order: format and license checks can throw before any parsing; parse
	 * errors are collected rather than thrown; every parsed operation is compiled, whether or not
	 * it was invalidated; execution then goes to one of two paths.
	 */
	@Override
	@NotNull
	public Object handleRequest(GraphQlQueryRequest queryRequest, RequestConfig requestConfig) {

		// check for supported mime types in the Accept header
		checkIfResponseFormatIsSupported(requestConfig);

		// Only throws when the schema uses user-defined RBAC or a federated service and the
		// license does not allow those features.
		checkIfLicenseIsRequired();

		ValidationResult validationResult = new ValidationResult();

		// parse and validate the query string
		List<Operation> parsedQueries = parseQuery(queryRequest, validationResult, requestConfig);
		// Read after parseQuery because parsing may have set a name taken from the first
		// operation.
		String operationName = queryRequest.getOperationName().orElse(null);

		// compile the operations to SPARQL execution steps
		List<CompilationResult> sparqlQueries = compileQueries(parsedQueries, operationName);

		// Execute all operations as either a query request or a mutation request
		boolean isQueryRequest = parsedQueries.stream()
				.map(Operation::getOperationType)
				.allMatch(operation -> operation == OperationType.QUERY || operation == OperationType.SUBSCRIPTION || operation == OperationType.INFO);
		// An empty operation list passes allMatch, so a request that failed to parse goes the
		// query path and returns its collected errors; the mutation path requires every operation
		// to be a Mutation.
		if (isQueryRequest) {
			return executeQuery(parsedQueries, sparqlQueries, requestConfig, operationName, validationResult);
		}
		else {
			return executeMutation(parsedQueries, sparqlQueries, requestConfig, operationName, validationResult);
		}
	}

	/**
	 * Collects up to two features from the schema and asks for them in a single license check;
	 * with no features the check is skipped.
	 */
	private void checkIfLicenseIsRequired() {
		List<GraphQlExtendedFeatures> features = new LinkedList<>();
		if (schemaManager.getSomlSchema().hasUserDefinedRbac()) {
			features.add(GraphQlExtendedFeatures.RBAC);
		}
		if (schemaManager.getSomlSchema().hasFederatedService()) {
			features.add(GraphQlExtendedFeatures.SPARQL_FEDERATION);
		}
		if (!features.isEmpty()) {
			try {
				LicenseCheckUtil.requireGraphQlExtendedLicense(features.toArray(GraphQlExtendedFeatures[]::new));
			}
			catch (LicenseRestrictionException e) {
				// Status 200 with a body holding an "errors" list of message maps, so a license
				// refusal reaches the client as a GraphQL error response instead of a transport
				// failure.
				throw new PlatformQueryExecutionException(
						200,
						Map.of("errors", List.of(Map.of(
								"message",
								e.getMessage()))),
						List.of(e.getMessage()));
			}
		}
	}

	private void checkIfResponseFormatIsSupported(RequestConfig requestConfig) {
		if (!graphQlResponder.isSupported(requestConfig.getAcceptType())) {
			throw new PlatformConfigurationException("Unsupported response format: " + requestConfig.getAcceptType(), ErrorCode.BAD_MIME_TYPE);
		}
	}

	/**
	 * If parseOperations throws, parsedQueries stays the empty list, so the invalidate loops do
	 * nothing and only the error is recorded; if data generation or validation throws, the
	 * operations already parsed are all invalidated.
	 */
	private List<Operation> parseQuery(
			GraphQlQueryRequest queryRequest,
			ValidationResult validationResult,
			RequestConfig requestConfig) {
		List<Operation> parsedQueries = Collections.emptyList();
		String operationName = queryRequest.getOperationName().orElse(null);
		try {
			parsedQueries = parseOperations(queryRequest, requestConfig, validationResult);
			operationName = queryRequest.getOperationName().orElse(operationName); // parseOperations may set the operation name, as part of the preprocessing

			doDataGeneration(parsedQueries, operationName, validationResult);
			// Health checks still run data generation but skip validation.
			if (!requestConfig.isHealthCheckRequest()) {
				doValidation(parsedQueries, operationName, validationResult);
			}
		}
		catch (GraphQLException gqlError) {
			parsedQueries.forEach(Operation::invalidate);
			validationResult.addErrorResponse(gqlError.getMessage());
		}
		catch (InvalidOperationException iqEx) {
			for (GraphQLError error : iqEx.getErrors()) {
				LOGGER.error(error.getMessage());
			}
			// Each GraphQL error is stored in its specification map form, the same shape as a
			// standard GraphQL error entry.
			iqEx.getErrors()
					.stream().map(GraphQLError::toSpecification)
					.map(err -> (Serializable) err)
					.forEach(validationResult::addErrorResponse);
			parsedQueries.forEach(Operation::invalidate);
		}
		return parsedQueries;
	}

	/**
	 * The timer is recorded in the finally block, so failed parses are also measured, under
	 * whatever operation name the request holds at that point, which may be null.
	 */
	private List<Operation> parseOperations(GraphQlQueryRequest queryRequest, RequestConfig requestConfig, ValidationResult validationResult) {
		TimeSample parseTimer = queryMeter.startSample();
		try {
			Variables variables = createVariables(queryRequest, requestConfig, validationResult);

			String operationName = queryRequest.getOperationName().orElse(null);
			List<Operation> operations = queryParser.parse(queryRequest.getQuery(), operationName, variables, endpointProvider, securityContext);
			// With no name given, the first operation's request operation name is stored on the
			// request, or its own name when that is null; handleRequest and parseQuery pick this
			// name up afterwards.
			if (StringUtils.isBlank(operationName)) {
				operations.stream().findFirst().ifPresent(operation ->
						queryRequest.setOperationName(Objects.requireNonNullElse(operation.getRequestOperationName(), operation.getName()))
				);
			}

			return operations;
		}
		finally {
			queryMeter.trackQueryParsing(parseTimer, queryRequest.getOperationName().orElse(null));
		}
	}

	/**
	 * Missing user variables become an empty map; a blank Accept-Language header is trimmed to
	 * null and ignored; a header the converter rejects adds a warning response, and the request
	 * continues without a language setting.
	 */
	@NotNull
	private static Variables createVariables(GraphQlQueryRequest queryRequest, RequestConfig requestConfig, ValidationResult validationResult) {
		Map<String, Object> userVars = queryRequest.getVariables().orElse(Collections.emptyMap());
		Variables variables = new Variables(userVars);
		String acceptLanguage = StringUtils.trimToNull(requestConfig.getAcceptLanguage());
		if (acceptLanguage != null) {
			try {
				acceptLanguage = LangFilter.convertAcceptLanguageToInternalFormat(acceptLanguage);
				variables.setAcceptLanguage(acceptLanguage);
			}
			catch (IllegalArgumentException iae) {
				// report this to the user, but it's only a warning
				OperationResponse response = new OperationResponse();
				response.addWarningMessage("Ignored invalid value of the Accept-Language HTTP header: " + iae.getMessage());
				validationResult.addResponse(response);
			}
		}
		return variables;
	}

	/**
	 * Runs only when both mutations and mutation data generation are enabled; the generators get a
	 * context whose data map holds the caller's effective roles under the key "roles". Only
	 * enabled runs are timed.
	 */
	private void doDataGeneration(List<Operation> parsedQueries, String operationName, ValidationResult validationResult) {
		MutationConfigurations mutationConfigurations = graphqlOptions.getMutation();
		DataGeneratorConfigOptions generationConfig = mutationConfigurations.getGeneration();
		if (mutationConfigurations.isEnabled() && generationConfig.isEnabled()) {
			TimeSample dataGenerationTimer = queryMeter.startSample();

			SomlSchema somlSchema = schemaManager.getSomlSchema();
			DataGenerationContext generationCtx = new DataGenerationContext(somlSchema, generationConfig)
					.setData(new HashMap<>());
			generationCtx.getData().put("roles", getEffectiveUserRoles(somlSchema.getRbac()));

			dataGenerators.generate(parsedQueries, generationCtx, validationResult);

			queryMeter.trackDataGenrating(dataGenerationTimer, operationName);
		}
	}

	/**
	 * Every operation gets a response, valid or not; failing ones are logged and invalidated but
	 * stay in the list, so later steps still see them in the same position.
	 */
	private void doValidation(List<Operation> parsedQueries, String operationName, ValidationResult validationResult) {
		ValidatorConfigOptions validationConfig = graphqlOptions.getValidation();
		if (validationConfig.isEnabled()) {
			TimeSample validateTimer = queryMeter.startSample();
			List<OperationResponse> validationResponses = parsedQueries.stream()
					.map(operation -> {
						OperationResponse response = operationValidators.validate(operation, createValidationContext(operation));
						if (!response.isValid()) {
							LOGGER.warn("Operation '{}' would not be evaluated due to validation failures: {}",
									operation.getResponseName(),
									response.getErrorMessages());
							operation.invalidate();
						}
						return response;
					})
					.collect(Collectors.toList());
			validationResult.addResponses(validationResponses);

			queryMeter.trackQueryValidating(validateTimer, operationName);
		}
	}

	/**
	 * Builds a fresh context per operation with the effective roles, the raw security-context
	 * roles and the validation config; the endpoint is resolved as a non-health-check request.
	 */
	private ValidationContext createValidationContext(Operation operation) {
		ValidatorConfigOptions validationConfig = graphqlOptions.getValidation();
		Endpoint endpoint = getEndpoint(operation, false);
		SomlSchema somlSchema = schemaManager.getSomlSchema();
		ValidationContext validationCtx = new ValidationContext(somlSchema, getEffectiveUserRoles(somlSchema.getRbac()), RolesProviderUtil.getRoles(securityContext), validationConfig);
		// The statistics collector for the operation's endpoint is stored under the
		// StatisticsCollector simple class name, which validators can use to look it up.
		validationCtx.getData().put(StatisticsCollector.class.getSimpleName(),
				endpointProvider.getEndpointStatistics().getStatisticsCollector(endpoint));
		return validationCtx;
	}

	/**
	 * Keeps only each role's name in new Role objects, in the order RolesProviderUtil returns
	 * them.
	 */
	private Set<Role> getEffectiveUserRoles(Rbac rbac) {
		return RolesProviderUtil.getEffectiveUserRoles(securityContext, rbac.getRoles()).stream()
				.map(role -> new Role(role.getName()))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Produces one CompilationResult per operation in the same order; both execute methods pair
	 * operations and results by index.
	 */
	private List<CompilationResult> compileQueries(List<Operation> parsedQueries, String operationName) {
		TimeSample compileTimer = queryMeter.startSample();
		List<CompilationResult> sparqlQueries = parsedQueries.stream()
				.map(this::compileQuery)
				.collect(Collectors.toList());
		queryMeter.trackQueryCompiling(compileTimer, operationName);
		return sparqlQueries;
	}

	private CompilationResult compileQuery(Operation operation) {
		LOGGER.debug("Validated Operation:\n{}", operation);
		CompilationResult compilationResult = gqlToSparqlConverter.convert(operation);
		// Logs how many SPARQL steps the operation compiled to.
		LOGGER.debug("Query to {} SPARQL", compilationResult.getSteps().size());
		return compilationResult;
	}

	/**
	 * The assert only fires when JVM assertions are enabled; the loop relies on the two lists
	 * lining up by index.
	 */
	private Object executeQuery(
			List<Operation> parsedQueries,
			List<CompilationResult> sparqlQueries,
			RequestConfig requestConfig,
			String operationName,
			ValidationResult validationResult) {
		assert parsedQueries.size() == sparqlQueries.size();

		QueryExecutionRequest executionContext = new QueryExecutionRequest(schemaManager.getSomlSchema());
		if (!parsedQueries.isEmpty() && !sparqlQueries.isEmpty()) {
			for (int i = 0; i < parsedQueries.size(); i++) {
				Operation parsedQuery = parsedQueries.get(i);
				CompilationResult compilationResult = sparqlQueries.get(i);

				// Each operation is added with all of its compiled steps and the endpoint chosen
				// for it, which may differ for health-check requests.
				executionContext.addQuery(parsedQuery,
						toQuerySteps(compilationResult),
						getEndpoint(parsedQuery, requestConfig.isHealthCheckRequest()));
			}
		}
		// add any validation errors from above
		if (validationResult.hasErrors()) {
			executionContext.addErrors(validationResult.getErrors());
		}
		// add warnings from Operation.validate() and from possible ignored Accept-Language format
		if (validationResult.hasWarnings()) {
			executionContext.addWarnings(validationResult.getWarnings());
		}
		// Called after errors and warnings are attached, just before the request is handed to the
		// responder.
		configureLogging(requestConfig, executionContext);

		return executeRequest(operationName, executionContext, requestConfig.getAcceptType());
	}

	private Endpoint getEndpoint(Operation parsedQuery, boolean healthCheckRequest) {
		return endpointProvider.getEndpoint(parsedQuery, healthCheckRequest);
	}

	/**
	 * Builds a mutation request with the SOML and SHACL schemas, the caller's effective roles,
	 * validation options and builder options, then adds each operation with its update steps and
	 * query steps.
	 */
	private Object executeMutation(
			List<Operation> parsedOperations,
			List<CompilationResult> sparqlQueries,
			RequestConfig requestConfig,
			String operationName,
			ValidationResult validationResult) {
		assert parsedOperations.size() == sparqlQueries.size();

		SomlSchema somlSchema = schemaManager.getSomlSchema();
		ShaclSchema shaclSchema;
		if (schemaManager instanceof SomlSchemaManager) {
			shaclSchema = ((SomlSchemaManager)schemaManager).useUnrestricted().getShaclSchema(); // mutation does not need RBAC for the SHACL schema
		}
		else {
			// Other schema managers provide the SHACL schema as they are configured.
			shaclSchema = schemaManager.getShaclSchema();
		}
		MutationExecutionRequest executionContext = new MutationExecutionRequest(somlSchema, shaclSchema, getEffectiveUserRoles(somlSchema.getRbac()),
				graphqlOptions.getValidation(), operationBuilderOptions);
		// Passes the health-check flag on to the mutation request as well as using it for endpoint
		// selection.
		executionContext.setHealthRequest(requestConfig.isHealthCheckRequest());
		if (!parsedOperations.isEmpty() && !sparqlQueries.isEmpty()) {
			for (int i = 0; i < parsedOperations.size(); i++) {
				Operation operation = parsedOperations.get(i);
				// Throws for the first operation that is not a Mutation; any operations added
				// before it remain in the execution request.
				if (!(operation instanceof Mutation)) {
					throw new IllegalArgumentException("Should set only a mutation as operation");
				}
				CompilationResult compilationResult = sparqlQueries.get(i);

				// Update steps are the compiled steps flagged as updates, while the query steps
				// are built from the full step list.
				List<UpdateStep> updates = toUpdateSteps(compilationResult);
				List<QueryStep> querySteps = toQuerySteps(compilationResult);
				executionContext.addOperation((Mutation)operation, updates, querySteps,
						getEndpoint(operation, requestConfig.isHealthCheckRequest()));
			}
		}
		// add any validation errors from above
		if (validationResult.hasErrors()) {
			executionContext.addErrors(validationResult.getErrors());
		}
		// add warnings from Operation.validate() and from possible ignored Accept-Language format
		if (validationResult.hasWarnings()) {
			executionContext.addWarnings(validationResult.getWarnings());
		}
		configureLogging(requestConfig, executionContext);

		return executeRequest(operationName, executionContext, requestConfig.getAcceptType());
	}

	/**
	 * The final flag depends only on the last branch: with query logging enabled the request is
	 * never silent; otherwise it is silent only when the request disables logging and the SPARQL
	 * logger is not at debug level, e.g. logging disabled with debug off gives silent true.
	 */
	private void configureLogging(RequestConfig requestConfig, BaseExecutionRequest<?> executionContext) {
		// Health requests are also silenced, but they won't be logged anyway
		if (requestConfig.isHealthCheckRequest()) {
			executionContext.setSilent(true);
		}
		if (graphqlOptions.isEnableQueryLogging()) {
			executionContext.setSilent(false);
		}
		else {
			executionContext.setSilent(requestConfig.isLoggingDisabled() && !QUERY_LOGGER.isDebugEnabled());
		}
	}

	/**
	 * A new TimeTrackingResponder wraps the shared responder for each request, carrying the meter
	 * and the operation name used for timing.
	 */
	private Object executeRequest(String operationName, ExecutionRequest<?> executionContext, String mimeType) {
		return new TimeTrackingResponder(graphQlResponder, queryMeter, operationName).execute(executionContext, mimeType);
	}

	private List<UpdateStep> toUpdateSteps(CompilationResult compilationResult) {
		return compilationResult.getSteps().stream()
				.filter(SparqlExecutionStep::isUpdate)
				.map(this::toUpdateStep)
				.collect(Collectors.toList());
	}

	/**
	 * Uses the step's id and the query text returned by getQuery with a null argument.
	 */
	private UpdateStep toUpdateStep(SparqlExecutionStep executionStep) {
		return new UpdateStep(executionStep.getId(), executionStep.getQuery(null));
	}

	/**
	 * Delegates to QueryStep.from with every compiled step of the result.
	 */
	private List<QueryStep> toQuerySteps(CompilationResult compilationResult) {
		return QueryStep.from(compilationResult.getSteps());
	}

	/**
	 * Returns true for every request, so this handler can serve any GraphQL request offered to it.
	 */
	@Override
	public boolean accept(GraphQlQueryRequest queryRequest) {
		// can handle anything
		return true;
	}
}
