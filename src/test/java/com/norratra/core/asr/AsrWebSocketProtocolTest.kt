/*
 * Pins the exact JSON the protocol builds for run-task and finish-task frames, and how it maps
 * server frames to events. The decoder reads the event name from either "event" or "action" in the
 * header and accepts two spellings of the sentence fields. It turns anything it does not recognize
 * into Unknown rather than failing.
 */
package com.norratra.core.asr

import org.junit.Assert.assertEquals
import org.junit.Test

class AsrWebSocketProtocolTest {
    private val p = AsrWebSocketProtocol()

    @Test fun encodesRunAndFinishTask() {
        assertEquals(
            """{"header":{"action":"run-task","task_id":"t1","streaming":"duplex"},"payload":{"task_group":"audio",""" +
                """"task":"asr","function":"recognition","model":"m","parameters":{"format":"pcm","sample_rate":16000,""" +
                """"language_hints":["zh"]},"input":{}}}""",
            p.encodeRunTask("t1", "m", "pcm", 16_000, listOf("zh")),
        )
        assertEquals(
            """{"header":{"action":"finish-task","task_id":"t1","streaming":"duplex"},"payload":{"input":{}}}""",
            p.encodeFinishTask("t1"),
        )
        // A null task id leaves the task_id key out entirely instead of writing null.
        assertEquals("""{"header":{"action":"finish-task","streaming":"duplex"},"payload":{"input":{}}}""", p.encodeFinishTask(null))
    }

    @Test fun decodesEachServerEvent() {
        fun ev(header: String, payload: String = "{}") = p.decodeServerEvent("""{"header":$header,"payload":$payload}""")
        assertEquals(AsrServerEvent.TaskStarted, ev("""{"task_id":"t","event":"task-started"}"""))
        assertEquals(
            AsrServerEvent.ResultGenerated("hi", true, 100, 900),
            ev("""{"event":"result-generated"}""", """{"output":{"sentence":{"text":"hi","sentence_end":true,"begin_time":100,"end_time":900}}}"""),
        )
        // The second spelling uses is_final, begin_ms and end_ms, with the event name under
        // "action".
        assertEquals(
            AsrServerEvent.ResultGenerated("h", false, 1, 2),
            ev("""{"action":"result-generated"}""", """{"output":{"sentence":{"text":"h","is_final":false,"begin_ms":1,"end_ms":2}}}"""),
        )
        assertEquals(AsrServerEvent.TaskFinished, ev("""{"event":"task-finished"}"""))
        assertEquals(
            AsrServerEvent.TaskFailed("bad audio", "E1"),
            ev("""{"event":"task-failed","error_code":"E1","error_message":"bad audio"}"""),
        )
        // Without error fields in the header, the message comes from the payload's "message" and
        // the code is null.
        assertEquals(AsrServerEvent.TaskFailed("oops", null), ev("""{"event":"task-failed"}""", """{"message":"oops"}"""))
        assertEquals(AsrServerEvent.Unknown, ev("""{"event":"heartbeat"}"""))
        // A frame without any header decodes to Unknown as well.
        assertEquals(AsrServerEvent.Unknown, p.decodeServerEvent("""{"payload":{}}"""))
    }
}
