/*
 * Gates database operations requested through MCP tool calls behind user consent. Both entry
 * points funnel into checkConsent, which first rejects non-read operations on read-only local data
 * sources and then skips prompting when consent for the operation type already exists. Otherwise
 * it asks through an MCP elicitation form built from the client, data source, schema and query
 * text, persisting consent when the user ticks alwaysAllow. The IDE dialog is used only when
 * elicitation returns null, and any refusal ends in mcpFail with a caller-supplied message.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.ai.consent.ConsentContext
import com.intellij.database.ai.consent.getConsentAccessor
import com.intellij.database.ai.consent.hasExistingConsent
import com.intellij.database.ai.consent.persistConsent
import com.intellij.database.ai.consent.requestConsentViaDialog
import com.intellij.database.ai.queryProcessing.QueryContext
import com.intellij.database.ai.safety.DbOperationType
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.RawDataSource
import com.intellij.database.util.DbSqlUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.mcpserver.getClientInfo
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.clients.McpClientInfo
import com.intellij.mcpserver.elicitation.ElicitationMessagePart
import com.intellij.mcpserver.elicitation.ElicitationResult
import com.intellij.mcpserver.elicitation.buildElicitationForm
import com.intellij.mcpserver.elicitation.elicitationProvider
import com.intellij.openapi.diagnostic.Logger

import java.lang.invoke.MethodHandles

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.Serializable

private val log = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * Passes an empty query text, so the elicitation form shows no code block for schema reads.
 */
internal suspend fun readSchemaConsentOrFail(ds: RawDataSource, objectPath: ObjectPath? = null) {
  // With a null objectPath the message reads "database schemas"; otherwise the path text is
  // followed by " schema".
  val schemaPath = objectPath?.let { it.toString() + " schema" } ?: "database schemas"
  val errorMessage = "User does not allow to read $schemaPath in ${ds.name}"
  checkConsent(ds, objectPath, DbOperationType.READ_SCHEMA, "", errorMessage)
}

internal suspend fun checkQueryConsent(queryContext: QueryContext, operationType: DbOperationType) {
  checkConsent(queryContext.ds, queryContext.objectPath, operationType, queryContext.queryText, "User rejected query.")
}

/**
 * Order matters: the read-only check runs before the stored-consent check, so a stored consent
 * never lets a write through on a read-only source.
 */
private suspend fun checkConsent(
  dataSource: RawDataSource,
  objectPath: ObjectPath?,
  operationType: DbOperationType,
  queryText: String,
  errorMessage: String,
) {
  val consentContext = currentConsentContext(dataSource, objectPath)

  // Only READ_DATA and READ_SCHEMA pass on read-only sources; every other operation type is
  // refused without asking the user.
  if (consentContext.dataSource.isReadOnly && operationType != DbOperationType.READ_DATA && operationType != DbOperationType.READ_SCHEMA) {
    mcpFail("Schema or data modification queries are not allowed on read-only data sources.")
  }

  if (hasExistingConsent(operationType)) return

  val elicitationResult = requestConsentViaElicitation(consentContext, queryText, operationType)
  // A null result means elicitation was not attempted or unavailable; any non-null result other
  // than Accept counts as a refusal.
  if (elicitationResult != null) {
    if (elicitationResult is ElicitationResult.Accept) {
      // Consent is persisted only when the user accepted and ticked alwaysAllow; a plain accept
      // allows just this call.
      if (elicitationResult.alwaysAllow()) {
        operationType.persistConsent()
      }
    }
    else {
      mcpFail(errorMessage)
    }
    return
  }

  // No elicitation support on the client side: fall back to the IDE dialog
  val confirmed = requestConsentViaDialog(consentContext, operationType, queryText)
  // The dialog fallback never persists consent here.
  if (!confirmed) {
    mcpFail(errorMessage)
  }
}

/**
 * Returns null when the client name is unrecognised, when it resolves to CODEX, or when no
 * elicitation provider is present, which sends checkConsent to the IDE dialog.
 */
private suspend fun requestConsentViaElicitation(
  consentContext: ConsentContext,
  queryText: String,
  operationType: DbOperationType,
): ElicitationResult<DbOperationCliConsentInput>? {
  log.debug("Ask consent via MCP elicitation request for ${operationType.name} operation")
  val clientInfo = currentCoroutineContext().getClientInfo()

  val client = resolveClientName(clientInfo.name)
  if (client == null || client == McpClientInfo.Name.CODEX) return null

  val messages = ConsentCliMessages.from(consentContext, getConsentAccessor(operationType))
  val provider = elicitationProvider() ?: return null

  val form = buildElicitationForm {
    message {
      // Red marks operations that are neither READ_SCHEMA nor READ_DATA; green marks those two
      // read types.
      val color = if (operationType.isUnsafe())
        ElicitationMessagePart.TextColor.RED
      else
        ElicitationMessagePart.TextColor.GREEN
      styled(messages.title + "\n", color = color)
      styled(messages.dataSource + "\n", ElicitationMessagePart.FontStyle.UNDERLINE)
      styled(messages.schema + "\n", ElicitationMessagePart.FontStyle.UNDERLINE)
      if (queryText.isNotBlank()) {
        // A data source that is not a LocalDataSource passes null to the dialect lookup.
        val dialect = DbSqlUtilCore.getSqlDialect(consentContext.dataSource as? LocalDataSource)
        code(queryText, dialect)
        text("\n ${messages.queryDescription}\n")
      }
    }

    // The field key must match the property name in DbOperationCliConsentInput so the answer
    // deserializes into it.
    booleanField("alwaysAllow") {
      title = messages.alwaysAllowTitle
      description = messages.alwaysAllowDescription
      default = false
    }
  }

  return provider.requestElicitation(form, DbOperationCliConsentInput.serializer())
}

private fun DbOperationType.isUnsafe(): Boolean = (this != DbOperationType.READ_SCHEMA) && (this != DbOperationType.READ_DATA)

/**
 * Uses the matched enum base name for display, falling back to the raw client name when nothing
 * matches.
 */
private suspend fun currentConsentContext(dataSource: RawDataSource, objectPath: ObjectPath? = null): ConsentContext {
  val clientRawName = currentCoroutineContext().getClientInfo().name
  val clientName = resolveClientName(clientRawName)?.baseName ?: clientRawName
  return ConsentContext(currentCoroutineContext().getProject(), dataSource, clientName, objectPath)
}

/**
 * Returns null when no entry matches, which callers treat as an unrecognised client.
 */
private fun resolveClientName(clientRawName: String): McpClientInfo.Name? {
  // Keeps only lowercase letters and digits so that spelling variants of a client name match
  fun normalize(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

  return McpClientInfo.Name.entries.firstOrNull {
    val normalizedBaseName = normalize(it.baseName)
    // Matches either on equal normalized names or when the normalized raw name contains the base
    // name, e.g. "Foo-Bar v2" matches base name "foobar". The first entry in enum order wins.
    normalizedBaseName == normalize(clientRawName) || normalize(clientRawName).contains(normalizedBaseName)
  }
}

/**
 * Data sources other than LocalDataSource are always treated as writable.
 */
private val RawDataSource.isReadOnly: Boolean
  get() = (this as? LocalDataSource)?.isReadOnly ?: false

private fun ElicitationResult.Accept<DbOperationCliConsentInput>.alwaysAllow(): Boolean = value.alwaysAllow

/**
 * alwaysAllow defaults to false, so a response without the field counts as a one-time accept.
 */
@Serializable
internal class DbOperationCliConsentInput(val alwaysAllow: Boolean = false)
