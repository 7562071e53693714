/*
 * Checks that with a BleFileLogListener installed and console output off, a warning from QYLogger
 * lands in the one file under the app's external BLELogs folder, named with the ble_log_ prefix
 * and written as level, tag and message.
 */
package com.qy.bluetooth.tools

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BleFileLogListenerTest {
    @After
    fun tearDown() = QYLogger.setLogListener(null)

    @Test
    fun everyBluetoothLogLineGoesToTheBleLogFile() {
        val context = RuntimeEnvironment.getApplication()
        QYLogger.setLogListener(BleFileLogListener(context))
        QYLogger.setConsoleEnabled(false)
        QYLogger.w("Central", "link lost")

        val log = File(context.getExternalFilesDir(null), "BLELogs").listFiles()!!.single()
        assertTrue(log.name.startsWith("ble_log_"))
        assertTrue(log.readText().contains("[Warn] Central: link lost"))
    }
}
