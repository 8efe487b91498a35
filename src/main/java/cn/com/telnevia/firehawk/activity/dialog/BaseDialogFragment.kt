/*
 * Gives the app's dialogs a common skeleton: a subclass names a layout and binds its views, and
 * this class does the rest. It inflates the layout, removes the title bar, sets the cancel rules
 * and stretches the window to the host activity's visible area. Lifecycle order matters here:
 * onAttach stores the context, onCreateView inflates the layout and calls initViews, and onStart
 * then sizes the window, so subclass views exist before any resizing. show is guarded so that
 * calling it with a tag already in use does not add a second copy.
 */
package cn.com.telnevia.firehawk.activity.dialog

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cn.com.telnevia.firehawk.R

abstract class BaseDialogFragment : DialogFragment() {
    protected var mContext: Context? = null

    abstract fun getLayoutId(): Int

    abstract fun initViews(view: View)

    override fun isCancelable(): Boolean {
        return true
    }

    /**
     * Defaults to false, so a tap outside keeps the dialog open unless a subclass overrides this.
     */
    open fun shouldCancelOnTouchOutside(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val fontScale = newConfig.fontScale
        if (fontScale != 1f) {
            resources
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val dialog = dialog
        // Window features must be requested before content is added, so this runs ahead of
        // inflation. The !! assumes the fragment is being shown as a dialog.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(shouldCancelOnTouchOutside())
        // With the override above, this passes true, so the back key can close the dialog.
        setCancelable(isCancelable())
        val view = inflater.inflate(getLayoutId(), container, false)
        initViews(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        val window = dialog!!.window
        if (window != null) {
            // Size the dialog to the activity's visible display frame, falling back to match_parent
            val layoutParams = window.attributes
            // Example: a visible frame of 1080 by 2200 pixels gives a 1080 by 2200 window. A side
            // that measures zero becomes MATCH_PARENT instead.
            val width = getWindowWidth(activity as Activity)
            val height = getWindowHeight(activity as Activity)
            window.setLayout(
                if (width == 0) ViewGroup.LayoutParams.MATCH_PARENT else width,
                if (height == 0) ViewGroup.LayoutParams.MATCH_PARENT else height
            )
            layoutParams.width = if (width == 0) ViewGroup.LayoutParams.MATCH_PARENT else width
            layoutParams.height = if (height == 0) ViewGroup.LayoutParams.MATCH_PARENT else height
            window.attributes = layoutParams
            // A transparent window background lets the layout's own shapes show instead of the
            // default dialog background.
            window.setBackgroundDrawableResource(R.drawable.transparent)
        }
    }

    private fun getWindowHeight(activity: Activity): Int {
        val outRect = Rect()
        // The visible display frame leaves out system areas such as the status bar, so it can be
        // smaller than the screen.
        activity.window.decorView.getWindowVisibleDisplayFrame(outRect)
        return outRect.height()
    }

    private fun getWindowWidth(activity: Activity): Int {
        val outRect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(outRect)
        return outRect.width()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // If a fragment is already added under the same tag, the call does nothing, which stops
        // the same dialog from stacking.
        val dialog = manager.findFragmentByTag(tag)
        if (null == dialog || !dialog.isAdded) {
            super.show(manager, tag)
        }
    }
}
