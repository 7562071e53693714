/*
 * Declares an empty singleton object in the executor core package.
 */
package com.qy.bluetooth.executor.core

object SendingExecutor {
}
