/*
 * Formats messages from the DatabaseAiToolsBundle resource bundle by filling MessageFormat
 * placeholders, and finds a project's data source by its unique id, giving null when none matches.
 */
package com.intellij.database.ai

import com.intellij.database.dataSource.LocalDataSourceManager
import com.intellij.database.model.RawDataSource
import com.intellij.openapi.project.Project
import java.text.MessageFormat
import java.util.ResourceBundle

object DatabaseAiToolsBundle {
  private val bundle = ResourceBundle.getBundle("messages.DatabaseAiToolsBundle")

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}

fun findDataSource(project: Project, id: String): RawDataSource? =
  LocalDataSourceManager.getInstance(project).dataSources.find { it.uniqueId == id }
