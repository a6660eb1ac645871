// Stand-in for the MCP server plugin's description of the connected client.
package com.intellij.mcpserver.clients

class McpClientInfo(val name: String, val version: String) {
  enum class Name(val baseName: String) { CLAUDE_CODE("Claude Code"), CODEX("Codex"), CURSOR("Cursor") }
}
