/*
 * Holds the event type names that the bridges send as eventType. The mediator passes
 * dialogLoading, dialogDismiss, dialogInfo and dialogConnectSsid as literal strings, so these
 * values must stay equal to them.
 */
package com.prisatro.dzz.flutterPlatform

object PlatformEventType {
    internal const val LOG = "log"
    internal const val USER_INFO = "userInfo"
    internal const val DIALOG_SUCCEED = "dialogSucceed"
    internal const val DIALOG_FAILED = "dialogFailed"
    internal const val DIALOG_INFO = "dialogInfo"
    internal const val DIALOG_LOADING = "dialogLoading"
    internal const val DIALOG_PROGRESS = "dialogProgress"
    internal const val DIALOG_DISMISS = "dialogDismiss"
    internal const val DIALOG_CONNECT_SSID = "dialogConnectSsid"
    internal const val CLEAR_ALL_USER_DATA = "clearAllUserData"
    internal const val SET_APP_LANGUAGE = "setAppLanguage"
    internal const val GET_APP_LANGUAGE = "getAppLanguage"
}
