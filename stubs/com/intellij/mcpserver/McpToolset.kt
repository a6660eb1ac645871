// Stand-in for the IDE's MCP server plugin: toolset, annotations, failures, call context.
package com.intellij.mcpserver

import com.intellij.mcpserver.clients.McpClientInfo
import com.intellij.mcpserver.elicitation.ElicitationProvider
import com.intellij.openapi.project.Project
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

interface McpToolset {
  fun isEnabled(): Boolean = true
}

annotation class McpTool(val name: String)
annotation class McpDescription(val description: String)

class McpExpectedError(message: String) : Exception(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)

class McpCallInfo(val project: Project, val clientInfo: McpClientInfo, val elicitationProvider: ElicitationProvider?) :
  AbstractCoroutineContextElement(McpCallInfo) {
  companion object Key : CoroutineContext.Key<McpCallInfo>
}

val CoroutineContext.project: Project
  @JvmName("projectOf") get() = getProject()

fun CoroutineContext.getProject(): Project = get(McpCallInfo)!!.project
fun CoroutineContext.getClientInfo(): McpClientInfo = get(McpCallInfo)!!.clientInfo
