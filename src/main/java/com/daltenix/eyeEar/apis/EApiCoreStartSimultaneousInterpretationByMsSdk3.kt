/*
 * Lambda taking device address, name, IP and nullable port; its body is empty.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationByMsSdk3 = { deviceAddress:String,deviceName:String,deviceIp:String,serverPort:Int? ->

}
