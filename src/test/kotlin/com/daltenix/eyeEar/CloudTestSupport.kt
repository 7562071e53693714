package com.daltenix.eyeEar

import android.os.Looper
import cloud.CloudServer
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.KeyResult
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** One cloud stand-in for all tests: the SDK keeps the API it first built. */
val cloud: CloudServer by lazy { CloudServer().start() }

/** Inits the SDK for a device against the cloud stand-in and waits for its sign-in (register and upload keys). */
fun signIn(mac: String = "AA:BB:CC:00:00:01"): KeyResult {
    cloud.configure()
    AppConfig.get().update(AppConfig.LocalConfig())
    var result: Any? = null
    EApiCore.get().initCore(InitBody(mac, "channel-test", language = "en-US"), { result = it }, { result = AssertionError(it) })
    (await { result } as? AssertionError)?.let { throw it }
    await { AppConfig.get().getConfig().stsUploadModel }
    return AppConfig.get().keyResult
}

/** Runs the main looper (ten times faster than the clock) until value gives non-null. */
fun <T : Any> await(timeoutMs: Long = 20_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        value()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(10)
    }
}

/** A sine tone as 16 kHz 16-bit mono PCM. */
fun tone(hz: Double, ms: Int): ByteArray {
    val pcm = ByteArray(ms * 32)
    for (i in 0 until ms * 16) {
        val s = (8000 * sin(2 * PI * hz * i / 16000)).toInt()
        pcm[2 * i] = s.toByte()
        pcm[2 * i + 1] = (s shr 8).toByte()
    }
    return pcm
}
