// The generated (pigeon, Kotlin) parts of DzzAudioPigeon.g.kt that are not split out into their own
// files: the helpers, the codec, and the recorder and player host and Flutter APIs.
package com.prisatro.dzz.flutterPlatform.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** The same helpers every pigeon file generates; one copy serves all three. */
internal typealias DzzAudioPigeonPigeonUtils = DzzAiPigeonPigeonUtils

/**
 * Uses the same tag scheme as the AI codec with its own table: tags 129 and 130 carry playback
 * enums as raw ints, and tags 131 to 134 carry request and event objects as toList lists. The two
 * codecs reuse 129 to 134 for different types, so a value has to be decoded by the codec of the
 * API it came through.
 */
private open class DzzAudioPigeonPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        // A null payload gives null without calling ofRaw.
        return (readValue(buffer) as Number?)?.let {
          PlaybackAudioOutputTarget.ofRaw(it.toInt())
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          PlaybackPlayerState.ofRaw(it.toInt())
        }
      }
      131.toByte() -> {
        // A payload that is not a list gives null rather than an exception.
        return (readValue(buffer) as? List<Any?>)?.let {
          RecordingSessionRequest.fromList(it)
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          RecorderEvent.fromList(it)
        }
      }
      133.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          StartPlaybackRequest.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          PlayerEvent.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  /**
   * Each case writes its tag before the body, and these tags must match the readValueOfType
   * branches above.
   */
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is PlaybackAudioOutputTarget -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is PlaybackPlayerState -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is RecordingSessionRequest -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      is RecorderEvent -> {
        stream.write(132)
        writeValue(stream, value.toList())
      }
      is StartPlaybackRequest -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is PlayerEvent -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface DzzAudioRecorderHostApi {
  /**
   * Returns a Boolean that setUpSync sends back as a one-element success reply.
   */
  fun startRecording(request: RecordingSessionRequest): Boolean
  /**
   * This method takes no arguments, so its channel handler ignores the message list.
   */
  fun stopRecording(): Boolean

  companion object {
    /** The codec used by DzzAudioRecorderHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      // Built lazily once and shared by both recorder channels.
      DzzAudioPigeonPigeonCodec()
    }
    /** Sets up an instance of `DzzAudioRecorderHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: DzzAudioRecorderHostApi?, messageChannelSuffix: String = "") {
      // An empty suffix keeps the bare names, and any other suffix is appended after a dot.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // When api is null each handler is null, and setUpSync clears that channel instead of
      // registering it.
      setUpSync(binaryMessenger, "startRecording", separatedMessageChannelSuffix, api?.let { a -> { args -> a.startRecording(args[0] as RecordingSessionRequest) } })
      setUpSync(binaryMessenger, "stopRecording", separatedMessageChannelSuffix, api?.let { a -> { _ -> a.stopRecording() } })
    }

    /**
     * Registers one recorder channel: the return value is wrapped as a success reply, and any
     * thrown Throwable, including a failed cast on a wrong argument, is wrapped as an error reply.
     */
    private fun setUpSync(binaryMessenger: BinaryMessenger, method: String, suffix: String, handler: ((List<Any?>) -> Any?)?) {
      val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.le_echo_flutter.DzzAudioRecorderHostApi.$method$suffix", codec)
      if (handler != null) {
        channel.setMessageHandler { message, reply ->
          val wrapped: List<Any?> = try {
            // A null message becomes an empty list; the stopRecording handler never reads it, but
            // the startRecording handler's args[0] would throw and be reported as an error.
            DzzAudioPigeonPigeonUtils.wrapResult(handler(message as List<Any?>? ?: emptyList()))
          } catch (exception: Throwable) {
            DzzAudioPigeonPigeonUtils.wrapError(exception)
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
class DzzAudioRecorderFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by DzzAudioRecorderFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      DzzAudioPigeonPigeonCodec()
    }
  }
  /**
   * Sends one recorder event; the callback receives success, a FlutterError built from the reply,
   * or a connection error.
   */
  fun onRecorderEvent(eventArg: RecorderEvent, callback: (Result<Unit>) -> Unit) = send("onRecorderEvent", eventArg, callback)

  /**
   * Builds the channel name from the method name and suffix and creates a channel for every send.
   * A reply with more than one element is an error triple, any other list is success, and a reply
   * that is not a list is a connection error.
   */
  private fun send(method: String, arg: Any, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.le_echo_flutter.DzzAudioRecorderFlutterApi.$method$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(arg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          // The third entry is read as details, so an error reply needs at least three items.
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(DzzAudioPigeonPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface DzzAudioPlayerHostApi {
  /**
   * Answers synchronously: the returned Boolean goes straight into the reply.
   */
  fun startPlayback(request: StartPlaybackRequest): Boolean
  /**
   * Takes no arguments, so the handler registered for it never reads the message.
   */
  fun stopPlayback(): Boolean

  companion object {
    /** The codec used by DzzAudioPlayerHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      DzzAudioPigeonPigeonCodec()
    }
    /** Sets up an instance of `DzzAudioPlayerHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: DzzAudioPlayerHostApi?, messageChannelSuffix: String = "") {
      // The suffix rule matches the recorder setup, so a player and a recorder registered with the
      // same suffix get parallel names.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // A null api turns both handlers into null and clears the two player channels.
      setUpSync(binaryMessenger, "startPlayback", separatedMessageChannelSuffix, api?.let { a -> { args -> a.startPlayback(args[0] as StartPlaybackRequest) } })
      setUpSync(binaryMessenger, "stopPlayback", separatedMessageChannelSuffix, api?.let { a -> { _ -> a.stopPlayback() } })
    }

    /**
     * Handles messages the same way as the recorder's setUpSync, but under player channel names;
     * anything thrown by startPlayback or stopPlayback reaches the caller as a code, message and
     * details list.
     */
    private fun setUpSync(binaryMessenger: BinaryMessenger, method: String, suffix: String, handler: ((List<Any?>) -> Any?)?) {
      val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.le_echo_flutter.DzzAudioPlayerHostApi.$method$suffix", codec)
      if (handler != null) {
        channel.setMessageHandler { message, reply ->
          val wrapped: List<Any?> = try {
            // A null message becomes an empty list, so a startPlayback call without arguments
            // fails on args[0] and is reported as an error.
            DzzAudioPigeonPigeonUtils.wrapResult(handler(message as List<Any?>? ?: emptyList()))
          } catch (exception: Throwable) {
            DzzAudioPigeonPigeonUtils.wrapError(exception)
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
class DzzAudioPlayerFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by DzzAudioPlayerFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      DzzAudioPigeonPigeonCodec()
    }
  }
  /**
   * Sends one player event; the callback receives success, a FlutterError built from the reply, or
   * a connection error.
   */
  fun onPlayerEvent(eventArg: PlayerEvent, callback: (Result<Unit>) -> Unit) = send("onPlayerEvent", eventArg, callback)

  /**
   * Sends the argument as a one-element list on a channel created for this call; the reply is
   * classified like the recorder's: more than one element is an error, any other list is success,
   * and anything else is a connection error.
   */
  private fun send(method: String, arg: Any, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.le_echo_flutter.DzzAudioPlayerFlutterApi.$method$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(arg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          // The details entry at index 2 is read for every error reply, so a reply with exactly
          // two items fails here.
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        // A reply that is not a list, such as null, becomes the connection error naming this
        // channel.
        callback(Result.failure(DzzAudioPigeonPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
