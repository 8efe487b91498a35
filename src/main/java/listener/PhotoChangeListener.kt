package listener

import android.graphics.Bitmap

/** Told when a preset's photo has been taken or chosen and cropped. */
fun interface PhotoChangeListener {
    fun photoChange(bmp: Bitmap?)
}
