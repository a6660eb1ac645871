// Stand-in for the IDE's database core: object paths and the SQL dialect.
package com.intellij.database.util

import com.intellij.database.dataSource.LocalDataSource

class ObjectPath(val name: String, val parent: ObjectPath? = null) {
  val displayName get() = name

  override fun toString(): String = listOfNotNull(parent?.toString(), name).filter { it.isNotEmpty() }.joinToString(".")
}

object DbSqlUtilCore {
  fun getSqlDialect(ds: LocalDataSource?): String? = ds?.dbms
}
