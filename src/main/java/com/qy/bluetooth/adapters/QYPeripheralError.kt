/*
 * Two failure kinds passed to the delegate's discovery and write callbacks.
 */
package com.qy.bluetooth.adapters

enum class QYPeripheralError {
    PeripheralServiceNotFound,
    CharacteristicWriteFailed
}
