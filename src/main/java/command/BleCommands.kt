package command

/** The handshake frames of the four-channel thermometers (TP920DataParser answers their replies). */
object BleCommands {
    fun getFollowUpCommand() = CommandBuilder.frame(0x28)

    fun getVersionCommand() = CommandBuilder.frame(0x41)
}
