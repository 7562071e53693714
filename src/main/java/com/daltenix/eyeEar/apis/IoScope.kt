/*
 * Each call returns a new CoroutineScope on Dispatchers.IO for blocking network work.
 */
package com.daltenix.eyeEar.apis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal fun createIoScope() = CoroutineScope(Dispatchers.IO)
