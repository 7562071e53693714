/*
 * Drives QQ Music through EApiCore against an app shadowed by Robolectric: first with no QQ Music
 * package, then installed but unbound, then bound. An RSA key and an app id are set before
 * qMusicSetup, binding and connection are awaited, and the listener collects song, play and pause
 * events for a final check of their order.
 */
package com.daltenix.eyeEar

import android.content.pm.PackageInfo
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.QMusicProtocol
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.tencent.qqmusic.third.api.contract.Data
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** QQ Music driven through EApiCore, with the QQ Music app stand-in. */
@RunWith(RobolectricTestRunner::class)
class MusicJobTest {
    private val core get() = EApiCore.get()

    @Test
    fun qqMusicIsBoundSearchedAndPlayed() {
        val app = RuntimeEnvironment.getApplication()
        // A fresh 1024-bit RSA private key, Base64-encoded, serves as the platform key for app id
        // app-1.
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private
        AppConfig.get().setAppId(AppConfig.AppIdConfig(AppConfig.AppIdConfig.QqMusic(
            AppConfig.AppIdConfig.Platform("app-1", Base64.getEncoder().encodeToString(key.encoded)))))
        core.qMusicSetup(app, "dzz")
        var bound: Pair<Boolean, Int?>? = null
        core.bindQmusic { ok, code -> bound = ok to code }
        // With no QQ Music package installed, binding reports failure with code -2.
        assertEquals(false to -2, await { bound })

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.qqmusic" })
        // Installed but not bound: asked for its state or to play, QQ Music answers that it is not connected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as Android does
        core.unbindQMusic()
        var state: Pair<Boolean, Int?>? = null
        core.qqMusicPlaybackState { ok, _, _, code -> state = ok to code }
        // Read right after the call without await: while unbound, the state query fails at once
        // with -1, and a play request fails with 2.
        assertEquals(false to -1, state)
        var refused: Pair<Boolean, Int?>? = null
        core.playMusicList(arrayListOf("002QM"), 0) { ok, _, code -> refused = ok to code }
        assertEquals(false to 2, refused)
        val events = CopyOnWriteArrayList<String>()
        // Registered before binding, so every song change, play and pause from here on is
        // recorded.
        core.setQMusicListener(object : IQMusicCallback {
            override fun onMusicSongChanged(songItem: Data.Song) { events += "song ${songItem.title}" }
            override fun onPlay(playModel: QMusicProtocol?) { events += "play ${playModel?.value?.currentSongInfo?.single()?.mid}" }
            override fun onPause(playModel: QMusicProtocol?) { events += "pause" }
        })
        bound = null
        core.bindQmusic { ok, code -> bound = ok to code }
        assertEquals(true to null, await { bound })
        // A successful bind callback is followed by a wait until the connection itself reports up.
        await { core.checkQmusicIsConnect().takeIf { it } }

        var found: List<Data.Song>? = null
        core.searchSong("lanterns", true) { found = it }
        val songs = await { found }
        assertEquals(listOf("Paper Lanterns", "Lanterns Again"), songs.map { it.title })

        var played: Boolean? = null
        // Index 1 starts the list at the second song, Lanterns Again with mid 005QM, which is the
        // first event expected.
        core.playMusicList(ArrayList(songs.map { it.mid!! }), 1) { ok, _, _ -> played = ok }
        assertEquals(true, await { played })
        core.pauseMusic()
        var playing: Boolean? = null
        core.qqMusicPlaybackState { _, isPlaying, _, _ -> playing = isPlaying }
        // false is non-null, so await returns it at once; this checks that the pause took effect.
        assertFalse(await { playing })
        core.playNext()
        // From the second of two songs, playNext moves to Paper Lanterns, 002QM.
        assertEquals(listOf("song Lanterns Again", "play 005QM", "pause", "song Paper Lanterns", "play 002QM"), events)
    }
}
