/*
 * Packs command type, packet type and mode into one integer flag, two bits each, and unpacks them
 * through computed properties. A bit pattern that matches no entry falls back to Request, Start or
 * Default.
 */
package com.qy.bluetooth.executor.lanxun

class CommandFlag {
    enum class CMDType(val value: Int) {
        Request(0),
        Response(1)
    }

    enum class PacketType(val value: Int) {
        Start(0),
        Payload(1),
        End(2)
    }

    enum class Mode(val value: Int) {
        Default(0),
        WaitAck(1)
    }

    // Flag value

    val rawValue: Int

    // Computed properties

    val cmdType: CMDType
        get() {
            return CMDType.entries.firstOrNull { it.value == (rawValue and 0b11) } ?: CMDType.Request
        }

    val packetType: PacketType
        get() {
            return PacketType.entries.firstOrNull { it.value == ((rawValue shr 2) and 0b11) } ?: PacketType.Start
        }

    val mode: Mode
        get() {
            return Mode.entries.firstOrNull { it.value == ((rawValue shr 4) and 0b11) } ?: Mode.Default
        }

    constructor(rawValue: Int) {
        this.rawValue = rawValue
    }

    companion object {
        fun makeFlag(cmdType: CMDType, packetType: PacketType, mode: Mode): CommandFlag {
            // Bits 0-1 hold cmdType, bits 2-3 hold packetType and bits 4-5 hold mode; for example
            // Response, End and WaitAck give 1 or (2 shl 2) or (1 shl 4) = 1 + 8 + 16 = 25, and
            // decoding 25 returns the same three values.
            val value = (cmdType.value and 0b11) or
                    ((packetType.value and 0b11) shl 2) or
                    ((mode.value and 0b11) shl 4)
            return CommandFlag(value)
        }

        val default: CommandFlag
            get() = makeFlag(CMDType.Request, PacketType.Start, Mode.Default)
    }
}
