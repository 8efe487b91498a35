package listener

/** The two buttons of a confirm dialog. */
interface ConfirmDialogListener {
    fun allowOnClick()
    fun refuseOnClick()
}
