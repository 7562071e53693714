package com.daltenix.eyeEar.interfaces

/**
 * Result of a streamed request: onSuccess once per chunk, onFail when the request fails.
 */
interface IResultCallback {
    fun onFail(code: Int?, error: String?)
    fun onSuccess(json: String?)
}
