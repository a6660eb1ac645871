/*
 * Builds the text for a command-line consent prompt by resolving the consent accessor's message
 * keys through the database AI tools bundle, filling them with details from the consent context.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.ai.DatabaseAiToolsBundle
import com.intellij.database.ai.consent.ConsentAccessor
import com.intellij.database.ai.consent.ConsentContext

/**
 * User-visible strings for the CLI consent prompt, resolved from the consent accessor's message keys.
 */
internal data class ConsentCliMessages(
  val title: String,
  val dataSource: String,
  val schema: String,
  val queryDescription: String,
  val alwaysAllowTitle: String,
  val alwaysAllowDescription: String,
) {
  companion object {
    /**
     * The client name fills the title, query description and remember-choice texts, but the
     * always-allow title takes no argument. When the context has no object path, the schema comes
     * out as an empty string rather than null.
     */
    fun from(consentContext: ConsentContext, consentAccessor: ConsentAccessor): ConsentCliMessages {
      val clientName = consentContext.clientName
      return ConsentCliMessages(
        title = DatabaseAiToolsBundle.message(consentAccessor.dialogTitleKey, clientName),
        dataSource = consentContext.dataSource.name,
        schema = consentContext.objectPath?.displayName.orEmpty(),
        queryDescription = DatabaseAiToolsBundle.message(consentAccessor.cliMessageKey(consentContext), clientName),
        alwaysAllowTitle = DatabaseAiToolsBundle.message(consentAccessor.cliAlwaysAllowTitleKey),
        alwaysAllowDescription = DatabaseAiToolsBundle.message(consentAccessor.rememberChoiceMessageKey, clientName)
      )
    }
  }
}
