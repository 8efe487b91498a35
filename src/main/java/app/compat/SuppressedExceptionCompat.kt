// PlatformImplementations is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.compat

import kotlin.internal.PlatformImplementations

/**
 * Subclasses supply the standard library's platform hooks, with suppressed-exception support that
 * depends on the detected Android API level.
 */
abstract class SuppressedExceptionCompat : PlatformImplementations() {
    override fun addSuppressed(first: Throwable, suppressed: Throwable) {
        // An unknown level counts as new enough, so outside Android the Throwable method is called
        // directly.
        if (isSdkAtLeast(19)) {
            first.addSuppressed(suppressed)
        } else {
            // Below API 19 the library's default handling is used instead.
            super.addSuppressed(first, suppressed)
        }
    }

    /**
     * A null level makes this true for any requested level.
     */
    private fun isSdkAtLeast(sdkInt: Int) = (SdkIntHolder.sdkInt == null) || (SdkIntHolder.sdkInt!! >= sdkInt)

    private class SdkIntHolder {
        companion object {
            val instance = SdkIntHolder()
            // Reads Build.VERSION.SDK_INT by reflection; null when it can't be read or isn't positive
            val sdkInt: Int? = try {
                val buildVersionClass = Class.forName("android.os.Build\$VERSION")
                val sdkIntField = buildVersionClass.getField("SDK_INT")
                // A null receiver works here because SDK_INT is a static field.
                val sdkInt = sdkIntField.get(null)

                if (sdkInt is Int && sdkInt > 0) {
                    sdkInt
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            }
        }
    }
}
