/*
 * Turns data source configuration and test results into the diagnostic record returned by the
 * database MCP tools, and looks up connections by ID for those tools. A configuration result
 * either becomes a diagnostic record or ends the tool call through `mcpFail`. The lookup helpers
 * take the project from the calling coroutine's context, so they only work inside an MCP tool
 * call.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.ai.findDataSource
import com.intellij.database.ai.dataSources.DataSourceConfigurationResult
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.ui.DataSourceTestConnectionManager
import com.intellij.database.model.RawDataSource
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.project
import com.intellij.util.ThreeState
import kotlinx.coroutines.currentCoroutineContext

/**
 * `mcpFail` must return `Nothing` for the error branches to type-check, so every error case ends
 * the call with a message instead of producing a record. Only the two success cases yield a value.
 */
internal fun DataSourceConfigurationResult.toDiagnosticInfoOrFail(): DatabaseToolset.DatabaseConnectionDiagnosticInfo {
  return when (this) {
    is DataSourceConfigurationResult.Error.DataSourceNotFound ->
      mcpFail("Couldn't find connection with specified id")

    is DataSourceConfigurationResult.Error.NotALocalDataSource ->
      mcpFail("Running queries/retrieving data is not supported for DDL data sources: $connectionId")

    is DataSourceConfigurationResult.Error.DatasourceNameAlreadyExists ->
      mcpFail("Datasource with name '$name' already exists")

    is DataSourceConfigurationResult.Error.InvalidUrl ->
      mcpFail("Invalid JDBC URL format for DBMS: $dbms")

    is DataSourceConfigurationResult.Error.UnknownDbms ->
      mcpFail("DBMS name is not valid, use one from the list: [${availableDrivers.joinToString()}]")

    is DataSourceConfigurationResult.Success.Tested -> testResult.toDatabaseConnectionDiagnosticInfo(connectionId)
    is DataSourceConfigurationResult.Success.Untested -> {
      // The state is `UNSURE` because no test ran, so neither success nor failure can be reported.
      DatabaseToolset.DatabaseConnectionDiagnosticInfo(
        ThreeState.UNSURE,
        "ConnectionId: $connectionId",
        "Connection test was skipped (needToCheckDs=false). Run `test_database_connection` if you want to verify this connection."
      )
    }
  }
}

/**
 * When an ID is given, it is prepended on its own CRLF-terminated line. For example, ID "42" gives
 * "ConnectionId: 42\r\n" followed by the data source info. Without an ID, the info is used as is.
 * State and summary are copied straight from the test result.
 */
internal fun DataSourceTestConnectionManager.ProcessedTestConnectionResult.toDatabaseConnectionDiagnosticInfo(datasourceId: String? = null): DatabaseToolset.DatabaseConnectionDiagnosticInfo {
  val connectionInfo = if (datasourceId != null)
    "ConnectionId: $datasourceId\r\n$dataSourceInfo" else dataSourceInfo
  return DatabaseToolset.DatabaseConnectionDiagnosticInfo(this.state, connectionInfo, this.summary)
}

/**
 * A data source that exists but is not a `LocalDataSource` fails the cast and gets the same
 * message as the `NotALocalDataSource` configuration error.
 */
internal suspend fun findLocalDataSourceOrFail(connectionId: String): LocalDataSource = findDataSourceOrFail(connectionId) as? LocalDataSource
                                                                                       ?: mcpFail("Running queries/retrieving data is not supported for DDL data sources: $connectionId")

/**
 * A null result from the lookup becomes a failure, so callers always receive a non-null data
 * source.
 */
internal suspend fun findDataSourceOrFail(id: String): RawDataSource = findDataSource(currentCoroutineContext().project, id)
                                                                       ?: mcpFail("Couldn't find connection with specified id")
