package com.daltenix.ctc.helper.ms

/**
 * Text buffer of a Microsoft interpretation task; the task only creates it.
 */
class MsTextBuffer
