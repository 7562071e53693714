/*
 * Lambda taking two server URLs, a language map, mode and nullable entityId; its body is empty.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationByMicrophone4 = { micWSServerUrl: String, langPair: Map<String, String>, tranMode: String, entityId: Int?, getzWSServerUrl: String ->

}
