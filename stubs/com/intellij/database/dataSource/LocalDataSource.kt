// Stand-in for the IDE's database core: data sources per project and the known drivers.
package com.intellij.database.dataSource

import com.intellij.database.model.RawDataSource
import com.intellij.openapi.project.Project
import java.util.UUID

class LocalDataSource(override var name: String, var dbms: String, var url: String) : RawDataSource {
  override val uniqueId = UUID.randomUUID().toString()
  var isReadOnly = false
}

class LocalDataSourceManager {
  val dataSources = mutableListOf<RawDataSource>()

  companion object {
    /** DBMS name to the prefix of its JDBC URLs. */
    val drivers = mapOf("PostgreSQL" to "jdbc:postgresql:", "H2" to "jdbc:h2:")
    private val managers = HashMap<Project, LocalDataSourceManager>()

    fun getInstance(project: Project) = managers.getOrPut(project) { LocalDataSourceManager() }
  }
}
