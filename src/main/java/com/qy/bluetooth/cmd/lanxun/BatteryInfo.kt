/*
 * Unpacks one status byte into a battery level and a charging state. default() gives level 0, not
 * charging.
 */
package com.qy.bluetooth.cmd.lanxun

class BatteryInfo {
    var level: Int = 0
    var status: Status = Status.NotCharging

    enum class Status(val raw: Int) {
        Charging(1),
        NotCharging(0);

        companion object {
            fun fromRaw(raw: Int): Status {
                return entries.find {
                    it.raw == raw
                } ?: NotCharging
            }
        }
    }
    companion object {
        fun default(): BatteryInfo {
            return BatteryInfo()
        }
        fun getBatteryInfoFrom(raw: Int): BatteryInfo {
            val batteryInfo = BatteryInfo()
            // The low 7 bits hold the level (0–127) and bit 7 holds the charging flag. For
            // example, 0xB2 gives level 50 and Charging.
            batteryInfo.level = raw and 0x7F // battery
            batteryInfo.status = Status.fromRaw((raw and 0x80) shr 7) // status
            return batteryInfo
        }
    }
}
