/*
 * Maps each protocol command to its integer key, and turns a received key back into a command.
 * Device control keys start at 0x20, while the query and notification keys are 0x10 and 0x11.
 */
package com.qy.bluetooth.cmd.lanxun

enum class Command(val key: Int) {
    NONE(0x0),

    // Device control
    EQSetting(0x20),
    MediaControl(0x21),
    KeyFunction(0x22),
    ShutdownByScheduled(0x23),
    ResetFactory(0x24),
    ModeSetting(0x25),
    WearDetectMode(0x26),
    FindDevice(0x2A),
    SetBluetoothGattName(0x2B),
    NCMode(0x2C),
    NCLevel(0x2D),
    TPLevel(0x2E),
    DateTime(0x2F),
    TakePicture(0x30),
    TakeVideo(0x31),
    TakeRecord(0x32),
    TakePhotoAndRecognize(0x33),
    DeleteFile(0x34),
    ClearFiles(0x35),
    WiFiControl(0x36),
    APSetting(0x37),
    STASetting(0x38),
    WifiModeSwitch(0x39),
    DateWatermark(0x3A),
    FileTransferController(0x3B),
    OPUSControl(0x3C),
    SetLanguage(0x3E),

    // Device information query
    GetDeviceBasicInfo(0x10),

    // Status notification
    NotifyDeviceInfo(0x11);

    companion object {
        fun getCommandWith(key: Int): Command {
            // Linear search over the entries; a key with no match, such as 0x3D, falls back to
            // NONE, as does key 0.
            return Command.entries.find {
                it.key == key
            } ?: NONE
        }
    }
}
