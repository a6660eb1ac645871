/*
 * Runs one SQL text over a new JDBC connection to the data source's URL and captures the outcome
 * as a QueryResult tagged with a random id. QueryResultTextMapper renders a success as a header
 * line of column labels, then one line per row, with cells joined by " | ".
 */
package com.intellij.database.ai.queryProcessing

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.util.ObjectPath
import java.sql.DriverManager
import java.sql.SQLException
import java.util.UUID

class QueryContext(val ds: LocalDataSource, val objectPath: ObjectPath?, val queryText: String)

sealed interface QueryResult {
  class Success(val resultSetId: String, val columns: List<String>, val rows: List<List<String?>>) : QueryResult
  class Error(val resultSetId: String?, val message: String) : QueryResult
}

sealed interface QueryResultText {
  class Success(val text: String) : QueryResultText
  object EmptyText : QueryResultText
}

object QueryResultTextMapper {
  fun map(result: QueryResult.Success): QueryResultText =
    if (result.rows.isEmpty()) QueryResultText.EmptyText
    else QueryResultText.Success((listOf(result.columns) + result.rows).joinToString("\n") { it.joinToString(" | ") })
}

/** Keeps at most [rowsLimit] rows. */
fun runQuery(context: QueryContext, rowsLimit: Int): QueryResult {
  val resultSetId = UUID.randomUUID().toString()
  return try {
    DriverManager.getConnection(context.ds.url).use { connection ->
      connection.createStatement().use { statement ->
        statement.maxRows = rowsLimit
        // A statement without a result set, such as DDL or an update, counts as success with no
        // columns and no rows. The mapper turns that, like a SELECT that returns zero rows, into
        // EmptyText.
        if (!statement.execute(context.queryText)) return QueryResult.Success(resultSetId, emptyList(), emptyList())
        val rs = statement.resultSet
        val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
        val rows = buildList { while (rs.next()) add(columns.indices.map { rs.getString(it + 1) }) }
        QueryResult.Success(resultSetId, columns, rows)
      }
    }
  }
  catch (e: SQLException) {
    QueryResult.Error(resultSetId, e.message.orEmpty())
  }
}
