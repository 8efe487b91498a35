package no.nordicsemi.android.ble.ktx.state

/**
 * Specifies the current state of connection.
 */
sealed class ConnectionState {
    /**
     * Device disconnected.
     */
    class Disconnected {

        /**
         * Reason for disconnection.
         */
        enum class Reason {
            /** Connection terminated successfully. */
            SUCCESS,

            /** Unknown reason. */
            UNKNOWN,

            /** Connection terminated by local host. */
            TERMINATE_LOCAL_HOST,

            /** Connection terminated by peer user. */
            TERMINATE_PEER_USER,

            /** Link loss. */
            LINK_LOSS,

            /** Connection failed because of not supported feature. */
            NOT_SUPPORTED,

            /** Connection cancelled before device was ready. */
            CANCELLED,

            /** Connection timed out. */
            TIMEOUT;

            /**
             * An empty companion object lets other code declare extension functions on
             * Reason.Companion, for example a factory that maps a raw status code to a Reason.
             */
            companion object
        }
    }
}
