/*
 * Holds one text, empty until setMessage; MainActivity's subscriber recreates without reading it.
 */
package cn.com.telnevia.firehawk.myutils

/** Posted on the EventBus when the screens must be drawn again, as after a language change. */
class EventMessage {
    private var message = ""

    fun setMessage(message: String) {
        this.message = message
    }

    fun getMessage() = message
}
