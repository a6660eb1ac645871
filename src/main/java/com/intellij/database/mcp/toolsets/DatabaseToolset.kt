package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpDescription
import com.intellij.mcpserver.McpToolset
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ThreeState
import kotlinx.serialization.Serializable

// ============================================================================
// Tool Description Constants
// ============================================================================

private const val CONNECTION_NAME_DESCRIPTION = "Human-readable name of a database connection or data source."
private const val CONNECTION_ID_DESCRIPTION = "The unique ID of a database connection."
private const val SCHEMA_NAME_DESCRIPTION = "Name of the schema."
/**
 * The `|` margin markers and the leading and trailing newlines stay in the raw constant until a
 * consumer trims the margin.
 */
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
/**
 * The Untested diagnostic message quotes `needToCheckDs=false`, so a rename of this parameter must
 * update that text as well.
 */
private const val NEED_TO_CHECK_DS_DESCRIPTION = """
  |Whether to test the connection right after the data source is created/edited.
  |Set to `false` when configuring multiple connections in a batch — the per-connection probe is expensive,
  |and `test_database_connection` can be called explicitly for the connections that matter.
"""

/**
 * With the default of false, the toolset stays off unless the registry key enables it.
 */
internal fun isDatabaseMcpEnabled(): Boolean = Registry.`is`("mcp.database.toolset.enabled", false)

class DatabaseToolset : McpToolset {
  override fun isEnabled(): Boolean = isDatabaseMcpEnabled()

  @Serializable
  data class DatabaseConnectionDiagnosticInfo(val state: ThreeState, val connectionInfo: String, val summary: String)

  @Serializable
  data class QueryExecutionResult(val resultSetId: String, val data: String? = null, val error: String? = null)

  @Serializable
  data class DatabaseConnection(
    @property:McpDescription(CONNECTION_ID_DESCRIPTION) val id: String,
    @property:McpDescription(CONNECTION_NAME_DESCRIPTION) val name: String,
  )
}
