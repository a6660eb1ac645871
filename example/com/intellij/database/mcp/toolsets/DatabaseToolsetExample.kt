// The host's part: starts the toolset and runs one tool call a line from standard input.
package com.intellij.database.mcp.toolsets

import com.intellij.mcpserver.McpCallInfo
import com.intellij.mcpserver.McpTool
import com.intellij.mcpserver.clients.McpClientInfo
import com.intellij.mcpserver.elicitation.ElicitationForm
import com.intellij.mcpserver.elicitation.ElicitationProvider
import com.intellij.mcpserver.elicitation.ElicitationResult
import com.intellij.openapi.project.Project
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.valueParameters
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Answers forms on the console: it prints the message parts joined, declines on anything but an
 * exact "y", then asks about each boolean field.
 */
private object ConsoleElicitationProvider : ElicitationProvider {
  override suspend fun <T> requestElicitation(form: ElicitationForm, serializer: KSerializer<T>): ElicitationResult<T> {
    println(form.parts.joinToString("") { it.text } + "\nAccept? [y/n]")
    if (readLine() != "y") return ElicitationResult.Decline
    // Builds a JSON object that maps each field name to whether its reply was exactly "y", with
    // end of input counting as no. For example, alwaysAllow answered y gives {"alwaysAllow":true},
    // which the caller's serializer decodes.
    val answers = form.fields.joinToString(",", "{", "}") { println("${it.title}: ${it.description} [y/n]"); "\"${it.name}\":${readLine() == "y"}" }
    return ElicitationResult.Accept(Json.decodeFromString(serializer, answers))
  }
}

fun main() {
  val toolset = DatabaseToolset()
  if (!toolset.isEnabled()) return println("Off: set -Dmcp.database.toolset.enabled=true")
  val tools = DatabaseToolset::class.members.associateBy { it.findAnnotation<McpTool>()?.name }
  val client = McpClientInfo(System.getProperty("mcp.client", "Claude Code"), "")
  val callInfo = McpCallInfo(Project("example"), client, ConsoleElicitationProvider)
  while (true) {
    // Each line holds a tool name and then its arguments in parameter order, split on tabs. zip
    // drops extra words, and parameters left without a word are omitted, so the tool's defaults
    // apply where it declares them. An unknown name makes getValue throw, and that is printed as
    // an error.
    val words = (readLine() ?: break).split('\t')
    try {
      val tool = tools.getValue(words[0])
      val args = tool.valueParameters.zip(words.drop(1)).associate { (parameter, word) ->
        parameter to when (parameter.type.classifier) { Boolean::class -> word.toBoolean(); Int::class -> word.toInt(); else -> word }
      }
      // The McpCallInfo is the coroutine context, which is where the tool reads its project,
      // client and elicitation provider; the receiver is the one toolset.
      val result = runBlocking(callInfo) { tool.callSuspendBy(args + (tool.instanceParameter!! to toolset)) }
      println(Json.encodeToString(serializer(tool.returnType), result))
    }
    catch (e: Exception) {
      println("Error: " + (e.cause ?: e).message) // reflection wraps a tool's failure
    }
  }
}
