/*
 * Pairs each device info type code with the code used when the same item is notified; items with
 * 255 cannot be looked up by notification.
 */
package com.qy.bluetooth.cmd.lanxun

/**
 * 终端回复信息的Type
 */
enum class GetDeviceInfoType(val type: Int, val notify: Int) {
    None(0, 0),
    BatteryLevel(1, 1),
    Datetime(2, 255),
    BluetoothName(3, 255),

    Volume(6, 4),
    PlayingState(7, 5),
    RunningMode(8, 6),
    WearingState(9, 7),
    VideoRecordingState(0x10, 11),
    AudioRecordingState(0x11, 12),
    PhotoAndRecognizeState(0x12, 255),
    WifiEnabled(0x13, 255),
    APAccount(0x14, 255),
    STAAccount(0x15, 255),
    WifiMode(0x16, 255),
    SyncFileQuantity(0x17, 13),
    StorageInfo(0x18, 255),
    AISupport(0x19, 255),
    FirmwareVersion(0x20, 255),
    AIControl(0x21, 14);

    companion object {
        fun getTypeWith(type: Int): GetDeviceInfoType =
            values().firstOrNull() { it.type == type } ?: None

        fun getTypeWithNotify(notify: Int): GetDeviceInfoType {
            // 255 is shared by many entries, so it is rejected first; otherwise the first match
            // would be Datetime, and any other unknown code also yields None.
            if (notify == 255) return None
            return values().firstOrNull() { it.notify == notify } ?: None
        }
    }
}
