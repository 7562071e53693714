// Stand-in for the vendor cloud's multimodal session (part of the cloud service stand-in, see
// CloudServer): the WebSocket protocol as SpeechSessionClient speaks it. session.create with the
// device's current token opens the session; a turn of audio frames between <AUDIO_START> and
// <AUDIO_END> is heard with the service's speech recognition, and an input_text.submit is a
// question about its images. Each is answered with the recognised text, the answer as text deltas,
// a command intent when the text asks for one, and the answer spoken as PCM frames
// [2 bytes][5 bytes of the response id][2-byte index][PCM][2 bytes]. A question's answer is
// tagged with the service's qid (ext); a spoken turn's is not, as the client takes that turn from
// response.asr.recognized, which has no ext, and keeps it under its own qid.
package cloud

import cloud.CloudServer.Companion.newId
import cloud.CloudServer.Companion.words
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.util.Base64
import java.util.TreeMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString

internal class CloudSession(private val cloud: CloudServer) : WebSocketListener() {
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "cloud-session").apply { isDaemon = true } }
    private val frames = TreeMap<Int, ByteArray>()
    private val questions = mutableListOf<JsonObject>()
    private var sessionId: String? = null
    private var collecting = false
    @Volatile
    private var current: String? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = JsonParser.parseString(text).asJsonObject
        val type = message["type"]?.asString
        if (type == "session.create") {
            if (cloud.deviceByToken(message["token"]?.asString) == null) return send(webSocket, "type" to "token.auth.error")
            sessionId = newId()
            return send(webSocket, "type" to "session.created", "session_id" to sessionId)
        }
        if (sessionId == null) return send(webSocket, "type" to "token.auth.error")
        when (type) {
            "ping" -> send(webSocket, "type" to "pong")
            "multimodal_qa_input.start" -> collecting = true
            "input_text.submit" -> if (collecting) questions += message else worker.execute { answerQuestion(webSocket, message) }
            "multimodal_qa_input.commit" -> {
                collecting = false
                questions.toList().forEach { worker.execute { answerQuestion(webSocket, it) } }
                questions.clear()
            }
            "response.cancel" -> current = null
            "session.close" -> webSocket.close(1000, "session closed")
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        when (bytes) {
            AUDIO_START -> synchronized(frames) { frames.clear() }
            // Frames are queued separately, so the turn is answered once stragglers are in.
            AUDIO_END -> worker.schedule({ answerSpeech(webSocket) }, 300, TimeUnit.MILLISECONDS)
            else -> if (bytes.size > 2) synchronized(frames) {
                frames[(bytes[0].toInt() and 0xFF) shl 8 or (bytes[1].toInt() and 0xFF)] = bytes.substring(2).toByteArray()
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        worker.shutdown()
    }

    private fun answerSpeech(webSocket: WebSocket) {
        val pcm = synchronized(frames) { frames.values.fold(ByteArray(0)) { all, frame -> all + frame }.also { frames.clear() } }
        val heard = CloudServer.hear(pcm)
        val responseId = newId()
        send(webSocket, "type" to "response.asr.recognized", "response_id" to responseId, "text" to heard)
        if (heard.isNotEmpty()) respond(webSocket, responseId, heard, "You said: $heard.", tagged = false)
    }

    private fun answerQuestion(webSocket: WebSocket, message: JsonObject) {
        val parameters = message.getAsJsonObject("payload")?.getAsJsonObject("parameters")
        val prompt = parameters?.get("prompt")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        val images = parameters?.getAsJsonArray("images")?.mapNotNull { image ->
            image.asJsonObject["value"]?.asString?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        }.orEmpty()
        val seen = images.joinToString(" ") { "I see ${cloud.imageKind(it)} of ${it.size} bytes." }
        respond(webSocket, newId(), prompt, "You asked: $prompt. ${seen.ifEmpty { "No image came with it." }}", tagged = true)
    }

    private fun respond(webSocket: WebSocket, responseId: String, question: String, answer: String, tagged: Boolean) {
        current = responseId
        val ext = if (tagged) "{\"qid\":\"$responseId\"}" else null
        send(webSocket, "type" to "response.created", "response_id" to responseId, "session_id" to sessionId,
            "text" to question, "ext" to ext, "intent" to intentOf(question))
        for (word in words(answer)) {
            if (current != responseId) return
            send(webSocket, "type" to "response.text.delta", "response_id" to responseId, "delta" to word, "ext" to ext)
        }
        send(webSocket, "type" to "response.text.done", "response_id" to responseId, "ext" to ext)
        val pcm = CloudServer.speak(answer)
        val id = responseId.take(5).toByteArray()
        for (index in 0 until (pcm.size + FRAME - 1) / FRAME) {
            if (current != responseId) return
            val chunk = pcm.copyOfRange(index * FRAME, minOf(pcm.size, (index + 1) * FRAME))
            val frame = ByteBuffer.allocate(chunk.size + 11).put(byteArrayOf(1, 0)).put(id).putShort(index.toShort()).put(chunk).put(byteArrayOf(0, 0))
            webSocket.send(frame.array().toByteString())
        }
        send(webSocket, "type" to "response.audio.done", "response_id" to responseId)
    }

    /** A music command the text asks for, as the intent array the client reads. */
    private fun intentOf(text: String): String? {
        val said = text.trim().trimEnd('.').lowercase()
        val (name, song) = when {
            said.startsWith("play ") -> "play" to text.trim().trimEnd('.').substring(5)
            said == "pause" || said == "next" || said == "previous" -> (if (said == "pause") "music_pause" else said) to ""
            else -> return null
        }
        return cloud.gson.toJson(listOf(mapOf("type" to "command", "params" to mapOf("name" to name, "params" to mapOf("song" to song)))))
    }

    private fun send(webSocket: WebSocket, vararg fields: Pair<String, Any?>) {
        webSocket.send(cloud.gson.toJson(mapOf("event_id" to newId()) + fields.filter { it.second != null }))
    }

    private companion object {
        const val FRAME = 1024
        val AUDIO_START = "<AUDIO_START>".encodeUtf8()
        val AUDIO_END = "<AUDIO_END>".encodeUtf8()
    }
}
