package com.qy.bluetooth.executor.core

/**
 * 蓝牙写数据调度者
 */
interface IBLEDispatcher {
    /**
     * 初始化设备
     */
    fun initDevice()

    /**
     * 上层通知蓝牙已断开，后续不要执行写操作
     */
    fun onConnectionLost()
}
