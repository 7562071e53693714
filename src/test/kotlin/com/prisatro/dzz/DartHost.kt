package com.prisatro.dzz

import android.content.Intent
import android.telephony.TelephonyManager
import cloud.CloudServer
import com.daltenix.eyeEar.tone
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.qy.commonutils.common.FileUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import stubs.device.Glasses
import stubs.device.GlassesConnectivity
import stubs.device.GlassesWifiP2p
import stubs.device.GlassesWifiP2pChannel
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The start: does the host's part (Android under Robolectric, the Flutter engine's end, the Dart
 * program's calls) and no more. It launches SplashActivity, follows its intent to MainActivity,
 * whose own onCreate and configureFlutterEngine register every channel, then plays the Dart side
 * from the file named by -Ddart.script, one line a step:
 *   call <channel> <method> [json]     a MethodChannel call
 *   pigeon <Api>.<method> [json list]  a pigeon host API call; {"$Class": [fields]} builds a pigeon class
 *   listen <channel>                   an EventChannel, or a pigeon Flutter API class name
 *   wait <ms>                          runs the main looper that long while other threads run
 *   device BK|LX <mac> [<file>:<bytes> ...]  the glasses stand-in (stubs/device) comes in range, with these media files
 *   firmware <file>:<bytes>            Dart has downloaded a firmware file into the app's firmware folder
 *   mic <hz>:<ms> ...                  the phone's microphone hears these tones from now on (0 Hz: silence)
 *   speak <hz>:<ms> ...                the wearer of the glasses last brought in range presses and speaks these tones
 *   grant <permission>                 the user grants the app a runtime permission
 *   sim <number>                       the phone's SIM is ready and reports this phone number
 * $name in a line stands for the last value of that name in a reply or event, as Dart passes on an id.
 * It prints each reply, error and event, each file the phone's MediaPlayer has played out, and the
 * bytes of audio the phone's audio output played during a line.
 * Run: mvn -q test -Dtest=DartHost -Ddart.script=FILE
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlassesConnectivity::class, GlassesWifiP2p::class, GlassesWifiP2pChannel::class])
class DartHost {
    private val codec = StandardMethodCodec.INSTANCE
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private lateinit var dart: BinaryMessenger
    private lateinit var main: MainActivity
    private val seen = mutableMapOf<String, Any>()
    private var glasses: Glasses? = null

    @Test
    fun run() {
        // The vendor's AI cloud stand-in, on loopback; the SDK's service settings point at it.
        CloudServer().start().configure()
        mediaPlayerPlaysFiles { file, ms -> println("played ${file.name} $ms ms") }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("launch ${splash.javaClass.simpleName}")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val intent: Intent = shadowOf(splash).nextStartedActivity
            ?: return println("error: SplashActivity started nothing")
        println("started ${intent.component!!.className} flags=0x${Integer.toHexString(intent.flags)}" +
            " finishing=${splash.isFinishing}")
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        dart = main.flutterEngine!!.dartExecutor.dartMessenger
        println("ready ${main.javaClass.simpleName}")

        // The phone's audio output (the connected glasses play it): bytes written, told after each line.
        val played = AtomicLong()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size.toLong()) }
        val script = System.getProperty("dart.script")?.takeIf { it.isNotBlank() } ?: return
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            try {
                play(line)
            } catch (e: Exception) {
                println("error $line: $e")
            }
            ShadowLooper.idleMainLooper()
            played.getAndSet(0).takeIf { it > 0 }?.let { println("played $it bytes of audio") }
        }
    }

    private fun play(scriptLine: String) {
        val line = scriptLine.replace(Regex("\\$(\\w+)")) { seen[it.groupValues[1]]?.let(gson::toJson) ?: it.value }
        val parts = line.split(Regex("\\s+"), limit = 4)
        when (parts[0]) {
            "call" -> call(parts[1], parts[2], parts.getOrNull(3)?.let { toDart(JsonParser.parseString(it), false) })
            "pigeon" -> pigeon(parts[1], line.substringAfter(parts[1]).trim())
            "listen" -> listen(parts[1])
            "wait" -> runFor(parts[1].toLong())
            "device" -> Glasses.comeInRange(parts[1], parts[2]).let { glasses ->
                files(line).drop(3).forEach { (name, size) -> File(glasses.mediaDir, name).writeBytes(ByteArray(size) { (it % 251).toByte() }) }
                println("device ${glasses.name} ${glasses.mediaDir.list()!!.sorted()}")
                this.glasses = glasses
            }
            "firmware" -> files(line).drop(1).forEach { (name, size) -> File(FileUtils.getFirmwareUpdate(main), name).writeBytes(ByteArray(size) { 5 }) }
            "mic" -> mic(files(line).drop(1).map { (hz, ms) -> hz.toDouble() to ms })
            "speak" -> glasses!!.pressAndSpeak(pcm(files(line).drop(1).map { (hz, ms) -> hz.toDouble() to ms }))
            "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(parts[1])
            "sim" -> shadowOf(main.getSystemService(TelephonyManager::class.java)).apply {
                setSimState(TelephonyManager.SIM_STATE_READY)
                setLine1Number(parts[1])
            }
            else -> println("error unknown line: $line")
        }
    }

    private fun call(channel: String, method: String, arguments: Any?) {
        dart.send(channel, codec.encodeMethodCall(MethodCall(method, arguments))) { reply ->
            if (reply == null) return@send println("notImplemented $channel $method")
            try {
                println("reply $channel $method ${json(codec.decodeEnvelope(reply))}")
            } catch (e: StandardMethodCodec.FlutterException) {
                println("error $channel $method ${e.code} ${e.message} ${json(e.details)}")
            }
        }
    }

    private fun pigeon(target: String, arguments: String) {
        val (api, method) = target.split('.', limit = 2)
        val pigeonCodec = pigeonCodec(api)
        val args = if (arguments.isEmpty()) null else toDart(JsonParser.parseString(arguments), true)
        val channel = "$PIGEON_PREFIX$api.$method"
        dart.send(channel, pigeonCodec.encodeMessage(args)) { reply ->
            val list = reply?.let { pigeonCodec.decodeMessage(it) } as? List<*>
            when {
                list == null -> println("notImplemented $channel")
                list.size > 1 -> println("error $target ${json(list)}")
                else -> println("reply $target ${json(list.firstOrNull())}")
            }
        }
    }

    private fun listen(name: String) {
        val flutterApi = runCatching { Class.forName("$PIGEON_PACKAGE.$name") }.getOrNull()
        if (flutterApi == null) {
            dart.setMessageHandler(name) { message, reply ->
                try {
                    println("event $name ${json(codec.decodeEnvelope(message!!))}")
                } catch (e: StandardMethodCodec.FlutterException) {
                    println("event-error $name ${e.code} ${e.message}")
                }
                reply.reply(null)
            }
            call(name, "listen", null)
            return
        }
        // A pigeon Flutter API: each of its methods is a channel the platform sends to.
        val pigeonCodec = pigeonCodec(name)
        flutterApi.declaredMethods.map { it.name }.filter { it.startsWith("on") }.distinct().forEach { method ->
            dart.setMessageHandler("$PIGEON_PREFIX$name.$method") { message, reply ->
                println("event $name.$method ${json(pigeonCodec.decodeMessage(message))}")
                reply.reply(pigeonCodec.encodeMessage(emptyList<Any?>()))
            }
        }
        println("listening $name")
    }

    /** The line's words as name:number pairs (a word without ':' gets 0). */
    private fun files(line: String) = line.split(Regex("\\s+")).map { it.substringBefore(':') to (it.substringAfter(':', "0").toIntOrNull() ?: 0) }

    /** 16 kHz mono 16-bit PCM of the tones. */
    private fun pcm(tones: List<Pair<Double, Int>>) = tones.fold(ByteArray(0)) { pcm, (hz, ms) -> pcm + tone(hz, ms) }

    /** The tones, read by the app's recorder in real time, then silence. */
    private fun mic(tones: List<Pair<Double, Int>>) {
        micHears(pcm(tones))
    }

    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun pigeonCodec(api: String): MessageCodec<Any?> {
        val companion = Class.forName("$PIGEON_PACKAGE.$api").getField("Companion").get(null)
        return companion.javaClass.getMethod("getCodec").invoke(companion) as MessageCodec<Any?>
    }

    /** JSON as Dart would send it: small ints as Int (Long in pigeon messages), {"$Class": [...]} as a pigeon class. */
    private fun toDart(element: JsonElement, pigeon: Boolean): Any? = when {
        element.isJsonNull -> null
        element.isJsonArray -> element.asJsonArray.map { toDart(it, pigeon) }
        element.isJsonObject -> {
            val entries = element.asJsonObject.entrySet()
            val only = entries.singleOrNull()
            if (only != null && only.key.startsWith("$")) {
                val type = Class.forName("$PIGEON_PACKAGE.${only.key.drop(1)}")
                val companion = type.getField("Companion").get(null)
                companion.javaClass.getMethod("fromList", List::class.java).invoke(companion, toDart(only.value, true))
            } else {
                entries.associate { it.key to toDart(it.value, pigeon) }
            }
        }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isString -> element.asString
        else -> element.asString.let { text ->
            when {
                text.contains('.') || text.contains('e', true) -> element.asDouble
                !pigeon && element.asLong in Int.MIN_VALUE..Int.MAX_VALUE -> element.asInt
                else -> element.asLong
            }
        }
    }

    private fun json(value: Any?): String = gson.toJson(jsonable(value))

    private fun jsonable(value: Any?): Any? = when (value) {
        null, is Boolean, is Number, is String -> value
        is ByteArray -> "bytes[${value.size}]"
        is Map<*, *> -> value.entries.associate { it.key.toString() to jsonable(it.value) }
            .onEach { (key, v) -> if (v is String || v is Number) seen[key] = v }
        is Iterable<*> -> value.map { jsonable(it) }
        is Array<*> -> value.map { jsonable(it) }
        is Enum<*> -> value.name
        else -> runCatching { mapOf("$" + value.javaClass.simpleName to jsonable(value.javaClass.getMethod("toList").invoke(value))) }
            .getOrElse { value.toString() }
    }

    private companion object {
        const val PIGEON_PACKAGE = "com.prisatro.dzz.flutterPlatform.pigeon"
        const val PIGEON_PREFIX = "dev.flutter.pigeon.le_echo_flutter."
    }
}
