/*
 * Drives the meat preset screens for a connected single-probe thermometer. It covers choosing a
 * meat and doneness for the probe, clearing it, creating target and range presets in either unit,
 * editing doneness temperatures and taking a preset's photo through camera and crop. Helpers walk
 * the UI from the probe page to the meat list and its rows, and they set wheel positions and text
 * fields directly. Results are checked in the device's slot 0 entries, the saved settings, the
 * navigation destination and the bytes the thermometer received. Meat numbers count from 1 as in
 * the settings lists, while list rows start at adapter position 0.
 */
package cn.com.telnevia.firehawk.meat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.telnevia.firehawk.AppHost
import cn.com.telnevia.firehawk.R
import cn.com.telnevia.firehawk.activity.widget.wheel.WheelView
import cn.com.telnevia.firehawk.data.DeviceBounded
import cn.com.telnevia.firehawk.data.SettingDataUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON
import thermometer.Thermometer

@RunWith(RobolectricTestRunner::class)
@LazyApplication(ON)
class MeatTest {
    private val host = AppHost()
    private val thermometer = Thermometer("00:11:22:33:AA:01", "TP960R", 1)
    private val device = host.connect(thermometer)

    /** From the device row to its probe page, then to the meat list by tapping the meat. */
    private fun openMeatList() {
        host.openPages()
        tapMeat()
    }

    /** From the probe page to the meat list. */
    private fun tapMeat() {
        host.page().findViewById<View>(R.id.layoutMeat).performClick()
        host.idle()
    }

    /** Opens the meat's doneness wheel, turns it to the position and confirms. */
    private fun pickDoneness(meat: Int, position: Int) {
        meatRow(meat).findViewById<View>(R.id.llRare).performClick()
        host.idle()
        // The wheel's item is set directly rather than scrolled to.
        host.view<WheelView>(R.id.wvRare).currentItem = position
        host.click(R.id.btnWheelConfirm)
    }

    private fun meatRow(meat: Int) = host.view<RecyclerView>(R.id.rvMeats).let {
        // Scrolling first binds the row; findViewHolderForAdapterPosition gives null for a row not
        // laid out, and the !! would then throw.
        it.scrollToPosition(meat - 1)
        host.idle()
        it.findViewHolderForAdapterPosition(meat - 1)!!.itemView
    }

    private fun type(id: Int, text: String) = host.view<EditText>(id).setText(text)

    @Test
    fun pickingAMeatAndDonenessSetsTheProbesTargetAndClearingRemovesIt() {
        openMeatList()
        pickDoneness(1, 2)
        // Cleared so that the single command checked below is the one this confirm sends.
        thermometer.written.clear()
        host.click(R.id.btnConfirm)
        assertEquals("65.5", device.meatTempSetting[0])
        assertEquals("Beef", device.meatNames[0])
        assertEquals(listOf(0x04, 0, 1, 96, 0), thermometer.written.single().map { it.toInt() and 0xFF })
        // Confirming moves on to the attention screen. Going back returns to the probe page, which
        // shows the preset name and doneness.
        assertEquals(R.id.attentionFragment, host.nav.currentDestination!!.id)
        host.click(R.id.backButton)
        host.idle()
        assertEquals("Beef", host.page().findViewById<TextView>(R.id.tvPresetName).text)
        assertEquals("Medium", host.page().findViewById<TextView>(R.id.tvLevel).text)

        // the wheel moved on to well done but left unconfirmed: the saved choice changes, the probe keeps its own
        tapMeat()
        pickDoneness(1, 4)
        host.click(R.id.btnBack)
        tapMeat()
        host.click(R.id.btnConfirm)
        assertEquals(2, device.meatRareIndex[0])
        assertEquals("65.5", device.meatTempSetting[0])
        host.click(R.id.backButton)

        tapMeat()
        host.click(R.id.btnClear)
        assertEquals("--", device.meatTempSetting[0])
    }

    @Test
    fun porkConfirmedAgainKeepsItsOwnDoneness() {
        openMeatList()
        // Pork is meat 6 at wheel position 1. The second confirm, with nothing picked, must keep
        // both that index and the target it produced.
        pickDoneness(6, 1)
        host.click(R.id.btnConfirm)
        val mediumWell = device.meatTempSetting[0]
        host.click(R.id.backButton)
        tapMeat()
        host.click(R.id.btnConfirm)
        assertEquals(1, device.meatRareIndex[0])
        assertEquals(mediumWell, device.meatTempSetting[0])
    }

    @Test
    fun aTargetPresetIsCheckedClampedAndAddedInEitherUnit() {
        openMeatList()
        host.click(R.id.btnAddMenu)
        host.click(R.id.btnCreateTarget)
        // Confirming with both fields empty shows both messages and stays on the form.
        host.click(R.id.btnConfirm)
        assertEquals(View.VISIBLE, host.view<View>(R.id.tvNameEmpty).visibility)
        assertEquals(View.VISIBLE, host.view<View>(R.id.tvTempEmpty).visibility)
        type(R.id.etName, "Brisket")
        type(R.id.etTargetTemp, "300")
        // Fahrenheit input is capped while typing, so 300 becomes 212.
        assertEquals("212", host.view<EditText>(R.id.etTargetTemp).text.toString())
        type(R.id.etTargetTemp, "-")
        type(R.id.etTargetTemp, "203")
        host.click(R.id.btnConfirm)
        assertEquals("Brisket", SettingDataUtil.getSetting().meatNames.last())
        // The target is stored in Celsius: (203 - 32) × 5 / 9 = 95.0.
        assertEquals("95.0", SettingDataUtil.getSetting().meatTemps.last())
        assertEquals(R.id.meatListFragment, host.nav.currentDestination!!.id)
        val rows = host.view<RecyclerView>(R.id.rvMeats)
        // The list shows ten rows while the settings hold eleven names. Rows start at meat 1, so
        // they cover meats 1 to 10, Brisket included.
        assertEquals(10, rows.adapter!!.itemCount)

        SettingDataUtil.setCelsius(true)
        host.click(R.id.btnAddMenu)
        host.click(R.id.btnCreateTarget)
        type(R.id.etName, "Salmon")
        type(R.id.etTargetTemp, "150")
        // In Celsius the cap is 100, the same limit as 212 °F, and 52 is stored unconverted as
        // 52.0.
        assertEquals("100", host.view<EditText>(R.id.etTargetTemp).text.toString())
        type(R.id.etTargetTemp, "52")
        host.click(R.id.btnConfirm)
        assertEquals("52.0", SettingDataUtil.getSetting().meatTemps.last())
    }

    @Test
    fun aRangePresetNeedsItsHighAboveItsLow() {
        openMeatList()
        host.click(R.id.btnAddMenu)
        host.click(R.id.btnCreateRange)
        type(R.id.etName, "Ribs")
        // a Fahrenheit high value is typed from its first digit
        type(R.id.etHighTemp, "1")
        assertEquals("1", host.view<EditText>(R.id.etHighTemp).text.toString())
        type(R.id.etLowTemp, "180")
        type(R.id.etHighTemp, "150")
        // Low 180 above high 150 shows the tip and adds no preset. The count is taken after this
        // refused confirm.
        host.click(R.id.btnConfirm)
        assertEquals(View.VISIBLE, host.view<View>(R.id.tvTips).visibility)
        assertEquals("The high temperature must be above the low one", host.view<TextView>(R.id.tvTips).text)
        val count = SettingDataUtil.getSetting().meatNames.size
        type(R.id.etHighTemp, "300")
        assertEquals("212", host.view<EditText>(R.id.etHighTemp).text.toString())
        host.click(R.id.btnConfirm)
        assertEquals(count + 1, SettingDataUtil.getSetting().meatNames.size)
        // The range is stored as low_high in Celsius: 180 °F becomes 82.2 and 212 °F becomes
        // 100.0.
        assertEquals("82.2_100.0", SettingDataUtil.getSetting().meatTemps.last())

        // The new preset is the last name, at index size - 1, and meatRow subtracts one more to
        // get its adapter position.
        val meat = SettingDataUtil.getSetting().meatNames.size - 1
        meatRow(meat).findViewById<View>(R.id.llMeat).performClick()
        host.idle()
        host.click(R.id.btnConfirm)
        // The probe takes the range string exactly as stored.
        assertEquals("82.2_100.0", device.meatTempSetting[0])
    }

    @Test
    fun donenessTemperaturesStepResetAndSave() {
        // Celsius is set first, so the doneness values read and step in ℃.
        SettingDataUtil.setCelsius(true)
        openMeatList()
        meatRow(1).findViewById<View>(R.id.llMeat).performClick()
        host.idle()
        host.click(R.id.btnAddMenu)
        host.click(R.id.btnEdit)
        assertEquals(R.id.editRareTempFragment, host.nav.currentDestination!!.id)
        assertEquals("52℃", host.view<TextView>(R.id.tvRare).text)
        host.click(R.id.ivAddRare)
        host.click(R.id.ivAddRare)
        // Reducing well done leaves rare alone, so two rare steps give 52 + 2 = 54.
        host.click(R.id.ivReduceWellDone)
        assertEquals("54℃", host.view<TextView>(R.id.tvRare).text)
        // Reset undoes all three steps, so only the last rare step reaches the save: 52 - 1 = 51
        // becomes the first of the five stored values.
        host.click(R.id.btnReset)
        assertEquals("52℃", host.view<TextView>(R.id.tvRare).text)
        host.click(R.id.ivReduceRare)
        host.click(R.id.btnSave)
        assertEquals("51.0_60.0_66.0_71.0_77.0", SettingDataUtil.getSetting().meatTemps[1])
    }

    @Test
    fun aPresetsPhotoComesFromTheCameraThroughTheCrop() {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        openMeatList()
        host.click(R.id.btnAddMenu)
        host.click(R.id.btnCreateTarget)
        host.click(R.id.ivMeat)
        host.click(R.id.tvTakePhoto)
        val activity = shadowOf(host.activity)
        val camera = activity.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera is asked to write into a URI from the app's file provider.
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("cn.com.telnevia.firehawk.fileProvider", output.authority)
        activity.receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        host.idle()

        val crop = activity.nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        // Crop is given the camera's output URI as its input.
        assertEquals(output, crop.intent.data)
        // the crop app may write only where the app's file provider lets it
        val cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("cn.com.telnevia.firehawk.fileProvider", cropped.authority)
        val before = host.view<ImageView>(R.id.ivMeat).drawable
        // Nothing has been written to the crop output yet, so this result leaves the image
        // unchanged.
        activity.receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(cropped))
        host.idle()
        assertEquals(before, host.view<ImageView>(R.id.ivMeat).drawable)
        // Once a 4 × 4 PNG exists at the crop output, the same result replaces the image and hides
        // the photo menu.
        host.app.contentResolver.openOutputStream(cropped)!!.use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        activity.receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(cropped))
        host.idle()
        assertNotEquals(before, host.view<ImageView>(R.id.ivMeat).drawable)
        assertEquals(View.GONE, host.view<View>(R.id.layoutPhotoMenu).visibility)
        // The device is still bound after the camera and crop round trip.
        assertTrue(DeviceBounded.getDeviceById(device.deviceId) != null)
    }
}
