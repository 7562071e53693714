package com.daltenix.eyeEar.data

import java.io.File

/**
 * OSSAccessKeyId (File) and oSSAccessKeyId (String) differ only in first-letter case;
 * success_action_status defaults to "200".
 */
data class MeetBody(
    val name: String?=null,  //录音名字
    val policy: String?=null,  //上传obs所需
    val OSSAccessKeyId: File?=null, //上传obs所需
    // getter renamed to avoid clashing with OSSAccessKeyId's getter
    @get:JvmName("getOSSAccessKeyId_2")
    val oSSAccessKeyId: String?=null, //上传obs所需
    val signature: String?=null, //上传obs所需
    val key: String?=null, //上传obs所需
    val file: File?=null, //音频timestamp.file
    val success_action_status: String? = "200"  //上传obs所需
)
