package com.galvozo.fota.ble

/**
 * FOTA BLE 直通通道事件监听
 */
interface FotaBleEventListener {
    /** BLE 直通通讯已就绪，可以开始下载 */
    fun onBluetoothReady()
    /** BLE 直通通讯接收到数据 */
    fun onReceive(data: ByteArray)
    /** BLE 直通通讯发送数据回调 */
    fun onSend(data: ByteArray?)
}
