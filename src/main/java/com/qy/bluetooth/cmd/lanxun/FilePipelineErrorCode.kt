package com.qy.bluetooth.cmd.lanxun

enum class FilePipelineErrorCode(val value: Int) {
    Succeed(0),
    Error(1),
    CRCError(2),
    Canceled(3),
    Timeout(4),
    OutOfOrder(5),
    Rejected(6),
    ResourceBusy(7),
    FileIntegrityCheckFailed(8);

    companion object {
        /**
         * Any value not listed here, including negative ones, is reported as Succeed.
         */
        fun getErrorCodeWith(value: Int): FilePipelineErrorCode {
            return FilePipelineErrorCode.entries.find {
                it.value == value
            }?: Succeed
        }
    }
}
