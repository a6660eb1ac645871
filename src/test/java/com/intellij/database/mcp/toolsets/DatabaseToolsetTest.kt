/*
 * Drives DatabaseToolset end to end against an in-memory H2 database, with the test class itself
 * acting as the elicitation provider. Each call runs in a coroutine that carries a McpCallInfo
 * with the test project, a client name and this provider. The answer field scripts the form reply:
 * "no" declines, and anything else is decoded as JSON into the accepted value. The asked counter
 * records how many forms were shown. Failures that tools expect surface as McpExpectedError, and
 * the tests check its message.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.dataSource.*
import com.intellij.mcpserver.*
import com.intellij.mcpserver.clients.McpClientInfo
import com.intellij.mcpserver.elicitation.*
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState
import kotlin.test.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

// Consent is stored app-wide: only one test ticks "always allow", for CREATE (MODIFY_SCHEMA).
class DatabaseToolsetTest : ElicitationProvider {
  /**
   * LocalDataSourceManager keys its instances on the Project object, and Project has no equals, so
   * each test instance gets its own data source list.
   */
  private val project = Project("test")
  /**
   * The instance hash gives each test instance its own database name. DB_CLOSE_DELAY=-1 keeps the
   * in-memory database alive across the separate connection that each query opens.
   */
  private val url = "jdbc:h2:mem:${hashCode()};DB_CLOSE_DELAY=-1"
  private var asked = 0
  private var answer = "{}"

  override suspend fun <T> requestElicitation(form: ElicitationForm, serializer: KSerializer<T>): ElicitationResult<T> {
    asked++
    return if (answer == "no") ElicitationResult.Decline else ElicitationResult.Accept(Json.decodeFromString(serializer, answer))
  }

  private fun <T> call(client: String = "Claude Code", tool: suspend DatabaseToolset.() -> T) =
    runBlocking(McpCallInfo(project, McpClientInfo(client, ""), this)) { DatabaseToolset().tool() }

  private fun fails(client: String = "Claude Code", tool: suspend DatabaseToolset.() -> Any) =
    assertFailsWith<McpExpectedError> { call(client, tool) }.message!!

  /**
   * The text after the first 14 characters of connectionInfo is used as the connection id in the
   * other calls.
   */
  private fun create(name: String = "db") = call { createDatabaseConnection(name, "H2", url, false) }.connectionInfo.substring(14)

  private fun query(id: String, sql: String, rowsLimit: Int = 9) = call { executeSqlQuery(id, sql, rowsLimit) }

  @Test
  fun `the toolset is on only with the registry key`() {
    assertFalse(DatabaseToolset().isEnabled())
    System.setProperty("mcp.database.toolset.enabled", "true")
    assertTrue(DatabaseToolset().isEnabled())
    // Clearing the property lets later tests see the default again.
    System.clearProperty("mcp.database.toolset.enabled")
  }

  @Test
  fun `connections are created, listed and edited`() {
    create()
    call { editDatabaseConnection(create("x"), "renamed", "H2", url, false) }
    assertEquals(listOf("db", "renamed"), call { listDatabaseConnections() }.map { it.name })
  }

  @Test
  fun `a connection test gives the driver or its error`() {
    assertContains(call { testDatabaseConnection(create()) }.connectionInfo, "H2 JDBC Driver")
    val failed = call { createDatabaseConnection("pg", "PostgreSQL", "jdbc:postgresql://localhost:1/") }
    // Port 1 on localhost is expected to refuse the connection, which gives state NO and a summary
    // that mentions "refused".
    assertEquals(ThreeState.NO to true, failed.state to failed.summary.contains("refused"))
  }

  @Test
  fun `a taken name, an unknown DBMS, a URL of another DBMS and an unknown id fail`() {
    create()
    assertEquals("Datasource with name 'db' already exists", fails { createDatabaseConnection("db", "H2", url) })
    assertContains(fails { createDatabaseConnection("x", "MySQL", url) }, "[PostgreSQL, H2]")
    assertEquals("Invalid JDBC URL format for DBMS: PostgreSQL", fails { createDatabaseConnection("x", "PostgreSQL", url) })
    assertEquals("Couldn't find connection with specified id", fails { testDatabaseConnection("id") })
  }

  @Test
  fun `schemas and their tables are listed after consent`() {
    val id = create()
    query(id, "CREATE TABLE t(id INT)")
    // H2 names the database after the part of the URL after "mem:", so the schema reads, for
    // example, 12345.PUBLIC when the hash is 12345.
    assertContains(call("claude-code v2") { listDatabaseSchemas(id) }, "${hashCode()}.PUBLIC") // a known client's variant gets the form
    assertEquals(listOf("T (BASE TABLE)"), call { listSchemaObjects(id, "", "PUBLIC") })
  }

  @Test
  fun `queries give rows up to the limit, or the error`() {
    val id = create()
    query(id, "CREATE TABLE t(id INT)")
    query(id, "INSERT INTO t VALUES (1), (2), (3)")
    assertEquals("ID\n1\n2", query(id, "SELECT * FROM t", 2).data)
    assertContains(query(id, "SELECT * FROM u").error!!, "Query failed: Table \"U\" not found")
  }

  @Test
  fun `a decline fails, always allow is kept, Codex gets the dialog, read-only refuses writes unasked`() {
    val id = create()
    answer = "no"
    assertEquals("User rejected query.", fails { executeSqlQuery(id, "DELETE FROM t") })
    answer = """{"alwaysAllow":true}"""
    // This reply ticks "always allow" for MODIFY_SCHEMA, so the next CREATE runs even though the
    // answer is "no".
    query(id, "CREATE TABLE a(id INT)")
    answer = "no"
    query(id, "CREATE TABLE b(id INT)")
    // Codex gets the console dialog instead of a form, and this input answers it with no.
    System.setIn("n\n".byteInputStream())
    assertEquals("User does not allow to read database schemas in db", fails("Codex") { listDatabaseSchemas(id) })
    (LocalDataSourceManager.getInstance(project).dataSources[0] as LocalDataSource).isReadOnly = true
    assertContains(fails { executeSqlQuery(id, "DROP TABLE a") }, "not allowed on read-only data sources")
    // Only the DELETE and the first CREATE showed a form. The second CREATE used the stored
    // consent, Codex got the dialog, and the read-only refusal asked nothing.
    assertEquals(2, asked)
  }
}
