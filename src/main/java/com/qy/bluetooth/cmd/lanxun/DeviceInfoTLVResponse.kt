/*
 * Turns a device-info TLV payload into one snapshot of battery, volume, playback, mode, wear,
 * recording, Wi-Fi, media counts, storage, AI support, firmware and AI-control state. getTLVFrom
 * and getNotifyFrom each build a fresh instance and split the payload with ResponseTLV.parseFrom.
 * Each entry's type is mapped to a GetDeviceInfoType, through getTypeWith or getTypeWithNotify
 * respectively, and its value is decoded into the matching field. updateProperties records which
 * kinds the payload actually carried, so callers and printUpdateInfo can tell reported fields from
 * untouched defaults. Any field not present in the payload keeps its initial value.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger

class DeviceInfoTLVResponse {
    /**
     * Each battery slot starts at BatteryInfo.default() and is replaced only when a BatteryLevel
     * value long enough to reach that slot arrives; a 1-byte value replaces leftBattery alone.
     */
    var leftBattery: BatteryInfo = BatteryInfo.default()
    var rightBattery: BatteryInfo = BatteryInfo.default()
    var caseBattery: BatteryInfo = BatteryInfo.default()

    /**
     * Volume and the state fields below hold the first value byte read unsigned (0 to 255);
     * because 0 is also the default, check updateProperties to tell a reported 0 from an absent
     * one.
     */
    var volume: Int = 0

    var playingState: Int = 0

    var runningMode: Int = 0

    var wearingState: Int = 0
    var videoRecordingState: Int = 0
    var audioRecordingState: Int = 0
    var photoAndRecognizeState: Int = 0

    /**
     * Set true when the first value byte is non-zero.
     */
    var wifiEnabled: Boolean = false

    var wifiMode: WifiMode = WifiMode.AP

    var syncFileQuantity: MediaFileQuantity = MediaFileQuantity()

    var storageInfo: StorageInfo = StorageInfo()

    var aiSupport: AIFunctionInfo = AIFunctionInfo()


    var firmwareVersion : FirmwareInfo = FirmwareInfo()

    /**
     * Unlike the other state fields this is read as a signed byte, so 0xFF is stored as -1, not
     * 255.
     */
    var aiControlState : Int = 0

    //需要区分本次get的属性
    val updateProperties: MutableSet<GetDeviceInfoType> = mutableSetOf()

    /**
     * Builds one multi-line string framed by two star rules and logs it with a single QYLogger.d
     * call. A line is added only for each kind in updateProperties, so defaults for absent kinds
     * never appear; with an empty set only the header and the rules are logged.
     */
    fun printUpdateInfo() {
        // 拼接后一次性输出到日志
        var message = "*********************************************************\n"
        message += "* DeviceInfoTLVResponse Update: ${updateProperties.joinToString(", ")}\n"
        if (updateProperties.contains(GetDeviceInfoType.BatteryLevel)) {
            // Any battery status other than BatteryInfo.Status.Charging is printed as Not
            // Charging.
            message += "* BatteryLevel: left=${leftBattery.level}% ${if (leftBattery.status == BatteryInfo.Status.Charging) "(Charging)" else "(Not Charging)"}, right=${rightBattery.level}% ${if (rightBattery.status == BatteryInfo.Status.Charging) "(Charging)" else "(Not Charging)"}, case=${caseBattery.level}% ${if (caseBattery.status == BatteryInfo.Status.Charging) "(Charging)" else "(Not Charging)"}\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.Volume)) {
            message += "* Volume: $volume\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.PlayingState)) {
            message += "* PlayingState: $playingState\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.RunningMode)) {
            message += "* RunningMode: $runningMode\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.WearingState)) {
            message += "* WearingState: $wearingState\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.VideoRecordingState)) {
            message += "* VideoRecordingState: $videoRecordingState\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.AudioRecordingState)) {
            message += "* AudioRecordingState: $audioRecordingState\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.PhotoAndRecognizeState)) {
            message += "* PhotoAndRecognizeState: $photoAndRecognizeState\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.WifiEnabled)) {
            message += "* WifiEnabled: $wifiEnabled\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.WifiMode)) {
            message += "* WifiMode: $wifiMode\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.SyncFileQuantity)) {
            message += "* SyncFileQuantity: all=${syncFileQuantity.allQuantity}, photo=${syncFileQuantity.photoQuantity}, video=${syncFileQuantity.videoQuantity}, audio=${syncFileQuantity.audioQuantity}\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.StorageInfo)) {
            message += "* StorageInfo: total=${storageInfo.totalStorage}KB, used=${storageInfo.usedStorage}KB, available=${storageInfo.availableStorage}KB, photoQuantity=${storageInfo.photoQuantity}, videoQuantity=${storageInfo.videoQuantity}, audioQuantity=${storageInfo.audioQuantity}\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.AISupport)) {
            // license 不写入日志，只标明是否存在
            message += "* AISupport: supportAI=${aiSupport.supportAI}, supportPictureRecognition=${aiSupport.supportPictureRecognition}, CID=${aiSupport.CID}, BID=${aiSupport.BID}, PID=${aiSupport.PID}, authType=${aiSupport.authType}, license=${if (aiSupport.license.isNullOrEmpty()) "" else "***"}\n"
        }

        if (updateProperties.contains(GetDeviceInfoType.FirmwareVersion)) {
            message += "* FirmwareVersion: supportOTA=${firmwareVersion.supportOTA}, supportMcuOTA=${firmwareVersion.supportMcuOTA}, supportMediaOTA=${firmwareVersion.supportMediaOTA}, mcuVersion=${firmwareVersion.mcuVersion}, mediaVersion=${firmwareVersion.mediaVersion}, mcuOTAType=${firmwareVersion.mcuOTAType}, mediaOTAType=${firmwareVersion.mediaOTAType}\n"
        }

        // Prints aiControlState as stored, so a signed value such as -1 can appear here.
        if (updateProperties.contains(GetDeviceInfoType.AIControl)) {
            message += "* AIControl: state=$aiControlState\n"
        }

        message += "*********************************************************"
        QYLogger.d("DeviceInfoTLVResponse", message)
    }


    companion object {
        /**
         * Decodes a get response. Entries are handled in payload order, so if one type appears
         * twice the later entry overwrites the field. A type that getTypeWith does not know
         * resolves to None, is kept out of updateProperties and falls into the else branch, which
         * logs it and moves on.
         */
        fun getTLVFrom(payload: ByteArray): DeviceInfoTLVResponse {
            val info = DeviceInfoTLVResponse()
            val responseTLVList = ResponseTLV.parseFrom(payload)
            responseTLVList.forEach {
                val type = it.type
                val getType = GetDeviceInfoType.getTypeWith(type)
                // Only recognised kinds enter the set; a kind is added before its value is decoded
                // and may be removed again by the battery branch.
                if (getType != GetDeviceInfoType.None) {
                    info.updateProperties.add(getType)
                }
                when (getType) {
                    GetDeviceInfoType.BatteryLevel -> {
                        val value = it.value
                        // A battery value must be 1 to 3 bytes, one per slot in left, right, case
                        // order. An empty or longer value is parsed as nested TLV only for the
                        // warning log, and BatteryLevel is dropped from the set so no battery
                        // update is reported. For example, a 2-byte value updates left and right
                        // and leaves case at its default.
                        if (value.size !in 1..3) {
                            // 长度不符合电量格式：记录嵌套 TLV 后跳过，不更新电量
                            val nested = com.qy.bluetooth.cmd.lanxun.ResponseTLV.parseFrom(value)
                            com.qy.bluetooth.tools.QYLogger.w(
                                "RESPONSE-PARSE",
                                "skip unexpected notify battery payload=${value.toHexString()} nested=${nested.joinToString(prefix = "[", postfix = "]") { n -> "{type=${n.type},len=${n.length},value=${n.value.toHexString()}}" }}",
                            )
                            info.updateProperties.remove(GetDeviceInfoType.BatteryLevel)
                        } else {
                            // Masking with 0xFF keeps bytes above 127 positive before they reach
                            // BatteryInfo.getBatteryInfoFrom, e.g. 0xE4 becomes 228 rather than
                            // -28.
                            info.leftBattery = BatteryInfo.getBatteryInfoFrom(value[0].toInt() and 0xFF)
                            if (value.size >= 2) {
                                info.rightBattery = BatteryInfo.getBatteryInfoFrom(value[1].toInt() and 0xFF)
                            }
                            if (value.size >= 3) {
                                info.caseBattery = BatteryInfo.getBatteryInfoFrom(value[2].toInt() and 0xFF)
                            }
                        }
                    }
                    GetDeviceInfoType.Volume -> {
                        val value = it.value
                        // Single-byte kinds read only value[0]: extra bytes are ignored, and an
                        // empty value throws IndexOutOfBoundsException, which ends the whole parse
                        // with no result.
                        info.volume = value[0].toInt().and(0xFF)
                    }
                    GetDeviceInfoType.PlayingState -> {
                        val value = it.value
                        info.playingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.RunningMode -> {
                        val value = it.value
                        info.runningMode = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.WearingState -> {
                        val value = it.value
                        info.wearingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.VideoRecordingState -> {
                        val value = it.value
                        info.videoRecordingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.AudioRecordingState -> {
                        val value = it.value
                        info.audioRecordingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.PhotoAndRecognizeState -> {
                        val value = it.value
                        info.photoAndRecognizeState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.WifiEnabled -> {
                        val value = it.value
                        // Any non-zero byte, including one that is negative when read signed,
                        // counts as enabled.
                        info.wifiEnabled = value[0].toInt() != 0
                    }

                    GetDeviceInfoType.WifiMode -> {
                        val value = it.value
                        // WifiMode.getModeWith receives the unsigned byte and decides which mode
                        // it names.
                        info.wifiMode = WifiMode.getModeWith(value[0].toInt().and(0xFF))
                    }
                    GetDeviceInfoType.SyncFileQuantity -> {
                        val value = it.value
                        // Multi-byte kinds pass the whole value to their own parser, which owns
                        // the layout and any length handling.
                        info.syncFileQuantity = MediaFileQuantity.getMediaFileQuantityFrom(value)
                    }
                    GetDeviceInfoType.StorageInfo -> {
                        val value = it.value
                        info.storageInfo = StorageInfo.getStorageInfoFrom(value)
                    }
                    GetDeviceInfoType.AISupport -> {
                        val value = it.value
                        info.aiSupport = AIFunctionInfo.getAIFunctionInfoFrom(value)
                    }
                    GetDeviceInfoType.FirmwareVersion -> {
                        val value = it.value
                        info.firmwareVersion = FirmwareInfo.getFirmwareInfoFrom(value)
                    }
                    GetDeviceInfoType.AIControl -> {
                        val value = it.value
                        // No 0xFF mask here, so a byte of 0x80 is stored as -128.
                        info.aiControlState = value[0].toInt()
                    }
                    else -> {
                        // Reached for None and for any other GetDeviceInfoType without a branch
                        // here; the entry is logged and skipped, leaving every field unchanged.
                        QYLogger.w("RESPONSE-PARSE", "我尼玛～ unknown type ${type} in DeviceInfoTLVResponse. skip.")
                    }
                }
            }

            // Makes sure the returned set never contains None, whatever the branches above did.
            if (info.updateProperties.contains(GetDeviceInfoType.None)) {
                info.updateProperties.remove(GetDeviceInfoType.None)
            }
            return info
        }

        /**
         * 解析设备 Notify payload。
         *
         * 与 [getTLVFrom] 不同，notify 用 [GetDeviceInfoType.getTypeWithNotify] 识别 type。
         * 解析逻辑与 getTLVFrom 对每种类型完全一致。
         */
        fun getNotifyFrom(payload: ByteArray): DeviceInfoTLVResponse {
            val info = DeviceInfoTLVResponse()
            val responseTLVList = ResponseTLV.parseFrom(payload)
            responseTLVList.forEach {
                val type = it.type
                // Only type resolution differs from getTLVFrom; every branch below mirrors it, so
                // a change to one decoder should be copied to the other.
                val getType = GetDeviceInfoType.getTypeWithNotify(type)
                if (getType != GetDeviceInfoType.None) {
                    info.updateProperties.add(getType)
                }

                // Every entry is logged at debug level before it is decoded, including unknown
                // ones and battery values that are later rejected.
                com.qy.bluetooth.tools.QYLogger.d("ResponseTLV", "parse notify tlv, getType=${getType} value=${it.value.toHexString()}")

                when (getType) {
                    GetDeviceInfoType.BatteryLevel -> {
                        val value = it.value
                        // Same 1-to-3-byte battery rule as in getTLVFrom: other lengths are logged
                        // with their nested TLV view and BatteryLevel is removed from the set.
                        if (value.size !in 1..3) {
                            val nested = com.qy.bluetooth.cmd.lanxun.ResponseTLV.parseFrom(value)
                            com.qy.bluetooth.tools.QYLogger.w(
                                "RESPONSE-PARSE",
                                "skip unexpected notify battery payload=${value.toHexString()} nested=${nested.joinToString(prefix = "[", postfix = "]") { n -> "{type=${n.type},len=${n.length},value=${n.value.toHexString()}}" }}",
                            )
                            info.updateProperties.remove(GetDeviceInfoType.BatteryLevel)
                        } else {
                            // Left always comes from the first byte; right and case are filled
                            // only when the value reaches their index.
                            info.leftBattery = BatteryInfo.getBatteryInfoFrom(value[0].toInt() and 0xFF)
                            if (value.size >= 2) {
                                info.rightBattery = BatteryInfo.getBatteryInfoFrom(value[1].toInt() and 0xFF)
                            }
                            if (value.size >= 3) {
                                info.caseBattery = BatteryInfo.getBatteryInfoFrom(value[2].toInt() and 0xFF)
                            }
                        }
                    }

                    GetDeviceInfoType.Volume -> {
                        val value = it.value
                        // An empty value throws here just as in getTLVFrom.
                        info.volume = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.PlayingState -> {
                        val value = it.value
                        info.playingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.RunningMode -> {
                        val value = it.value
                        info.runningMode = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.WearingState -> {
                        val value = it.value
                        info.wearingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.VideoRecordingState -> {
                        val value = it.value
                        info.videoRecordingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.AudioRecordingState -> {
                        val value = it.value
                        info.audioRecordingState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.PhotoAndRecognizeState -> {
                        val value = it.value
                        info.photoAndRecognizeState = value[0].toInt().and(0xFF)
                    }

                    GetDeviceInfoType.WifiEnabled -> {
                        val value = it.value
                        info.wifiEnabled = value[0].toInt() != 0
                    }

                    GetDeviceInfoType.WifiMode -> {
                        val value = it.value
                        info.wifiMode = WifiMode.getModeWith(value[0].toInt().and(0xFF))
                    }

                    GetDeviceInfoType.SyncFileQuantity -> {
                        val value = it.value
                        info.syncFileQuantity = MediaFileQuantity.getMediaFileQuantityFrom(value)
                    }

                    GetDeviceInfoType.StorageInfo -> {
                        val value = it.value
                        info.storageInfo = StorageInfo.getStorageInfoFrom(value)
                    }

                    GetDeviceInfoType.AISupport -> {
                        val value = it.value
                        info.aiSupport = AIFunctionInfo.getAIFunctionInfoFrom(value)
                    }

                    GetDeviceInfoType.FirmwareVersion -> {
                        val value = it.value
                        info.firmwareVersion = FirmwareInfo.getFirmwareInfoFrom(value)
                    }

                    GetDeviceInfoType.AIControl -> {
                        val value = it.value
                        // Read signed, as in getTLVFrom.
                        info.aiControlState = value[0].toInt()
                    }

                    else -> {
                        // Unknown notify types are logged and skipped without changing any field.
                        QYLogger.w("RESPONSE-PARSE", "我尼玛～ unknown type ${type} in DeviceInfoTLVResponse. skip.")
                    }
                }
            }

            // Makes sure the returned set never contains None.
            if (info.updateProperties.contains(GetDeviceInfoType.None)) {
                info.updateProperties.remove(GetDeviceInfoType.None)
            }
            return info
        }
    }
}
