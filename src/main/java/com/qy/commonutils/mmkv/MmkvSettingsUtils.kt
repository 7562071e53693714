/*
 * Stores and reads app settings as typed key-value pairs. These cover binding state, the bound
 * device's name, MAC address and firmware version, language choices, feature switches, Wi-Fi
 * credentials and FTP details. Each setting is a private key constant plus a save/get pair, and
 * every pair goes through the MMKVUtils instance returned by mmkvUtils(). Save methods return
 * putValue's Boolean unchanged, while get methods pass a default to getValue and repeat it after
 * ?: so the result is never null. The class keeps no state of its own, and its methods need no
 * call order.
 */
package com.qy.commonutils.mmkv

/**
 * The private constructor blocks instantiation, so all access goes through the companion members.
 */
class MmkvSettingsUtils private constructor() {
    companion object {

        /**
         * These key strings are what actually gets stored, so renaming one leaves values saved
         * under the old string unreachable through these methods.
         */
        private const val KEY_IS_BIND = "IS_BIND"
        private const val KEY_USER_ID = "USER_ID"

        // 显示的名字*
        private const val KEY_DEVICE_NAME = "DEVICE_NAME"

        // MAC *
        private const val KEY_MAC_ADDRESS = "MAC_ADDRESS"

        // 固件版本号
        private const val KEY_FIRMWARE_VERSION = "FIRMWARE_VERSION"

        /**
         * The instance is fetched on every call rather than held in a field, so each accessor uses
         * whatever MMKVUtils.getInstance() returns at that moment.
         */
        private fun mmkvUtils() : MMKVUtils {
            return MMKVUtils.getInstance()
        }


        private const val KEY_ENABLE_WEARING_DETECTION = "ENABLE_WEARING_DETECTION"
        @JvmStatic
        fun saveIsBind(isBind: Boolean): Boolean {
            return mmkvUtils().putValue(KEY_IS_BIND,isBind)
        }
        @JvmStatic
        fun getIsBind(): Boolean {
            // Returns false when nothing has been saved, so an explicitly saved false and a
            // never-written key read back the same.
            return mmkvUtils().getValue(KEY_IS_BIND,false)?: false
        }

        @JvmStatic
        fun saveUserID(userID: String): Boolean {
            return mmkvUtils().putValue(KEY_USER_ID,userID)
        }
        @JvmStatic
        fun getUserID(): String {
            // With the empty-string default, a stored empty ID and a missing one read back
            // identically.
            return mmkvUtils().getValue(KEY_USER_ID,"")?: ""
        }

        @JvmStatic
        fun saveDeviceName(deviceName: String): Boolean {
            return mmkvUtils().putValue(KEY_DEVICE_NAME,deviceName)
        }
        @JvmStatic
        fun getDeviceName(): String {
            return mmkvUtils().getValue(KEY_DEVICE_NAME,"")?: ""
        }

        @JvmStatic
        fun saveMacAddress(macAddress: String): Boolean {
            return mmkvUtils().putValue(KEY_MAC_ADDRESS,macAddress)
        }

        @JvmStatic
        fun getMacAddress(): String {
            // When no address has been saved this returns the all-FF string, so a caller cannot
            // tell a saved all-FF address from an absent one.
            return mmkvUtils().getValue(KEY_MAC_ADDRESS,"FF:FF:FF:FF:FF:FF")?: "FF:FF:FF:FF:FF:FF"
        }

        @JvmStatic
        fun saveFirmwareVersion(firmwareVersion: String): Boolean {
            return mmkvUtils().putValue(KEY_FIRMWARE_VERSION,firmwareVersion)
        }
        @JvmStatic
        fun getFirmwareVersion(): String {
            return mmkvUtils().getValue(KEY_FIRMWARE_VERSION,"")?: ""
        }

        @JvmStatic
        fun saveEnableWearingDetection(enableWearingDetection: Boolean): Boolean {
            // Returns putValue's result, so callers can check whether the write reported success.
            return mmkvUtils().putValue(KEY_ENABLE_WEARING_DETECTION,enableWearingDetection)
        }
        @JvmStatic
        fun getEnableWearingDetection(): Boolean {
            return mmkvUtils().getValue(KEY_ENABLE_WEARING_DETECTION,false) ?: false
        }

        private const val KEY_ENABLE_OFFLINE_AS = "ENABLE_OFFLINE_AS"
        @JvmStatic
        fun saveEnableOfflineAS(enableOfflineAS: Boolean): Boolean {
            return mmkvUtils().putValue(KEY_ENABLE_OFFLINE_AS,enableOfflineAS)
        }
        @JvmStatic
        fun getEnableOfflineAS(): Boolean {
            return mmkvUtils().getValue(KEY_ENABLE_OFFLINE_AS,false) ?: false
        }


        // 实时翻译-----------start
        private const val KEY_TRANSLATOR_FROM_LANGUAGE = "TRANSLATOR_FROM_LANGUAGE"

        @JvmStatic
        fun saveTranslatorFromLanguage(translatorFromLanguage: String): Boolean {
            return mmkvUtils().putValue(KEY_TRANSLATOR_FROM_LANGUAGE,translatorFromLanguage)
        }

        @JvmStatic
        fun getTranslatorFromLanguage(): String {
            // Translation defaults to zh-CN as the source and en as the target (see
            // getTranslatorToLanguage). Each side is read independently, so saving only one leaves
            // the other at its default.
            return mmkvUtils().getValue(KEY_TRANSLATOR_FROM_LANGUAGE,"zh-CN")?: "zh-CN"
        }
        private const val KEY_TRANSLATOR_TO_LANGUAGE = "TRANSLATOR_TO_LANGUAGE"
        @JvmStatic
        fun saveTranslatorToLanguage(translatorToLanguage: String): Boolean {
            return mmkvUtils().putValue(KEY_TRANSLATOR_TO_LANGUAGE,translatorToLanguage)
        }

        @JvmStatic
        fun getTranslatorToLanguage(): String {
            return mmkvUtils().getValue(KEY_TRANSLATOR_TO_LANGUAGE,"en")?: "en"
        }
        // 实时翻译-----------end

        // 环境转写-----------start
        private const val KEY_TRANSCRIPTION_FROM_LANGUAGE = "TRANSCRIPTION_FROM_LANGUAGE"
        @JvmStatic
        fun saveTranscriptionFromLanguage(transcriptionFromLanguage: String): Boolean {
            return mmkvUtils().putValue(KEY_TRANSCRIPTION_FROM_LANGUAGE,transcriptionFromLanguage)
        }

        @JvmStatic
        fun getTranscriptionFromLanguage(): String {
            // Transcription uses its own keys with the same zh-CN/en defaults, so changing the
            // translation languages does not affect it, and the reverse also holds.
            return mmkvUtils().getValue(KEY_TRANSCRIPTION_FROM_LANGUAGE,"zh-CN")?: "zh-CN"
        }

        private const val KEY_TRANSCRIPTION_TO_LANGUAGE = "TRANSCRIPTION_TO_LANGUAGE"
        @JvmStatic
        fun saveTranscriptionToLanguage(transcriptionToLanguage: String): Boolean {
            return mmkvUtils().putValue(KEY_TRANSCRIPTION_TO_LANGUAGE,transcriptionToLanguage)
        }

        @JvmStatic
        fun getTranscriptionToLanguage(): String {
            return mmkvUtils().getValue(KEY_TRANSCRIPTION_TO_LANGUAGE,"en")?: "en"
        }
        // 环境转写-----------end

        // 会议纪要-----------start
        private const val KEY_MEETING_MINUTES_FROM_LANGUAGE = "MEETING_MINUTES_FROM_LANGUAGE"
        @JvmStatic
        fun saveMeetingMinutesFromLanguage(meetingMinutesFromLanguage: String): Boolean {
            return mmkvUtils().putValue(KEY_MEETING_MINUTES_FROM_LANGUAGE,meetingMinutesFromLanguage)
        }

        @JvmStatic
        fun getMeetingMinutesFromLanguage(): String {
            // Meeting minutes store only a source language, and this companion has no matching
            // target key.
            return mmkvUtils().getValue(KEY_MEETING_MINUTES_FROM_LANGUAGE,"zh-CN")?: "zh-CN"
        }
        // 会议纪要-----------end
        private const val KEY_AUTO_SAVE_ALBUM = "AUTO_SAVE_ALBUM"
        @JvmStatic
        fun saveAutoSaveAlbum(autoSaveAlbum: Boolean): Boolean {
            return mmkvUtils().putValue(KEY_AUTO_SAVE_ALBUM,autoSaveAlbum)
        }
        @JvmStatic
        fun getAutoSaveAlbum(): Boolean {
            return mmkvUtils().getValue(KEY_AUTO_SAVE_ALBUM, false) ?: false
        }

        // 固件升级
        private const val KEY_SELECT_UPGRADE = "SELECT_UPGRADE"
        @JvmStatic
        fun saveSelectedUpgrade(selectedUpgrade: Boolean): Boolean {
            return mmkvUtils().putValue(KEY_SELECT_UPGRADE,selectedUpgrade)
        }
        @JvmStatic
        fun getSelectedUpgrade(): Boolean {
            // Defaults to false, so an upgrade counts as selected only after
            // saveSelectedUpgrade(true) has been written.
            return mmkvUtils().getValue(KEY_SELECT_UPGRADE, false) ?: false
        }

        // 选择升级的mac
        private const val KEY_UPGRADE_MAC_ADDRESS = "UPGRADE_MAC_ADDRESS"
        @JvmStatic
        fun saveUpgradeMacAddress(upgradeMacAddress: String): Boolean {
            return mmkvUtils().putValue(KEY_UPGRADE_MAC_ADDRESS,upgradeMacAddress)
        }
        @JvmStatic
        fun getUpgradeMacAddress(): String {
            // Uses the same all-FF default as getMacAddress but a separate key, so the upgrade
            // target can differ from the bound device address.
            return mmkvUtils().getValue(KEY_UPGRADE_MAC_ADDRESS,"FF:FF:FF:FF:FF:FF")?: "FF:FF:FF:FF:FF:FF"
        }

        // 是否开启远程vad
        private const val KEY_ENABLE_REMOTE_VAD = "ENABLE_REMOTE_VAD"
        @JvmStatic
        fun saveEnableRemoteVad(enableRemoteVad: Boolean): Boolean {
            return mmkvUtils().putValue(KEY_ENABLE_REMOTE_VAD,enableRemoteVad)
        }
        @JvmStatic
        fun getEnableRemoteVad(): Boolean {
            return mmkvUtils().getValue(KEY_ENABLE_REMOTE_VAD, false) ?: false
        }

        // SSID
        private const val KEY_SSID = "SSID"

        @JvmStatic
        fun saveSSID(ssid: String): Boolean {
            return mmkvUtils().putValue(KEY_SSID,ssid)
        }
        @JvmStatic
        fun getSSID(): String {
            // The SSID and its password (getSSIDPassword) are separate keys with empty defaults,
            // so either can be saved or cleared without touching the other.
            return mmkvUtils().getValue(KEY_SSID,"")?: ""
        }

        // SSID密码
        private const val KEY_SSID_PASSWORD = "SSID_PASSWORD"
        @JvmStatic
        fun saveSSIDPassword(password: String): Boolean {
            // The password is passed to putValue unchanged, with no transformation in this method.
            return mmkvUtils().putValue(KEY_SSID_PASSWORD,password)
        }
        @JvmStatic
        fun getSSIDPassword(): String {
            return mmkvUtils().getValue(KEY_SSID_PASSWORD,"")?: ""
        }

        // ftp 的服务用户名
        private const val KEY_FTP_USER = "FTP_USER"
        @JvmStatic
        fun saveFTPUser(ftpUser: String): Boolean {
            return mmkvUtils().putValue(KEY_FTP_USER,ftpUser)
        }
        @JvmStatic
        fun getFTPUser(): String {
            return mmkvUtils().getValue(KEY_FTP_USER,"")?: ""
        }

        // ftp 服务密码
        private const val KEY_FTP_PASSWORD = "FTP_PASSWORD"
        @JvmStatic
        fun saveFTPPassword(ftpPassword: String): Boolean {
            return mmkvUtils().putValue(KEY_FTP_PASSWORD,ftpPassword)
        }
        @JvmStatic
        fun getFTPPassword(): String {
            return mmkvUtils().getValue(KEY_FTP_PASSWORD,"")?: ""
        }

        // ftp 服务的IP地址
        private const val KEY_FTP_IP_ADDRESS = "FTP_IP_ADDRESS"
        /**
         * The address is kept as a plain String, with no format check before it is stored.
         */
        @JvmStatic
        fun saveFTPIPAddress(ftpIPAddress: String): Boolean {
            return mmkvUtils().putValue(KEY_FTP_IP_ADDRESS,ftpIPAddress)
        }
        @JvmStatic
        fun getFTPIPAddress(): String {
            return mmkvUtils().getValue(KEY_FTP_IP_ADDRESS,"")?: ""
        }

        // ftp 服务的端口号
        private const val KEY_FTP_PORT = "FTP_PORT"
        @JvmStatic
        fun saveFTPPort(ftpPort: Int): Boolean {
            // The port is saved as an Int, not a String like the other FTP fields, so it must be
            // read back through getFTPPort's Int getValue call.
            return mmkvUtils().putValue(KEY_FTP_PORT,ftpPort)
        }
        @JvmStatic
        fun getFTPPort(): Int {
            // Falls back to 21, the standard FTP control port, when no port has been saved.
            return mmkvUtils().getValue(KEY_FTP_PORT,21)?: 21
        }

    }


}
