/*
 * Holds a configurable array of integer UUID filters, empty by default.
 */
package com.qy.bluetooth.objects

class QYBluetoothConfig {

    var filterUUIDs: Array<Int> = arrayOf()

}
