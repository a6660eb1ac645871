// Stand-in for the MCP server plugin's elicitation API: a form to the client's user.
package com.intellij.mcpserver.elicitation

import com.intellij.mcpserver.McpCallInfo
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.KSerializer

/** Styled text, or code when it has a language. */
class ElicitationMessagePart(val text: String, val style: FontStyle? = null, val color: TextColor? = null, val language: String? = null) {
  enum class TextColor { RED, GREEN }
  enum class FontStyle { UNDERLINE }
}

/**
 * Only accept and decline answers exist in this stub, while an MCP elicitation answer may also be
 * a cancel.
 */
sealed interface ElicitationResult<out T> {
  class Accept<T>(val value: T) : ElicitationResult<T>
  object Decline : ElicitationResult<Nothing>
}

class BooleanField(val name: String, var title: String = "", var description: String = "", var default: Boolean = false)

class ElicitationForm {
  val parts = mutableListOf<ElicitationMessagePart>()
  val fields = mutableListOf<BooleanField>()

  fun message(block: ElicitationForm.() -> Unit) = block()
  fun styled(text: String, style: ElicitationMessagePart.FontStyle? = null, color: ElicitationMessagePart.TextColor? = null) =
    parts.add(ElicitationMessagePart(text, style, color))
  fun code(code: String, language: String?) = parts.add(ElicitationMessagePart(code, language = language))
  fun text(text: String) = styled(text)
  fun booleanField(name: String, block: BooleanField.() -> Unit) = fields.add(BooleanField(name).apply(block))
}

fun buildElicitationForm(block: ElicitationForm.() -> Unit) = ElicitationForm().apply(block)

interface ElicitationProvider {
  suspend fun <T> requestElicitation(form: ElicitationForm, serializer: KSerializer<T>): ElicitationResult<T>
}

suspend fun elicitationProvider(): ElicitationProvider? = currentCoroutineContext()[McpCallInfo]?.elicitationProvider
