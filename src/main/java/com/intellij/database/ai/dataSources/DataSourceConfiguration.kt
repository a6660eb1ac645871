/*
 * Validates and applies a create or an edit of a local data source, returning a sealed result
 * instead of throwing. The checks run in a fixed order and the first failure wins: the id must
 * resolve to a LocalDataSource, the name must not belong to another source, the DBMS must be a
 * known driver, and the URL must start with that driver's prefix. Only then is the source changed
 * or added, and tested if asked.
 */
package com.intellij.database.ai.dataSources

import com.intellij.database.ai.dataSources.DataSourceConfigurationResult.Error
import com.intellij.database.ai.dataSources.DataSourceConfigurationResult.Success
import com.intellij.database.ai.findDataSource
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.dataSource.ui.DataSourceTestConnectionManager
import com.intellij.openapi.project.Project

sealed interface DataSourceConfigurationResult {
  sealed interface Error : DataSourceConfigurationResult {
    object DataSourceNotFound : Error
    class NotALocalDataSource(val connectionId: String) : Error
    class DatasourceNameAlreadyExists(val name: String) : Error
    class InvalidUrl(val dbms: String) : Error
    class UnknownDbms(val availableDrivers: Collection<String>) : Error
  }

  sealed interface Success : DataSourceConfigurationResult {
    class Tested(val connectionId: String, val testResult: DataSourceTestConnectionManager.ProcessedTestConnectionResult) : Success
    class Untested(val connectionId: String) : Success
  }
}

/** Creates a data source when [connectionId] is null, else edits that one. */
fun configureDataSource(project: Project, connectionId: String?, name: String, dbms: String, url: String, test: Boolean): DataSourceConfigurationResult {
  val dataSources = LocalDataSourceManager.getInstance(project).dataSources
  // When the id is not found, this return leaves the whole function, not just the let block.
  val existing = connectionId?.let { findDataSource(project, it) ?: return Error.DataSourceNotFound }
  if (connectionId != null && existing !is LocalDataSource) return Error.NotALocalDataSource(connectionId)
  // The identity check lets an edit keep its own name; on create, existing is null, so any source
  // with that name fails.
  if (dataSources.any { it.name == name && it !== existing }) return Error.DatasourceNameAlreadyExists(name)
  val prefix = LocalDataSourceManager.drivers[dbms] ?: return Error.UnknownDbms(LocalDataSourceManager.drivers.keys)
  // For example, dbms H2 with a jdbc:postgresql: URL gives InvalidUrl("H2").
  if (!url.startsWith(prefix)) return Error.InvalidUrl(dbms)
  val ds = (existing as LocalDataSource?)?.apply { this.name = name; this.dbms = dbms; this.url = url }
           ?: LocalDataSource(name, dbms, url).also { dataSources += it }
  return if (test) Success.Tested(ds.uniqueId, DataSourceTestConnectionManager.test(ds)) else Success.Untested(ds.uniqueId)
}
