/*
 * Turns each device operation into a queued write: a method gets a payload from CMDMaker, wraps it
 * with CommandBody.makeBodyWith as a Request under one Command, serializes it with makeData, and
 * hands an LXCommandObject using WaitUntilResp queueing to LXSendManager.sharedInstance. Every
 * method passes the same Command to both the body and the command object. No method returns
 * anything, so replies are handled wherever the send manager routes them. Paired start and stop
 * methods share one Command and differ only in payload, and getDeviceBasicInfo calls sendCommand
 * nine times in a fixed order.
 */
package com.qy.bluetooth.executor.lanxun

object LXBluetoothSend {

    /**
     * 恢复出厂设置
     */
    fun resetFactory() {
        // The reset takes no caller input, so its payload comes entirely from CMDMaker.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeResetFactoryRequest()
        // makeBodyWith combines the Command, the Request type and the payload, and makeData then
        // turns that body into the bytes stored as the command's payload.
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.ResetFactory, CommandType.Request, payload)
        // WaitUntilResp supplies the times value that
        // LXCommandObject.shouldRemoveFromQueueAfterTimeout compares with the send count. The
        // timeout stays at the 3_000 ms default.
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.ResetFactory, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 设置媒体音量
     */
    fun setMediaVolume(volume: Int) {
        // volume goes to makeMediaControlRequest unchanged, because this method does no range
        // check on it.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeMediaControlRequest(volume)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.MediaControl, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.MediaControl, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 设置佩戴检测模式
     */
    fun setWearDetectMode(enable: Boolean) {
        // Enabling and disabling send the same WearDetectMode Command, and only the encoded
        // Boolean in the payload differs.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeWearDetectModeRequest(enable)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.WearDetectMode, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.WearDetectMode, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 拍照（可带宽高）
     */
    fun takePicture(width: Int? = null, height: Int? = null) {
        // width and height both default to null, so takePicture() leaves the size choice to
        // makeTakePictureRequest. Either one may be given without the other.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeTakePictureRequest(width, height)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.TakePicture, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.TakePicture, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 开始录视频（可带时长/宽高）
     */
    fun startVideoRecord(duration: Int? = null, width: Int? = null, height: Int? = null) {
        // Any of duration, width and height may be null, and they are forwarded in that order.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeStartVideoRecordingRequest(duration, width, height)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.TakeVideo, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.TakeVideo, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 停止录视频
     */
    fun stopVideoRecord() {
        // Uses the same TakeVideo Command as startVideoRecord, so start and stop are told apart
        // only by the payload.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeStopVideoRecordingRequest()
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.TakeVideo, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.TakeVideo, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 开始录音（可带时长）
     */
    fun startAudioRecord(duration: Int? = null) {
        // A null duration is passed through to makeStartAudioRecordingRequest as it is.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeStartAudioRecordingRequest(duration)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.TakeRecord, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.TakeRecord, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 停止录音
     */
    fun stopAudioRecord() {
        // Shares TakeRecord with startAudioRecord, and only the payload marks this as a stop.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeStopAudioRecordingRequest()
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.TakeRecord, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.TakeRecord, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 拍照并识别
     */
    fun startPhotoAndRecognize(width: Int? = null, height: Int? = null) {
        // Built like takePicture but under TakePhotoAndRecognize, with the same optional width and
        // height.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeTakePhotoAndRecognizeRequest(width, height)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.TakePhotoAndRecognize, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.TakePhotoAndRecognize, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        // setTimeoutSecond clamps to 1 to 6 seconds, so 15 becomes 6_000 ms. That is still double
        // the 3_000 ms default the other commands keep.
        cmd.setTimeoutSecond(15)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 删除单个文件
     */
    fun deleteFileByFilePath(filePath: String) {
        // filePath is handed to CMDMaker as given, with no check for an empty or unknown path
        // here.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeDeleteSingleFileRequest(filePath)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.DeleteFile, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.DeleteFile, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 按类型清空文件
     */
    fun clearFilesByType(fileType: com.qy.bluetooth.cmd.lanxun.MediaFileType) {
        // Takes a MediaFileType instead of a path, and its encoding is left to
        // makeClearFilesByTypeRequest.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeClearFilesByTypeRequest(fileType)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.ClearFiles, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.ClearFiles, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 查询文件传输状态
     */
    fun getFileTransferState() {
        // The query, start and stop methods all use FileTransferController, and only their
        // CMDMaker payloads differ.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeFileTransferControlQuery()
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.FileTransferController, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.FileTransferController, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 开始文件传输
     */
    fun startFileTransfer(mode: com.qy.bluetooth.cmd.lanxun.WifiMode = com.qy.bluetooth.cmd.lanxun.WifiMode.P2P) {
        // mode falls back to WifiMode.P2P when the caller passes nothing.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeFileTransferStart(mode)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.FileTransferController, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.FileTransferController, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 停止文件传输
     */
    fun stopFileTransfer() {
        // Differs from the query and the start only by the makeFileTransferStop payload.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeFileTransferStop()
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.FileTransferController, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.FileTransferController, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 开始 OPUS
     */
    fun startOPUS() {
        // startOPUS and stopOPUS share OPUSControl and differ only in payload.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeStartOPUSRequest()
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.OPUSControl, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.OPUSControl, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 停止 OPUS
     */
    fun stopOPUS() {
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeStopOPUSRequest()
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.OPUSControl, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.OPUSControl, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 设置语言
     */
    fun setLanguage(language: com.qy.bluetooth.cmd.lanxun.LanguageType = com.qy.bluetooth.cmd.lanxun.LanguageType.English) {
        // language falls back to LanguageType.English when omitted.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeLanguageSettingRequest(language)
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.SetLanguage, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.SetLanguage, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }

    /**
     * 获取设备状态并设置设备时间
     */
    fun getDeviceBasicInfo() {
        // Adding or removing an entry here changes how many GetDeviceBasicInfo commands are sent.
        val batchInfoType = arrayOf(
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.BatteryLevel,
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.WearingState,
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.VideoRecordingState,
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.AudioRecordingState,
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.PhotoAndRecognizeState,
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.FirmwareVersion,
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.SyncFileQuantity,
            com.qy.bluetooth.cmd.lanxun.GetDeviceInfoType.Volume
        )

        // makeGetDeviceInfoRequest accepts an array, but each type is wrapped in its own
        // one-element array. As a result, eight separate WaitUntilResp commands go out rather than
        // one.
        for (type in batchInfoType) {
            val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeGetDeviceInfoRequest(arrayOf(type))
            val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.GetDeviceBasicInfo, CommandType.Request, payload)
            val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.GetDeviceBasicInfo, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
            LXSendManager.sharedInstance.sendCommand(cmd)
        }

        // Built after the loop, so this is the ninth command passed to sendCommand.
        // makeSetDateTimeRequest takes no argument, so the time value is produced inside CMDMaker.
        val payload = com.qy.bluetooth.cmd.lanxun.CMDMaker.makeSetDateTimeRequest()
        val cmdBody = CommandBody.makeBodyWith(com.qy.bluetooth.cmd.lanxun.Command.DateTime, CommandType.Request, payload)
        val cmd = LXCommandObject(com.qy.bluetooth.cmd.lanxun.Command.DateTime, cmdBody.makeData(), com.qy.bluetooth.executor.core.SendingQueueType.WaitUntilResp)
        LXSendManager.sharedInstance.sendCommand(cmd)
    }
}
