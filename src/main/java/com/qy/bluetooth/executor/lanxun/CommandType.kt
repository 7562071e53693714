/*
 * Maps the frame type byte: 1 request, 2 response, 3 notify; unknown values become Request.
 */
package com.qy.bluetooth.executor.lanxun

enum class CommandType(val rawValue: Int) {
    Request(1),
    Response(2),
    Notify(3);

    companion object {
        fun getCommandTypeWith(rawValue: Int): CommandType {
            return entries.firstOrNull { it.rawValue == rawValue } ?: Request
        }
    }
}
