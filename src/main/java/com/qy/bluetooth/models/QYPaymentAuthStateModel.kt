/*
 * Builds a payment auth state model from the first byte of a device payload.
 */
package com.qy.bluetooth.models

class QYPaymentAuthStateModel {

    var offlineAuthState: Int = 0

    companion object {
        internal fun getModel(value: ByteArray): QYPaymentAuthStateModel {
            val ret = QYPaymentAuthStateModel()
            // Masking keeps the byte unsigned, so -1 becomes 255; an empty array throws.
            ret.offlineAuthState = value[0].toInt().and(255)
            return ret
        }
    }
}
