// Stand-in for the QQ Music OpenAPI contract (com.tencent.qqmusic.third.api.contract): the binder
// interfaces through which an app drives the installed QQ Music app, and its song data. QQ Music is
// a host program that can't run here; QQMusicApp plays its part.
package com.tencent.qqmusic.third.api.contract

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

interface IQQMusicApi : IInterface {
    fun execute(action: String, params: Bundle?): Bundle?
    fun executeAsync(action: String, params: Bundle?, callback: IQQMusicApiCallback)
    fun registerEventListener(events: ArrayList<String>, listener: IQQMusicApiEventListener): Bundle?

    abstract class Stub : Binder(), IQQMusicApi {
        override fun asBinder(): IBinder = this

        companion object {
            @JvmStatic
            fun asInterface(obj: IBinder?): IQQMusicApi? = obj as? IQQMusicApi
        }
    }
}

interface IQQMusicApiCallback {
    fun onReturn(result: Bundle)

    abstract class Stub : Binder(), IQQMusicApiCallback
}

interface IQQMusicApiEventListener {
    fun onEvent(event: String, extra: Bundle)

    abstract class Stub : Binder(), IQQMusicApiEventListener
}

class Data {
    class Song(
        var mid: String? = null,
        var title: String? = null,
        var album: Album? = null,
        var singer: Singer? = null,
        var duration: Long = 0,
    )

    class Album(var title: String? = null, var coverUri: String? = null)

    class Singer(var title: String? = null)

    class FolderInfo(var id: String? = null, var type: Int = 0, var isSongFolder: Boolean = false)
}
