/*
 * Exposes the project's database connections as MCP tools for listing, creating, editing and
 * testing connections, browsing schemas and tables, and running SQL. Each tool reads the project
 * from the calling coroutine's context. Every tool that touches a connection by ID first resolves
 * it to a local data source, which rejects unknown and non-local ones. The read and query tools
 * call a consent check before opening a connection or running anything. Configuration and test
 * results are funnelled through the shared mapper into `DatabaseConnectionDiagnosticInfo`.
 * Metadata listings use a private helper that opens a plain JDBC connection from the data source
 * URL.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.ai.dataSources.configureDataSource
import com.intellij.database.ai.queryProcessing.QueryContext
import com.intellij.database.ai.queryProcessing.QueryResultTextMapper
import com.intellij.database.ai.queryProcessing.runQuery
import com.intellij.database.ai.safety.DbOperationType
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.dataSource.ui.DataSourceTestConnectionManager
import com.intellij.database.util.ObjectPath
import com.intellij.mcpserver.McpDescription
import com.intellij.mcpserver.McpTool
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ThreeState
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.Serializable

// ============================================================================
// Tool Description Constants
// ============================================================================

private const val CONNECTION_NAME_DESCRIPTION = "Human-readable name of a database connection or data source."
private const val CONNECTION_ID_DESCRIPTION = "The unique ID of a database connection."
private const val SCHEMA_NAME_DESCRIPTION = "Name of the schema."
private const val DATABASE_NAME_DESCRIPTION = """
  |Name of the database the schema belongs to. Might be empty if DBMS has no databases, but only schemas.
  |Together with `schemaName` property forms qualified schema name that uniquely identifies the schema within the connection.
"""
private const val QUERY_SESSION_ID_DESCRIPTION = "The unique ID of a query session."

private const val FORBID_FOR_DDL_DS = "Do not use this tool for DDL data sources as they have no underlying DBMS connection."


// ============================================================================
// Limit Constants
// ============================================================================
private const val DEFAULT_QUERY_ROWS_LIMIT = 10

private const val DATABASE_CONNECTION_NAME_DESCRIPTION = "Unique name of the database connection."
private const val DBMS_NAME_DESCRIPTION = "Name of the database management system (DBMS)"
private const val DATABASE_URL_DESCRIPTION = "Fully-formed JDBC URL of the database connection (e.g. `jdbc:postgresql://<host>:<port>/<database>`)"
private const val NEED_TO_CHECK_DS_DESCRIPTION = """
  |Whether to test the connection right after the data source is created/edited.
  |Set to `false` when configuring multiple connections in a batch — the per-connection probe is expensive,
  |and `test_database_connection` can be called explicitly for the connections that matter.
"""

/**
 * This registry flag defaults to false, so the toolset stays hidden unless the flag is switched
 * on.
 */
internal fun isDatabaseMcpEnabled(): Boolean = Registry.`is`("mcp.database.toolset.enabled", false)

class DatabaseToolset : McpToolset {
  override fun isEnabled(): Boolean = isDatabaseMcpEnabled()

  // `state` is a three-state value, so `UNSURE` can express "not tested" alongside success and
  // failure.
  @Serializable
  data class DatabaseConnectionDiagnosticInfo(val state: ThreeState, val connectionInfo: String, val summary: String)

  @Serializable
  data class QueryExecutionResult(val resultSetId: String, val data: String? = null, val error: String? = null)

  @Serializable
  data class DatabaseConnection(
    @property:McpDescription(CONNECTION_ID_DESCRIPTION) val id: String,
    @property:McpDescription(CONNECTION_NAME_DESCRIPTION) val name: String,
  )

  // Covers every data source known to the project's `LocalDataSourceManager`, returning only its
  // unique ID and name.
  @McpTool("list_database_connections")
  @McpDescription("Lists the project's database connections.")
  suspend fun listDatabaseConnections(): List<DatabaseConnection> =
    LocalDataSourceManager.getInstance(currentCoroutineContext().project).dataSources.map { DatabaseConnection(it.uniqueId, it.name) }

  // Creating passes a null connection ID to `configureDataSource`, whereas editing passes the
  // existing ID. Any error result becomes a tool failure.
  @McpTool("create_database_connection")
  @McpDescription("Creates a database connection.")
  suspend fun createDatabaseConnection(
    @McpDescription(DATABASE_CONNECTION_NAME_DESCRIPTION) connectionName: String,
    @McpDescription(DBMS_NAME_DESCRIPTION) dbms: String,
    @McpDescription(DATABASE_URL_DESCRIPTION) url: String,
    @McpDescription(NEED_TO_CHECK_DS_DESCRIPTION) needToCheckDs: Boolean = true,
  ): DatabaseConnectionDiagnosticInfo =
    configureDataSource(currentCoroutineContext().project, null, connectionName, dbms, url, needToCheckDs).toDiagnosticInfoOrFail()

  @McpTool("edit_database_connection")
  @McpDescription("Changes a database connection. $FORBID_FOR_DDL_DS")
  suspend fun editDatabaseConnection(
    @McpDescription(CONNECTION_ID_DESCRIPTION) connectionId: String,
    @McpDescription(DATABASE_CONNECTION_NAME_DESCRIPTION) connectionName: String,
    @McpDescription(DBMS_NAME_DESCRIPTION) dbms: String,
    @McpDescription(DATABASE_URL_DESCRIPTION) url: String,
    @McpDescription(NEED_TO_CHECK_DS_DESCRIPTION) needToCheckDs: Boolean = true,
  ): DatabaseConnectionDiagnosticInfo =
    configureDataSource(currentCoroutineContext().project, connectionId, connectionName, dbms, url, needToCheckDs).toDiagnosticInfoOrFail()

  // The lookup fails before any test runs when the ID is unknown or the data source is not local.
  // The ID is echoed into the connection info.
  @McpTool("test_database_connection")
  @McpDescription("Tests a database connection. $FORBID_FOR_DDL_DS")
  suspend fun testDatabaseConnection(@McpDescription(CONNECTION_ID_DESCRIPTION) connectionId: String): DatabaseConnectionDiagnosticInfo =
    DataSourceTestConnectionManager.test(findLocalDataSourceOrFail(connectionId)).toDatabaseConnectionDiagnosticInfo(connectionId)

  @McpTool("list_database_schemas")
  @McpDescription("Lists the schemas of a connection as `database.schema`. $FORBID_FOR_DDL_DS")
  suspend fun listDatabaseSchemas(@McpDescription(CONNECTION_ID_DESCRIPTION) connectionId: String): List<String> {
    val ds = findLocalDataSourceOrFail(connectionId)
    // The consent check runs before the JDBC connection is opened, so no database access happens
    // ahead of it.
    readSchemaConsentOrFail(ds)
    // `getSchemas` may report a null catalog for a DBMS without databases. `orEmpty` turns that
    // into an empty database part of the path.
    return ds.readMetaData({ it.schemas }) { ObjectPath(it.getString("TABLE_SCHEM"), ObjectPath(it.getString("TABLE_CATALOG").orEmpty())).toString() }
  }

  @McpTool("list_schema_objects")
  @McpDescription("Lists the tables and views of a schema with their type. $FORBID_FOR_DDL_DS")
  suspend fun listSchemaObjects(
    @McpDescription(CONNECTION_ID_DESCRIPTION) connectionId: String,
    @McpDescription(DATABASE_NAME_DESCRIPTION) databaseName: String,
    @McpDescription(SCHEMA_NAME_DESCRIPTION) schemaName: String,
  ): List<String> {
    val ds = findLocalDataSourceOrFail(connectionId)
    // The consent check is scoped to the requested schema path, not to the whole data source.
    readSchemaConsentOrFail(ds, ObjectPath(schemaName, ObjectPath(databaseName)))
    // An empty database name becomes a null catalog, which in JDBC means the catalog is not used
    // to narrow the search. The "%" pattern matches every table name, and null types include every
    // table type. For example, database "" and schema "public" give `getTables(null, "public",
    // "%", null)`.
    return ds.readMetaData({ it.getTables(databaseName.ifEmpty { null }, schemaName, "%", null) }) {
      it.getString("TABLE_NAME") + " (" + it.getString("TABLE_TYPE") + ")"
    }
  }

  @McpTool("execute_sql_query")
  @McpDescription("Runs the SQL `query` and returns at most `rowsLimit` rows. $FORBID_FOR_DDL_DS")
  suspend fun executeSqlQuery(
    @McpDescription(CONNECTION_ID_DESCRIPTION) connectionId: String,
    query: String,
    rowsLimit: Int = DEFAULT_QUERY_ROWS_LIMIT,
  ): QueryExecutionResult {
    // No schema path is given, so the query runs without a preset object path.
    val queryContext = QueryContext(findLocalDataSourceOrFail(connectionId), null, query)
    // The operation type is derived from the query text and passed to the consent check, which is
    // called before `runQuery`.
    checkQueryConsent(queryContext, DbOperationType.of(query))
    // "No rows." and "Query failed: " are handed to the mapper as the texts for an empty result
    // and for an error. At most `rowsLimit` rows, 10 by default, are requested.
    return QueryResultTextMapper.mapToExecutionResult(runQuery(queryContext, rowsLimit), "No rows.", "Query failed: ")
  }

  // Opens a new connection from the URL alone, then reads the result set to its end in order, one
  // string per row. The result set is closed before the connection, which `use` closes even when
  // reading throws.
  private fun LocalDataSource.readMetaData(query: (DatabaseMetaData) -> ResultSet, row: (ResultSet) -> String): List<String> =
    DriverManager.getConnection(url).use { query(it.metaData).use { rs -> buildList { while (rs.next()) add(row(rs)) } } }
}
