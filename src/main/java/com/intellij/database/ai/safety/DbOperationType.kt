package com.intellij.database.ai.safety

enum class DbOperationType {
  READ_SCHEMA, READ_DATA, MODIFY_DATA, MODIFY_SCHEMA;

  companion object {
    /** By the query's first keyword; an unknown one counts as a schema change. */
    fun of(query: String): DbOperationType = when (query.trim().takeWhile { it.isLetter() }.uppercase()) {
      "SELECT", "SHOW" -> READ_DATA
      "INSERT", "UPDATE", "DELETE", "MERGE" -> MODIFY_DATA
      else -> MODIFY_SCHEMA
    }
  }
}
