/*
 * Holds a no-argument lambda whose empty body just returns Unit.
 */
package com.daltenix.eyeEar.apis

val EApiCoreStartSimultaneousInterpretationByMsSdk2 = {

}
