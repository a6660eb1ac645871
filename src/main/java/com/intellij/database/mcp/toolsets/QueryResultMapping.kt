/*
 * Turns a query outcome into the toolset's execution result: mapped text on success, the caller's
 * placeholder when mapping yields empty text, or a prefixed error.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.ai.queryProcessing.QueryResult
import com.intellij.database.ai.queryProcessing.QueryResultText
import com.intellij.database.ai.queryProcessing.QueryResultTextMapper

internal fun QueryResultTextMapper.mapToExecutionResult(
  result: QueryResult,
  emptyText: String,
  errorPrefix: String,
): DatabaseToolset.QueryExecutionResult {
  return when (result) {
    is QueryResult.Success -> {
      // Both text branches keep the result set id.
      when (val resultText = map(result)) {
        is QueryResultText.Success -> DatabaseToolset.QueryExecutionResult(
          resultSetId = result.resultSetId,
          data = resultText.text
        )

        is QueryResultText.EmptyText -> DatabaseToolset.QueryExecutionResult(
          resultSetId = result.resultSetId,
          data = emptyText
        )
      }
    }
    is QueryResult.Error -> {
      // An error without a result set id gets an empty string; prefix "Failed: " with message
      // "timeout" gives "Failed: timeout".
      DatabaseToolset.QueryExecutionResult(
        resultSetId = result.resultSetId ?: "",
        error = errorPrefix + result.message
      )
    }
  }
}
