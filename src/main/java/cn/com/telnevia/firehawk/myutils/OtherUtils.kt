/*
 * Holds stateless helpers for the screens: a bold device name, the app's version name, opening the
 * menu through the navHost controller, and sharing a PNG snapshot of the whole window.
 */
package cn.com.telnevia.firehawk.myutils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.core.content.FileProvider
import androidx.navigation.findNavController
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.MainActivity
import java.io.File

object OtherUtils {
    /** A device's name as the screens show it, in bold. */
    fun formatName(name: String): CharSequence =
        SpannableString(name).apply { setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /** Opens the app's menu, the settings screen. */
    fun openMenu(activity: MainActivity) = activity.findNavController(R.id.navHost).navigate(R.id.menuFragment)

    /** Shares a picture of the screen, as a PNG through the file provider. */
    fun share(activity: MainActivity) {
        val root = activity.window.decorView
        // The window must be laid out: a width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Every share writes the same cache file, replacing the previous picture.
        val file = File(activity.cacheDir, "trend.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile throws unless a FileProvider with this authority exposes the cache
        // directory.
        val uri = FileProvider.getUriForFile(activity, "cn.com.telnevia.firehawk.fileProvider", file)
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    }
}
