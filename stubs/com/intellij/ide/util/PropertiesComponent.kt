// Stand-in for the IDE's application settings store, kept in memory.
package com.intellij.ide.util

object PropertiesComponent {
  private val values = HashMap<String, Boolean>()

  fun getInstance() = this
  fun getBoolean(name: String) = values[name] ?: false
  fun setValue(name: String, value: Boolean) = values.put(name, value)
}
