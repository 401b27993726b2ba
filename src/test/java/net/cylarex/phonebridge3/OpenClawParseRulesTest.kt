/*
 * Checks the OpenClawUiPrefs parsers that the chat and agents paths rely on, each fed hand-built
 * org.json input. parseAgents takes either an object that holds an agents array and a defaultId,
 * or a bare array, and it yields nothing for text that is not JSON. parseHistory and
 * extractVisibleText are checked for which roles and which message parts count as visible text.
 */
package net.cylarex.phonebridge3

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// What every Chat / Agents path rests on: reading agents, history and replies the same way.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OpenClawParseRulesTest {
    @Test
    fun agentsFromPayloadOrBareArrayDropIdlessAndMarkDefault() {
        // The second entry has no id, so it must be dropped. ops carries an identity, a model and
        // a workspace, and it is the defaultId.
        val payload = JSONObject("""{"defaultId":"ops","agents":[{"id":"main"},{"name":"no id"},{"id":"ops","identity":{"name":"Ops","emoji":"🛠"},"model":"m1","workspace":"/w"}]}""")
        val agents = OpenClawUiPrefs.parseAgents(payload)
        assertEquals(listOf("main", "ops"), agents.map { it.id })
        // Arguments are positional. main has no identity, so the second and third values fall back
        // to the id. Model and workspace are empty, and the last flag is false because main is not
        // the defaultId.
        assertEquals(OpenClawUiPrefs.Agent("main", "main", "main", "", "", false), agents[0])
        // For ops the third value joins the identity emoji and name with a space. The final flag
        // is true because its id matches defaultId.
        assertEquals(OpenClawUiPrefs.Agent("ops", "Ops", "🛠 Ops", "m1", "/w", true), agents[1])
        // A bare array is read as the agent list itself.
        assertEquals(listOf("a"), OpenClawUiPrefs.parseAgents(JSONArray("""[{"id":"a"}]""")).map { it.id })
        // Text that does not parse yields an empty list instead of an exception.
        assertEquals(emptyList<OpenClawUiPrefs.Agent>(), OpenClawUiPrefs.parseAgents("not json"))
    }

    @Test
    fun historyKeepsOnlyConversationTurnsWithVisibleText() {
        // Four messages: a plain user turn, an assistant turn whose thinking part must stay
        // hidden, a tool turn, and an assistant turn that holds only a tool call and no text.
        val payload = JSONObject().put("messages", JSONArray()
            .put(JSONObject().put("role", "user").put("content", "hi"))
            .put(JSONObject().put("role", "assistant").put("content", JSONArray()
                .put(JSONObject().put("type", "thinking").put("thinking", "hidden"))
                .put(JSONObject().put("type", "text").put("text", "hello"))))
            .put(JSONObject().put("role", "tool").put("content", "tool output"))
            .put(JSONObject().put("role", "assistant").put("content", JSONArray().put(JSONObject().put("type", "toolCall")))))
        // Only the first two survive. The tool role is dropped, and the toolCall-only turn has no
        // visible text. User turns map to You with true, and assistant turns map to OpenClaw with
        // false.
        assertEquals(
            listOf(OpenClawUiPrefs.ChatEntry("You", "hi", true), OpenClawUiPrefs.ChatEntry("OpenClaw", "hello", false)),
            OpenClawUiPrefs.parseHistory(payload),
        )
    }

    @Test
    fun visibleTextFromReplyFieldsOrTextParts() {
        // A top-level reply string comes back trimmed.
        assertEquals("pong", OpenClawUiPrefs.extractVisibleText(JSONObject().put("reply", " pong ")))
        // Parts typed text, and parts with no type, count and are joined with a newline. The image
        // part's text is skipped even though it has a text field.
        assertEquals("a\nb", OpenClawUiPrefs.extractVisibleText(JSONObject().put("message", JSONObject().put("content", JSONArray()
            .put(JSONObject().put("type", "text").put("text", "a"))
            .put(JSONObject().put("type", "image").put("text", "x"))
            .put(JSONObject().put("text", "b"))))))
        // An object with no recognised field gives an empty string.
        assertEquals("", OpenClawUiPrefs.extractVisibleText(JSONObject().put("ok", true)))
    }
}
