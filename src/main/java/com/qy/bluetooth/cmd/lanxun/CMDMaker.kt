/*
 * Builds the value payloads for device commands as byte arrays, one function per request, with no
 * shared state, so the functions may be called in any order. Most payloads are flat entries of a
 * one-byte tag, a length, then the value bytes, appended in a fixed order. Optional entries are
 * left out when their argument is null. Numbers and lengths become bytes through the toByteArray8,
 * toByteArray16 and toByteArray32 helpers, and strings are encoded as UTF-8. Enum arguments add
 * their value field cut to one byte by toByte, which keeps only the low 8 bits.
 */
package com.qy.bluetooth.cmd.lanxun

import android.icu.text.SimpleDateFormat
import com.qy.bluetooth.tools.toByteArray16
import com.qy.bluetooth.tools.toByteArray32
import com.qy.bluetooth.tools.toByteArray8
import java.util.Date
import java.util.Locale

object CMDMaker {
    // region 杂项功能
    fun makeMediaControlRequest(volume: Int): ByteArray {
        // Tag 1 and length 1 come before the one-byte volume; toByte keeps only the low 8 bits, so
        // a volume of 300 would be sent as 44.
        var data = byteArrayOf()
            .plus(1.toByte()).plus(1.toByte())
        // value
        return data.plus(volume.toByte())
    }

    fun makeSetDateTimeRequest(date: Date = Date()): ByteArray {
        var data = byteArrayOf()
            .plus(1.toByte())
        // value
        val formatter = SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.getDefault())
        // The pattern gives the date digits, a literal T, the time digits and then the zone offset
        // from Z, formatted with the default locale.
        val dateString = formatter.format(date)
        val stringData = dateString.toByteArray(Charsets.UTF_8)
        // Tag 1, then the UTF-8 byte count from toByteArray8, then the string itself; the count is
        // of bytes, not characters.
        return data.plus(stringData.size.toByteArray8()).plus(stringData)
    }

    fun makeWearDetectModeRequest(enable: Boolean): ByteArray {
        // A single byte, 1 for enabled and 0 for disabled, with no tag or length in front.
        val data = byteArrayOf()
        // value
        return data.plus(if(enable) 1.toByte() else 0.toByte())
    }

    fun makeResetFactoryRequest(): ByteArray {
        // Factory reset carries no value, so the payload is empty.
        return byteArrayOf()
    }
    // endregion

    // region 拍照 摄影 录音
    fun makeTakePictureRequest(
        width: Int? = null,
        height: Int? = null
    ): ByteArray {
        // Width is entry 1 and height is entry 2, each with length 4 and a toByteArray32 value; a
        // null argument drops its entry, so passing both as null gives an empty array.
        var data = byteArrayOf()
        // value
        if (width != null) {
            data = data.plus(1.toByteArray8())
                .plus(4.toByteArray8())
            data = data.plus(width.toByteArray32())
        }
        if (height != null) {
            data = data.plus(2.toByte())
                .plus(4.toByte())
            data = data.plus(height.toByteArray32())
        }
        return data
    }

    fun makeStartVideoRecordingRequest(
        duration: Int? = null,
        width: Int? = null,
        height: Int? = null
    ): ByteArray {
        // Entry 1, of length 1, holds the START operation byte. Duration, width and height follow
        // as entries 2, 3 and 4, each with length 4. For example, duration 10 alone gives 1, 1,
        // the start byte, 2, 4 and then the bytes of 10.
        var data = byteArrayOf()
            .plus(1.toByte()).plus(1.toByte())
        // value
        data = data.plus(MediaRecordingOperation.START.value.toByte())
        if (duration != null) {
            data = data.plus(2.toByte()).plus(4.toByte())
            data = data.plus(duration.toByteArray32())
        }
        if (width != null) {
            data = data.plus(3.toByte())
                .plus(4.toByte())
            data = data.plus(width.toByteArray32())
        }
        if (height != null) {
            data = data.plus(4.toByte())
                .plus(4.toByte())
            data = data.plus(height.toByteArray32())
        }
        return data
    }

    fun makeStopVideoRecordingRequest(): ByteArray {
        // Only entry 1, holding the STOP operation byte, is sent, so the payload is three bytes.
        var data = byteArrayOf()
            .plus(1.toByte()).plus(1.toByte())
        // value
        return data.plus(MediaRecordingOperation.STOP.value.toByte())
    }

    fun makeStartAudioRecordingRequest(duration: Int? = null): ByteArray {
        // This uses the same layout as the video start, but only duration can follow, as entry 2.
        var data = byteArrayOf()
            .plus(1.toByte()).plus(1.toByte())
        // value
        data = data.plus(MediaRecordingOperation.START.value.toByte())
        if (duration != null) {
            data = data.plus(2.toByte()).plus(4.toByte())
            data = data.plus(duration.toByteArray32())
        }
        return data
    }

    fun makeStopAudioRecordingRequest(): ByteArray {
        var data = byteArrayOf()
            .plus(1.toByte()).plus(1.toByte())
        // value
        return data.plus(MediaRecordingOperation.STOP.value.toByte())
    }

    fun makeTakePhotoAndRecognizeRequest(
        width: Int? = null,
        height: Int? = null
    ): ByteArray {
        // The layout matches makeTakePictureRequest: width is entry 1 and height is entry 2, and
        // each is left out when null.
        var data = byteArrayOf()
        // value
        if (width != null) {
            data = data.plus(1.toByteArray8())
                .plus(4.toByteArray8())
            data = data.plus(width.toByteArray32())
        }
        if (height != null) {
            data = data.plus(2.toByte())
                .plus(4.toByte())
            data = data.plus(height.toByteArray32())
        }
        return data
    }
    // endregion

    // region 删除文件
    fun makeDeleteSingleFileRequest(filePath: String): ByteArray {
        var data = byteArrayOf()
            .plus(1.toByte())
        // value
        val stringData = filePath.toByteArray(Charsets.UTF_8)
        // Tag 1, the path's UTF-8 byte count from toByteArray8, then the path bytes; an empty path
        // gives the tag and a count of 0.
        return data.plus(stringData.size.toByteArray8()).plus(stringData)
    }

    fun makeClearFilesByTypeRequest(fileType: MediaFileType): ByteArray {
        // One byte taken from the file type's value, with no tag or length.
        val data = byteArrayOf()
        // value
        return data.plus(fileType.value.toByte())
    }
    // endregion

    // region Wi-Fi开关
    fun makeWiFiControlRequest(enable: Boolean): ByteArray {
        val data = byteArrayOf()
        // value
        return data.plus(if(enable) 1.toByte() else 0.toByte())
    }
    // endregion

    // region Wi-Fi相关
    fun makeSetAPAccountRequest(
        ssid: String,
        password: String,
        immediately: Boolean
    ): ByteArray {
        var data = byteArrayOf()
        // value
        val ssidData = ssid.toByteArray(Charsets.UTF_8)
        // Entries go in a fixed order: 1 is the SSID and 2 is the password, each led by its UTF-8
        // byte count, and then entry 3 with length 1.
        data = data.plus(1.toByte())
        data = data.plus(ssidData.size.toByteArray8()).plus(ssidData)

        val passwordData = password.toByteArray(Charsets.UTF_8)
        data = data.plus(2.toByte())
        data = data.plus(passwordData.size.toByteArray8()).plus(passwordData)

        data = data.plus(3.toByte())
            .plus(1.toByte())

        // Entry 3 holds 1 when immediately is false and 0 when it is true.
        return data.plus(if(!immediately) 1.toByte() else 0.toByte())
    }

    fun makeSetSTAAccountRequest(
        ssid: String,
        password: String,
        saveRouter: Boolean
    ): ByteArray {
        var data = byteArrayOf()
        // value
        val ssidData = ssid.toByteArray(Charsets.UTF_8)
        data = data.plus(1.toByte())
        data = data.plus(ssidData.size.toByteArray8()).plus(ssidData)

        val passwordData = password.toByteArray(Charsets.UTF_8)
        data = data.plus(2.toByte())
        data = data.plus(passwordData.size.toByteArray8()).plus(passwordData)

        data = data.plus(3.toByte())
            .plus(1.toByte())

        // Entry 3 holds 1 when saveRouter is false and 0 when it is true.
        return data.plus(if(!saveRouter) 1.toByte() else 0.toByte())
    }

    fun makeWiFiModeSwitchRequest(mode: WifiMode): ByteArray {
        val data = byteArrayOf()
        // value
        return data.plus(mode.value.toByte())
    }
    // endregion

    // region 日期、水印
    fun makeDateWatermarkSettingRequest(
        photo: Boolean?,
        video: Boolean?
    ): ByteArray {
        // Photo is entry 1 and video is entry 2, each one byte of 1 or 0; a null leaves that
        // setting out, so two nulls give an empty payload.
        var data = byteArrayOf()
        // value
        if (photo != null) {
            data = data.plus(1.toByte())
                .plus(1.toByte())
            data = data.plus(if(photo) 1.toByte() else 0.toByte())
        }
        if (video != null) {
            data = data.plus(2.toByte())
                .plus(1.toByte())
            data = data.plus(if(video) 1.toByte() else 0.toByte())
        }
        return data
    }
    // endregion

    // region 启动文件传送
    fun makeFileTransferControlQuery(): ByteArray {
        // Sub-command 1 followed by two zero bytes and no further value.
        var data = byteArrayOf()
            .plus(1.toByte())
        // value
        return data.plus(byteArrayOf(0, 0))
    }

    fun makeFileTransferStart(mode: WifiMode = WifiMode.P2P): ByteArray {
        // The mode entry is built first as tag 2, length 1 and the mode byte, so its size is 3.
        // The outer payload is sub-command 2, that size through toByteArray16, then the entry.
        var modeData = byteArrayOf()
            .plus(2.toByte())
            .plus(1.toByte())

        modeData = modeData.plus(mode.value.toByte())

        var data = byteArrayOf()
            .plus(2.toByte())
        // value
        return data.plus(modeData.size.toByteArray16()).plus(modeData)
    }

    fun makeFileTransferStop(): ByteArray {
        // Sub-command 3 followed by two zero bytes and nothing after them.
        var data = byteArrayOf()
            .plus(3.toByte())
        // value
        return data.plus(byteArrayOf(0, 0))
    }
    // endregion

    // region OPUS音频
    fun makeStartOPUSRequest(): ByteArray {
        // A fixed four bytes, 1, 0, 2 and 0, that depend on no argument.
        val data = byteArrayOf()
        // value
        val data1 = data
            .plus(1.toByte())
            .plus(0.toByte())
            .plus(2.toByte())
            .plus(0.toByte())
        return data1
    }

    fun makeStopOPUSRequest(): ByteArray {
        // A fixed two bytes, 3 and 0.
        val data = byteArrayOf()
        // value
        val data1 = data
            .plus(3.toByte())
            .plus(0.toByte())
        return data1
    }
    // endregion

    // region 多语言设置
    fun makeLanguageSettingRequest(language: LanguageType): ByteArray {
        val data = byteArrayOf()
        // value
        return data.plus(language.value.toByte())
    }
    // endregion

    // region Device Info
    fun makeGetDeviceInfoRequest(types: Array<GetDeviceInfoType>): ByteArray {
        // Each requested type adds its type byte followed by a 0, so two types give four bytes. An
        // empty array gives an empty payload, and duplicate types are repeated as given.
        var data = byteArrayOf()
        for (type in types) {
            data = data.plus(type.type.toByte()).plus(0.toByte())
        }
        return data
    }
    // endregion
}
