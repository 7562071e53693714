// The generated (pigeon, Kotlin) parts of DzzAiPigeon.g.kt that are not split out into their own
// files: the helpers, the codec, the host API and the Flutter callbacks.
package com.prisatro.dzz.flutterPlatform.pigeon

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Shared helpers for the reply format and for structural comparison, used by the codecs, the host
 * setup, the callback senders and the data classes' equals.
 */
internal object DzzAiPigeonPigeonUtils {

  /**
   * The send methods report this error when a reply is not a list at all, for example a null
   * reply.
   */
  fun createConnectionError(channelName: String): FlutterError {
    return FlutterError("channel-error",  "Unable to establish connection on channel: '$channelName'.", "")  }

  /**
   * A success reply is a one-element list, and a null result still gives a list of size one, which
   * the send methods' size check treats as success.
   */
  fun wrapResult(result: Any?): List<Any?> {
    return listOf(result)
  }

  /**
   * An error reply is a three-element list of code, message and details. A FlutterError passes its
   * own fields; any other throwable is described by its simple class name, its toString and a
   * string holding its cause and stack trace.
   */
  fun wrapError(exception: Throwable): List<Any?> {
    return if (exception is FlutterError) {
      listOf(
        exception.code,
        exception.message,
        exception.details
      )
    } else {
      listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
      )
    }
  }
  /**
   * Structural comparison: primitive arrays compare by content, object arrays and lists element by
   * element recursively, and maps by size and each key's value recursively; everything else,
   * including mismatched kinds such as a List against an Array, falls through to ==. For example,
   * listOf(byteArrayOf(1)) equals another listOf(byteArrayOf(1)) here, although == on the two
   * arrays is false.
   */
  fun deepEquals(a: Any?, b: Any?): Boolean {
    if (a is ByteArray && b is ByteArray) {
        return a.contentEquals(b)
    }
    if (a is IntArray && b is IntArray) {
        return a.contentEquals(b)
    }
    if (a is LongArray && b is LongArray) {
        return a.contentEquals(b)
    }
    if (a is DoubleArray && b is DoubleArray) {
        return a.contentEquals(b)
    }
    if (a is Array<*> && b is Array<*>) {
      return a.size == b.size &&
          a.indices.all{ deepEquals(a[it], b[it]) }
    }
    if (a is List<*> && b is List<*>) {
      return a.size == b.size &&
          a.indices.all{ deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
      // Equal sizes plus every key of a being present in b means the key sets are the same, so b
      // never has to be walked.
      return a.size == b.size && a.all {
          b.containsKey(it.key) &&
          deepEquals(it.value, b[it.key])
      }
    }
    return a == b
  }
}

/**
 * Error class for passing custom error details to Flutter via a thrown PlatformException.
 * @property code The error code.
 * @property message The error message.
 * @property details The error details. Must be a datatype supported by the api codec.
 */
class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()

/**
 * Extends the standard codec with one tag byte per enum and data class. writeValue emits the tag,
 * then the enum's raw int or the object's toList list; readValueOfType reads the following value
 * and rebuilds the type with ofRaw or fromList. Each tag must map to the same type in both
 * methods.
 */
private open class DzzAiPigeonPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // A null payload gives null; for AsrStreamStatus an unknown raw number also gives null,
        // because ofRaw finds no matching constant.
        return (readValue(buffer) as Number?)?.let {
          AsrStreamStatus.ofRaw(it.toInt())
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          MeetingSummaryStatus.ofRaw(it.toInt())
        }
      }
      131.toByte() -> {
        // The safe cast turns a payload that is not a list into null instead of throwing.
        return (readValue(buffer) as? List<Any?>)?.let {
          InitRequest.fromList(it)
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          InitResult.fromList(it)
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          TranslateStartRequest.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          TranslateStreamEvent.fromList(it)
        }
      }
      135.toByte() -> {
        // AsrRequest.fromList still throws if the list is shorter than two entries or holds
        // non-String values.
        return (readValue(buffer) as? List<Any?>)?.let {
          AsrRequest.fromList(it)
        }
      }
      136.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          AsrStreamEvent.fromList(it)
        }
      }
      137.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          MeetingSummaryRequest.fromList(it)
        }
      }
      138.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          MeetingSummaryResult.fromList(it)
        }
      }
      139.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          TtsRequest.fromList(it)
        }
      }
      140.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          TtsResult.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Nested fields go back through writeValue, so a status inside an AsrStreamEvent list gets its
   * own 129 tag and is read back as the enum.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is AsrStreamStatus -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is MeetingSummaryStatus -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is InitRequest -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is InitResult -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is TranslateStartRequest -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is TranslateStreamEvent -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is AsrRequest -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      is AsrStreamEvent -> {
        stream.write(136)
        writeValue(stream, value.toList())
      }
      is MeetingSummaryRequest -> {
        stream.write(137)
        writeValue(stream, value.toList())
      }
      is MeetingSummaryResult -> {
        stream.write(138)
        writeValue(stream, value.toList())
      }
      is TtsRequest -> {
        stream.write(139)
        writeValue(stream, value.toList())
      }
      is TtsResult -> {
        stream.write(140)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface DzzAiHostApi {
  /**
   * Only this method answers asynchronously: the reply goes out when the implementation invokes
   * the callback, not when the method returns.
   */
  fun initService(request: InitRequest, callback: (Result<InitResult>) -> Unit)
  /**
   * This method and the four below return a Boolean that setUpSync sends as a success reply; any
   * exception they throw becomes an error reply.
   */
  fun startDialogTranslate(request: TranslateStartRequest): Boolean
  fun startSimultaneousTranslate(request: TranslateStartRequest): Boolean
  fun requestMeetingSummary(request: MeetingSummaryRequest): Boolean
  fun startAsr(request: AsrRequest): Boolean
  fun startTts(request: TtsRequest): Boolean

  companion object {
    /** The codec used by DzzAiHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // Built lazily once and shared by every channel this companion registers.
      DzzAiPigeonPigeonCodec()
    }
    /** Sets up an instance of `DzzAiHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: DzzAiHostApi?, messageChannelSuffix: String = "") {
      // An empty suffix keeps the bare channel names, and a suffix "x" appends ".x", so several
      // instances can register under distinct names.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        // initService is registered here rather than through setUpSync because its reply is
        // produced inside the callback.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.le_echo_flutter.DzzAiHostApi.initService$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val requestArg = args[0] as InitRequest
            // If the implementation never invokes this callback, the caller never receives a
            // reply.
            api.initService(requestArg) { result: Result<InitResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(DzzAiPigeonPigeonUtils.wrapError(error))
              } else {
                val data = result.getOrNull()
                reply.reply(DzzAiPigeonPigeonUtils.wrapResult(data))
              }
            }
          }
        } else {
          // Passing a null api clears the handler, so the same setUp call also unregisters the
          // channels.
          channel.setMessageHandler(null)
        }
      }
      // api?.let yields null when api is null, which makes setUpSync clear that channel; otherwise
      // the lambda casts the first argument to the method's request type.
      setUpSync(binaryMessenger, "startDialogTranslate", separatedMessageChannelSuffix, api?.let { a -> { args -> a.startDialogTranslate(args[0] as TranslateStartRequest) } })
      setUpSync(binaryMessenger, "startSimultaneousTranslate", separatedMessageChannelSuffix, api?.let { a -> { args -> a.startSimultaneousTranslate(args[0] as TranslateStartRequest) } })
      setUpSync(binaryMessenger, "requestMeetingSummary", separatedMessageChannelSuffix, api?.let { a -> { args -> a.requestMeetingSummary(args[0] as MeetingSummaryRequest) } })
      setUpSync(binaryMessenger, "startAsr", separatedMessageChannelSuffix, api?.let { a -> { args -> a.startAsr(args[0] as AsrRequest) } })
      setUpSync(binaryMessenger, "startTts", separatedMessageChannelSuffix, api?.let { a -> { args -> a.startTts(args[0] as TtsRequest) } })
    }

    /**
     * Registers one synchronous channel: the handler's return value becomes a success reply, and
     * any Throwable, including a failed argument cast, becomes an error reply.
     */
    private fun setUpSync(binaryMessenger: BinaryMessenger, method: String, suffix: String, handler: ((List<Any?>) -> Any?)?) {
      val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.le_echo_flutter.DzzAiHostApi.$method$suffix", codec)
      if (handler != null) {
        channel.setMessageHandler { message, reply ->
          val wrapped: List<Any?> = try {
            // A null message is treated as an empty list, so a handler that reads args[0] throws,
            // and that exception goes back as an error reply.
            DzzAiPigeonPigeonUtils.wrapResult(handler(message as List<Any?>? ?: emptyList()))
          } catch (exception: Throwable) {
            DzzAiPigeonPigeonUtils.wrapError(exception)
          }
          reply.reply(wrapped)
        }
      } else {
        channel.setMessageHandler(null)
      }
    }
  }
}
/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
class DzzAiFlutterCallbacks(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by DzzAiFlutterCallbacks. */
    val codec: MessageCodec<Any?> by lazy {
      DzzAiPigeonPigeonCodec()
    }
  }
  /**
   * Each event method forwards to send with its own method name; the callback learns whether the
   * receiving side accepted the event.
   */
  fun onDialogTranslate(eventArg: TranslateStreamEvent, callback: (Result<Unit>) -> Unit) = send("onDialogTranslate", eventArg, callback)

  fun onSimultaneousTranslate(eventArg: TranslateStreamEvent, callback: (Result<Unit>) -> Unit) = send("onSimultaneousTranslate", eventArg, callback)

  fun onMeetingSummary(resultArg: MeetingSummaryResult, callback: (Result<Unit>) -> Unit) = send("onMeetingSummary", resultArg, callback)

  fun onAsr(eventArg: AsrStreamEvent, callback: (Result<Unit>) -> Unit) = send("onAsr", eventArg, callback)

  fun onTts(resultArg: TtsResult, callback: (Result<Unit>) -> Unit) = send("onTts", resultArg, callback)

  /**
   * Creates a new channel for each call and sends the argument wrapped in a one-element list. A
   * reply list longer than one is read as code, message and details and becomes a failure; a list
   * of one or zero entries is success; anything that is not a list becomes a connection error
   * naming the channel.
   */
  private fun send(method: String, arg: Any, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.le_echo_flutter.DzzAiFlutterCallbacks.$method$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(arg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          // it[2] is read whenever the size is above one, so an error reply must carry all three
          // entries.
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(DzzAiPigeonPigeonUtils.createConnectionError(channelName)))
      } 
    }
  }
}
