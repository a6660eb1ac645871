// Stand-in for the IDE's connection test: opens the data source's JDBC URL.
package com.intellij.database.dataSource.ui

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.util.ThreeState
import java.sql.DriverManager
import java.sql.SQLException

object DataSourceTestConnectionManager {
  class ProcessedTestConnectionResult(val state: ThreeState, val dataSourceInfo: String, val summary: String)

  fun test(ds: LocalDataSource): ProcessedTestConnectionResult = try {
    DriverManager.getConnection(ds.url).use {
      with(it.metaData) { ProcessedTestConnectionResult(ThreeState.YES, "$databaseProductName, $driverName $driverVersion", "Succeeded") }
    }
  }
  catch (e: SQLException) {
    ProcessedTestConnectionResult(ThreeState.NO, ds.dbms, e.message.orEmpty())
  }
}
