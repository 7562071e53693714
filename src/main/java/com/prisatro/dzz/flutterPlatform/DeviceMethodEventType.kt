package com.prisatro.dzz.flutterPlatform

/**
 * @name DeviceMethodEventType
 * @descripttion methodChannel 事件类型定义
 */
object DeviceMethodEventType {
    // 传递的数据结构
    // call 传给kotlin 时使用
    // message/Result 传给dart 时使用
    internal const val STOP_SCAN = "stopScan"
    /**
     * Values are the wire names on the channel. Changing a string breaks the Dart side even if the
     * constant keeps its name.
     */
    internal const val START_SCAN = "startScan"
    internal const val CONNECT_TO_DEVICE = "connectToDevice" // 连接设备, call:{String deviceMacAddress, bool autoConnect}
    // message: 蓝牙回调信息

    internal const val AUDIO_RECORDING_STATE = "audioRecordingState" // 音频录制状态改变返回: message: 字符串和数字 ；result: successData: 字符串
    internal const val VIDEO_RECORDING_STATE = "videoRecordingState" // 视频录制状态改变返回: message: 字符串和数字; result: successData: 字符串
    internal const val LOCAL_MEDIA_FILES = "localMediaFiles" // 本地媒体图片和录像文件改变返回: message: 字典数组 result: successData: 字典数组
    internal const val VIDEO_RECORDING_CONFIG = "videoRecordingConfig" // 视频录制配置改变返回: message: 字典; result: successData: 字典
    internal const val AUDIO_RECORDING_CONFIG = "audioRecordingConfig" // 音频录制改变返回: message: 字典； result: successData:字典
    internal const val AI_CONTROL =  "aiControl"// AI控制
    internal const val OTA_STATUS = "otaStatus" // ota 控制返回  message: 字符串 和 数字
    internal const val NETWORK_STATUS = "networkStatus" // 网络状态返回  message: 字符串
    /**
     * Success and failure of an export arrive as two separate events; see
     * EXPORT_LOCAL_MEDIA_FILES_FAILED.
     */
    internal const val EXPORT_LOCAL_MEDIA_FILES = "exportLocalMediaFiles" // 导出图片、视频成功返回: message 空
    internal const val HOT_SPOT_FAIL_TIP = "hotSpotFailTip" // 开启热点错误信息返回  message: 字符串
    /**
     * The setter pairs with GET_ALBUM_AUTO_SAVE_TO_GALLERY, which is defined further down.
     */
    internal const val SET_ALBUM_AUTO_SAVE_TO_GALLERY = "setAlbumAutoSaveToGallery" // 媒体本地保存状态返回
    internal const val SYNC_FILE_QUANTITY = "syncFileQuantity" // 同步文件数量返回
    internal const val FILE_TRANSFER_STATUS = "fileTransferStatus" // 文件传输返回
    internal const val AI_IMAGE_TRANSFER_STATE = "aiImageTransferState"
    /**
     * The value reads "photoAndRecognizeState", which differs from the constant name. Dart must
     * use the value.
     */
    internal const val PHOTO_RECOGNIZE_STATE = "photoAndRecognizeState" // 拍照并且识别的状态
    internal const val FIRMWARE_VERSION = "firmwareVersion" // 固件版本更新返回
    internal const val BATTERY = "battery" // 电量返回
    internal const val BONDED_DEVICE_LIST = "bondedDeviceList" // 蓝牙绑定的设备列表返回
    internal const val DISCOVER_DEVICE_LIST = "discoverDeviceList" // 蓝牙扫描到的设备列表返回
    internal const val IS_CONNECTED = "isConnected" // 设备连接状态返回  message bool
    internal const val IS_BIND = "isBind" // 设备绑定状态返回  message bool
    internal const val MAC_ADDRESS = "macAddress" // mac地址返回  message 字符串

    internal const val DEVICE_NAME = "deviceName" // 设备名称返回  message 字符串
    internal const val SYNC_MAGIC_LOCATION_CONTEXT = "syncMagicLocationContext" // 同步地图指令
    internal const val UNBIND_DEVICE = "unbindDevice" // 解绑设备

    /**
     * The upgrade is started here, and its progress arrives under BLE_FOTA_STATUS.
     */
    internal const val START_BLE_FOTA = "startBleFota" // 启动 BLE 升级
    internal const val BLE_FOTA_STATUS = "bleFotaStatus" // BLE 升级状态回调
    /**
     * The wakeup entries run as a lifecycle: init, then dataset, then session start, then audio
     * writes, then session end, then uninit.
     */
    internal const val INIT_WAKEUP = "initWakeup" // 初始化唤醒
    internal const val UNINIT_WAKEUP = "uninitWakeup" // 卸载唤醒
    internal const val SPECIFY_WAKEUP_DATASET = "specifyWakeupDataset" // 指定唤醒数据集
    internal const val START_WAKEUP_SESSION = "startWakeupSession" // 开始唤醒会话
    internal const val END_WAKEUP_SESSION = "endWakeupSession" // 结束唤醒会话
    internal const val WRITE_WAKEUP_AUDIO = "writeWakeupAudio" // 分片写入音频
    internal const val WAKEUP_RESULT = "wakeupResult" // 获取唤醒结果
    internal const val WAKEUP_AUTH_STATE = "wakeupAuthState" // 获取授权状态
    internal const val SET_WAKEUP_LOG_INFO = "setWakeupLogInfo" // 设置唤醒打印信息
    internal const val WAKEUP_ERROR = "wakeupError" // 获取错误信息
    internal const val WAKEUP_ENGINE_EVENT = "wakeupEngineEvent" // 引擎事件回调
    internal const val GET_ALBUM_AUTO_SAVE_TO_GALLERY = "getAlbumAutoSaveToGallery" // 获取是否自动保存到相册服务
    internal const val FORCED_UPGRADE = "forcedUpgrade" // 强制升级
    /**
     * Pairs with COLLECTED_LOCAL_MEDIA_IDS, which carries the collected ids.
     */
    internal const val SET_COLLECTED_LOCAL_MEDIA_FILES = "setCollectedLocalMediaFiles"
    internal const val COLLECTED_LOCAL_MEDIA_IDS = "collectedLocalMediaIds"
    internal const val EXPORT_LOCAL_MEDIA_FILES_FAILED = "exportLocalMediaFilesFailed" // 导出文件错误回调
    internal const val WIFI_STATE = "wifiState" // wifi传输状态
    internal const val OPEN_WIFI_SETTINGS = "openWifiSettings" // 打开wifi配置
    internal const val LOAD_WAKEUP_KEYWORD_FILE = "loadWakeupKeywordFile" // 加载唤醒文件
    internal const val OPEN_BLUETOOTH_SETTINGS = "openBluetoothSettings"
    internal const val FILE_UPDATE_AVAILABLE = "fileUpdateAvailable"
    internal const val OFFLINE_AS = "offlineAS" // 离线AS
    internal const val FUNCTION_SUPPORT = "functionSupport"
}
