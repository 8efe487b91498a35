/*
 * Checks that BLE scan name filters exist only below API 33, by overwriting Build.VERSION.SDK_INT
 * through reflection.
 */
package ble

import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class ScanConfigTest {
    /**
     * Read when the test instance is built, before any overwrite, so restoreSdk puts back the
     * runner's level for later tests.
     */
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @Test
    fun nameFiltersOnlyBelowApi33() {
        // At the runner's own level the filter list is empty.
        assertTrue(ScanConfig.buildScanFilters().isEmpty())
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        assertEquals(
            listOf("TP960R", "TP962R", "I61", "TP970R", "TP960W"),
            ScanConfig.buildScanFilters().map { it.deviceName })
        assertEquals(listOf("TP960W", "I61W"), ScanConfig.getAltNames().toList())
    }
}
