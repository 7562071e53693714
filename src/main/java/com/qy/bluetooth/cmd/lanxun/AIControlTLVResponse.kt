/*
 * Declares an empty class with no properties, parameters or methods.
 */
package com.qy.bluetooth.cmd.lanxun

class AIControlTLVResponse
