/*
 * Log severity; QYLogger maps each value to Log.d, i, w or e.
 */
package com.qy.bluetooth.interfaces

enum class QYLogLevel {
    Debug, Info, Warn, Error
}
