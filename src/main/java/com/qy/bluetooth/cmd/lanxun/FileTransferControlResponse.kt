/*
 * Decodes a control response from a byte array into one mutable object and can write that object
 * to the debug log. getResponseWith parses a top-level TLV list and reads each entry's value as a
 * nested TLV list. Entry types 1, 2 and 3 carry control fields: status, Wi-Fi mode, AP and P2P
 * credentials, and connection state. Entry type 4 carries web-service details. Every recognised
 * nested field sets its property and adds a FileTransferRequestType to requestTypeList, which lets
 * printInfo and callers tell received values from defaults. The is* properties and
 * hasReadyServiceInfo are derived after parsing from controlType, hasServiceInfoPayload and
 * serviceInfo.
 */
package com.qy.bluetooth.cmd.lanxun

import com.qy.bluetooth.tools.QYLogger
import com.qy.bluetooth.tools.toInt

class FileTransferControlResponse {
    /**
     * Records which nested fields actually arrived. It accumulates across all top-level entries
     * and is never cleared during parsing.
     */
    var requestTypeList = mutableSetOf<FileTransferRequestType>()

    var status: FileTransferStatus = FileTransferStatus.Stopped
    /**
     * Stays -1 unless a top-level entry of type 1, 2 or 3 appears, and when there are several such
     * entries the last one wins.
     */
    var controlType = -1
    var hasControlPayload = false
    var hasServiceInfoPayload = false
    var wifiMode: WifiMode = WifiMode.AP
    var p2pInfo: P2PInfo? = null
    var isConnected: Boolean = false
    var serviceInfo: ServiceInfo? = null
    var apSsid = ""
    var apPassword = ""

    /**
     * Derived only from controlType: 1 means query, 2 means start and 3 means stop, and the
     * default -1 makes all three false.
     */
    val isQueryResponse: Boolean
        get() = (controlType == 1)

    val isStartResponse: Boolean
        get() = (controlType == 2)

    val isStopResponse: Boolean
        get() = (controlType == 3)

    /**
     * Becomes true as soon as any type-4 entry is parsed, even when its host or path is empty;
     * hasReadyServiceInfo is the stricter check.
     */
    val isWifiReadyNotify: Boolean
        get() = hasServiceInfoPayload

    /**
     * Returns true only for a parsed serviceInfo with a non-blank host and path. Port and protocol
     * are not checked, and a null serviceInfo gives false.
     */
    fun hasReadyServiceInfo(): Boolean =
        serviceInfo?.let { it.host.isNotBlank() && it.path.isNotBlank() }?: false

    fun printInfo() {
        var info = "*********************************************************\n"
        info += "* FileTransferControlResponse:\n"

        val typeDesc = when (controlType) {
            1 -> "Response of Start"
            2 -> "Response of Result"
            3 -> "Response of Stop"
            else -> "Response But Unknown"
        }
        info += "** controlType: $typeDesc\n"

        info += "** hasControlPayload: ${hasControlPayload}\n"
        info += "** hasServiceInfoPayload: ${hasServiceInfoPayload}\n"

        // Status and mode are printed only when requestTypeList shows they were received, because
        // their defaults Stopped and AP would otherwise look like real values.
        if (requestTypeList.contains(FileTransferRequestType.Status)) {
            info += "** status: $status\n"
        }

        if (requestTypeList.contains(FileTransferRequestType.Mode)) {
            info += "** wifiMode: $wifiMode\n"
        }

        // The AP block appears when either credential is non-blank. A non-empty password is shown
        // as asterisks and an empty one prints as empty.
        if (apSsid.isNotBlank() || apPassword.isNotBlank()) {
            info += "** apInfo:\n"
            info += "*** ssid: ${apSsid}\n"
            info += "*** password: ${if (apPassword.isNullOrEmpty()) "" else "******"}\n"
        }

        p2pInfo?.let {
            info += "** p2pInfo:\n"
            info += "*** ssid: ${it.ssid}\n"
            info += "*** password: ${if (it.password.isNullOrEmpty()) "" else "******"}\n"
            info += "*** role: ${it.role}\n"
        }

        if (requestTypeList.contains(FileTransferRequestType.WifiConnectedStatus)) {
            info += "** isConnected: $isConnected\n"
        }

        serviceInfo?.let {
            info += "** serviceInfo:\n"
            info += "*** protocol: ${it.protocol}\n"
            info += "*** host: ${it.host}\n"
            info += "*** port: ${it.port}\n"
            info += "*** path: ${it.path}\n"
            info += "*** fileListName: ${it.fileListName}\n"
        }

        info += "*********************************************************"

        QYLogger.d("FileTransferControlResponse", info)
    }

    companion object {
        /**
         * Each call builds a fresh response, and any field absent from data keeps its initial
         * default.
         */
        fun getResponseWith(data: ByteArray): FileTransferControlResponse {
            val response = FileTransferControlResponse()

            val tlv = ResponseTLV.parseFrom(data, ResponseTLV.SingleWidth(2))

            tlv.forEach {
                when (it.type) {
                    // Types 1, 2 and 3 share one nested layout, and the top-level type itself
                    // becomes controlType.
                    1, 2, 3 -> {
                        response.controlType = it.type
                        response.hasControlPayload = true
                        val tlvData = ResponseTLV.parseFrom(it.value)

                        // Created by whichever of nested types 7, 8 or 9 comes first, so P2P
                        // fields that are not sent keep P2PInfo's own defaults.
                        var p2pInfo: P2PInfo? = null
                        for (t in tlvData) {
                            when (t.type) {
                                1 -> {
                                    val v = t.value.firstOrNull()?.toInt() ?: 0
                                    response.status = FileTransferStatus.getStatusWith(v)
                                    response.requestTypeList.add(FileTransferRequestType.Status)
                                }
                                2 -> {
                                    val v = t.value.firstOrNull()?.toInt() ?: 0
                                    response.wifiMode = WifiMode.getModeWith(v)
                                    response.requestTypeList.add(FileTransferRequestType.Mode)
                                }
                                3 -> {
                                    response.apSsid = t.value.toString(Charsets.UTF_8)
                                    response.requestTypeList.add(FileTransferRequestType.ApSSID)
                                }
                                4 -> {
                                    response.apPassword = t.value.toString(Charsets.UTF_8)
                                    response.requestTypeList.add(FileTransferRequestType.ApPassword)
                                }
                                7 -> {
                                    if (p2pInfo == null) p2pInfo = P2PInfo()
                                    p2pInfo.ssid = (t.value).toString(Charsets.UTF_8)
                                    response.requestTypeList.add(FileTransferRequestType.P2PSSID)
                                }
                                8 -> {
                                    if (p2pInfo == null) p2pInfo = P2PInfo()
                                    p2pInfo.password = (t.value).toString(Charsets.UTF_8)
                                    response.requestTypeList.add(FileTransferRequestType.P2PPassword)
                                }
                                9 -> {
                                    if (p2pInfo == null) p2pInfo = P2PInfo()
                                    val v = t.value.firstOrNull()?.toInt() ?: 0
                                    p2pInfo.role = P2PInfo.Role.getRoleWith(v)
                                    response.requestTypeList.add(FileTransferRequestType.P2PRole)
                                }
                                16 -> {
                                    val v = t.value.firstOrNull()?.toInt() ?: 0
                                    // Only a first byte of exactly 1 means connected; 0, 2 or an
                                    // empty value all give false.
                                    response.isConnected = (v == 1)
                                    response.requestTypeList.add(FileTransferRequestType.WifiConnectedStatus)
                                }
                            }
                        }
                        // Assigned after every control entry, so a later control entry without P2P
                        // fields resets p2pInfo to null.
                        response.p2pInfo = p2pInfo
                    }
                    // A new ServiceInfo is built for each type-4 entry and replaces any earlier
                    // one once its fields are read.
                    4 -> {
                        response.hasServiceInfoPayload = true
                        val serviceInfo = ServiceInfo()

                        val tlvData = ResponseTLV.parseFrom(it.value)
                        for (t in tlvData) {
                            when (t.type) {
                                17 -> {
                                    // An empty protocol value defaults to 1 here, unlike the other
                                    // single-byte fields, which default to 0.
                                    val v = t.value.firstOrNull()?.toInt() ?: 1
                                    serviceInfo.protocol = v
                                    response.requestTypeList.add(FileTransferRequestType.WebServiceProtocol)
                                }
                                18 -> {
                                    serviceInfo.host = (t.value).toString(Charsets.UTF_8)
                                    response.requestTypeList.add(FileTransferRequestType.WebServiceHost)
                                }
                                19 -> {
                                    // Port uses the tools ByteArray toInt without the explicit
                                    // ByteOrder that the ChunkSize parse passes.
                                    serviceInfo.port = t.value.toInt()
                                    response.requestTypeList.add(FileTransferRequestType.WebServicePort)
                                }
                                20 -> {
                                    serviceInfo.path = (t.value).toString(Charsets.UTF_8)
                                    response.requestTypeList.add(FileTransferRequestType.WebServicePath)
                                }
                                21 -> {
                                    val fileListName = (t.value).toString(Charsets.UTF_8)
                                    // An empty name keeps ServiceInfo's existing fileListName, yet
                                    // the field is still recorded as received.
                                    if (fileListName.isNotEmpty()) {
                                        serviceInfo.fileListName = fileListName
                                    }
                                    response.requestTypeList.add(FileTransferRequestType.WebServiceFileListName)
                                }
                            }
                        }
                        response.serviceInfo = serviceInfo
                    }
                }
            }

            return response
        }
    }
}
