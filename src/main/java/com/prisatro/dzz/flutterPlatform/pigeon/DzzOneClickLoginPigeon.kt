// The generated (pigeon, Kotlin) parts of DzzOneClickLoginPigeon.g.kt that are not split out into their own
// files: the helpers, the codec, and the login host and Flutter APIs.
package com.prisatro.dzz.flutterPlatform.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** The same helpers every pigeon file generates; one copy serves all three. */
internal typealias DzzOneClickLoginPigeonPigeonUtils = DzzAiPigeonPigeonUtils

private open class DzzOneClickLoginPigeonPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      129.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          OneClickLoginStatus.ofRaw(it.toInt())
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          OneClickLoginRequest.fromList(it)
        }
      }
      131.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          OneClickLoginEvent.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is OneClickLoginStatus -> {
        stream.write(129)
        writeValue(stream, value.raw)
      }
      is OneClickLoginRequest -> {
        stream.write(130)
        writeValue(stream, value.toList())
      }
      is OneClickLoginEvent -> {
        stream.write(131)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}

/** Generated interface from Pigeon that represents a handler of messages from Flutter. */
interface DzzOneClickLoginHostApi {
  fun startLogin(request: OneClickLoginRequest): Boolean

  companion object {
    /** The codec used by DzzOneClickLoginHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      DzzOneClickLoginPigeonPigeonCodec()
    }
    /** Sets up an instance of `DzzOneClickLoginHostApi` to handle messages through the `binaryMessenger`. */
    @JvmOverloads
    fun setUp(binaryMessenger: BinaryMessenger, api: DzzOneClickLoginHostApi?, messageChannelSuffix: String = "") {
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      setUpSync(binaryMessenger, "startLogin", separatedMessageChannelSuffix, api?.let { a -> { args -> a.startLogin(args[0] as OneClickLoginRequest) } })
    }

    private fun setUpSync(binaryMessenger: BinaryMessenger, method: String, suffix: String, handler: ((List<Any?>) -> Any?)?) {
      val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.le_echo_flutter.DzzOneClickLoginHostApi.$method$suffix", codec)
      if (handler != null) {
        channel.setMessageHandler { message, reply ->
          val wrapped: List<Any?> = try {
            DzzOneClickLoginPigeonPigeonUtils.wrapResult(handler(message as List<Any?>? ?: emptyList()))
          } catch (exception: Throwable) {
            DzzOneClickLoginPigeonPigeonUtils.wrapError(exception)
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
class DzzOneClickLoginFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by DzzOneClickLoginFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      DzzOneClickLoginPigeonPigeonCodec()
    }
  }
  fun onLoginEvent(eventArg: OneClickLoginEvent, callback: (Result<Unit>) -> Unit) = send("onLoginEvent", eventArg, callback)

  private fun send(method: String, arg: Any, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.le_echo_flutter.DzzOneClickLoginFlutterApi.$method$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(arg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(DzzOneClickLoginPigeonPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
}
