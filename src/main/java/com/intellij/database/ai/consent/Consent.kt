/*
 * Tracks and asks for user consent per operation type. An "always allow" choice is stored app-wide
 * as one boolean setting per type name, so hasExistingConsent sees it in every project.
 * ConsentAccessor derives message keys from the lowercased type name. requestConsentViaDialog
 * builds its text from ConsentCliMessages and returns true only when the dialog answers YES.
 */
package com.intellij.database.ai.consent

import com.intellij.database.ai.safety.DbOperationType
import com.intellij.database.mcp.toolsets.ConsentCliMessages
import com.intellij.database.model.RawDataSource
import com.intellij.database.util.ObjectPath
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

class ConsentContext(val project: Project, val dataSource: RawDataSource, val clientName: String, val objectPath: ObjectPath?)

class ConsentAccessor(private val prefix: String) {
  val dialogTitleKey = "$prefix.title"
  /**
   * Unlike the other keys, this one carries no prefix, so all operation types share it.
   */
  val cliAlwaysAllowTitleKey = "always.allow"
  val rememberChoiceMessageKey = "$prefix.remember"

  fun cliMessageKey(context: ConsentContext) = "$prefix.cli"
}

/**
 * READ_DATA gives the prefix read_data, so its dialog title key is read_data.title.
 */
fun getConsentAccessor(type: DbOperationType) = ConsentAccessor(type.name.lowercase())

private val DbOperationType.consentKey get() = "database.ai.consent.$name"

fun hasExistingConsent(type: DbOperationType) = PropertiesComponent.getInstance().getBoolean(type.consentKey)

fun DbOperationType.persistConsent() = PropertiesComponent.getInstance().setValue(consentKey, true)

fun requestConsentViaDialog(context: ConsentContext, type: DbOperationType, queryText: String): Boolean {
  val messages = ConsentCliMessages.from(context, getConsentAccessor(type))
  val message = "${messages.dataSource} ${messages.schema}\n$queryText\n${messages.queryDescription}"
  return Messages.showYesNoDialog(context.project, message, messages.title, null) == Messages.YES
}
