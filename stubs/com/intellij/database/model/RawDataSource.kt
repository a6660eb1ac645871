// Stand-in for the IDE's database core: any data source.
package com.intellij.database.model

interface RawDataSource {
  val uniqueId: String
  val name: String
}
