/*
 * Maps response codes to AI request outcomes; any unknown code is read as ServiceNotLaunch.
 */
package com.qy.bluetooth.objects

enum class BKAIRequestResp(val value: Int) {
    Allow(0), ServiceNotLaunch(1), ServiceFailure(2), BTRequired(3);
    companion object {

        fun getObject(value: Int): BKAIRequestResp {
            return BKAIRequestResp.entries.firstOrNull() { it.value == value } ?: BKAIRequestResp.ServiceNotLaunch
        }

    }
}
