/*
 * Maps pipeline status codes 0, 1 and 2 to ACK, NACK and RETRY, and any unmatched code also falls
 * back to ACK.
 */
package com.qy.bluetooth.cmd.lanxun

enum class FilePipelineStatus(val value: Int) {
    ACK(0),
    NACK(1),
    RETRY(2);

    companion object {
        fun getStatusWith(value: Int): FilePipelineStatus {
            return entries.find {
                it.value == value
            }?: ACK
        }
    }
}
