/*
 * Drives a photo flow for one activity: capture with the camera or pick from the gallery, crop the
 * result to a square, and hand the cropped bitmap to a PhotoPickCallback. registerLaunchers must
 * run first. It stores the activity, registers the camera, crop and gallery launchers and sets
 * initialized; until then the entry points return at once. takePhoto and pickFromGallery check
 * permissions, requesting them when absent, and otherwise start the camera or picker; both results
 * set photoUri and start the crop. All flow state sits in the object's fields, so a new
 * registerLaunchers call replaces the activity and launchers.
 */
package cn.com.telnevia.firehawk.myutils

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

object ImageStore {

    private var takePhotoLauncher: ActivityResultLauncher<Intent>? = null

    private var pickLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Crop source: the camera output's provider URI, or the document URI returned by the picker.
     */
    private var photoUri: Uri? = null

    /**
     * Prefix for the camera file and, with "_crop" added, the crop output name. Set it with
     * setPhotoName before either flow starts.
     */
    private var photoName: String? = null

    private var cropResultUri: Uri? = null

    private var cropLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Set by registerLaunchers. Methods reach it with !!, so those without an initialized check
     * throw before registration.
     */
    private var activity: AppCompatActivity? = null

    private var pendingAction: Int = 0 // 0: takePhoto, 1: pickFromGallery

    private var initialized = false

    fun pickFromGallery() {
        if (!initialized) return
        // Missing permissions trigger a request with code 555 and record the wanted action. This
        // call then returns without opening the gallery.
        if (!hasPermissions(activity!!)) {
            pendingAction = 1
            requestPermissions(activity!!, 555)
            return
        }
        openGallery()
    }

    fun takePhoto() {
        if (!initialized) return
        if (!hasPermissions(activity!!)) {
            pendingAction = 0
            requestPermissions(activity!!, 555)
            return
        }
        startCamera(photoName)
    }

    fun setPhotoName(photoName: String) {
        this.photoName = photoName
    }

    /**
     * createTempFile needs a name of at least 3 characters; it inserts random digits before ".jpg"
     * in the app's external Pictures folder. An IOException returns null.
     */
    fun createImageFile(fileName: String?): File? {
        AppLogger.debugLong("createImageFile","fileName:$fileName")
        val storageDir: File? = activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return try {
            File.createTempFile(fileName, ".jpg", storageDir)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    private fun openGallery() {
        // The picker's result goes to pickLauncher, whose callback uses the chosen document URI as
        // the crop source.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT, null).apply {
            type = "image/*"
        }
        pickLauncher!!.launch(intent)
    }

    private fun startCrop(fileName: String) {
        if (!initialized) return
        // The extras ask the crop activity for a 1:1 region scaled to 150x150 and written to
        // EXTRA_OUTPUT. return-data is false, so no bitmap comes back inline.
        val intent = Intent("com.android.camera.action.CROP").apply {
            // 直接使用拍照存入的URI即可裁剪
            setDataAndType(photoUri, "image/*")
            // Read covers the source URI; write covers the output the crop app saves to.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            putExtra("crop", "true")
            putExtra("aspectX", 1)
            putExtra("aspectY", 1)
            putExtra("outputX", 150)
            putExtra("outputY", 150)
            putExtra("return-data", false)
            activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // Output goes to the app's own Pictures folder on Q and later, where scoped storage
            // lets the crop app write only through the file provider (the clip data carries the
            // write grant), otherwise to the external cache dir. getCroppedPhotoUri looks in the
            // same places for "${imgName}_crop.jpg", which matches when callers pass
            // photoName + "_crop".
            putExtra(
                MediaStore.EXTRA_OUTPUT, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileProvider.getUriForFile(
                        activity!!, "cn.com.telnevia.firehawk.fileProvider",
                        File(activity!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${fileName}.jpg")
                    ).also { clipData = ClipData.newRawUri(null, it) }
                } else {
                    Uri.fromFile(File(activity!!.externalCacheDir, "${fileName}.jpg"))
                }
            )
        }
        // The outcome is handled by the cropLauncher callback set up in registerLaunchers.
        cropLauncher!!.launch(intent)
    }


    private fun startCamera(photoName: String?) {
        if (!initialized) return
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If the file cannot be created, photoUri keeps its previous value, from an earlier photo
        // or pick, or stays null.
        val photoFile = createImageFile(photoName)

        photoFile?.let {
            // 注意：此处使用你的 FileProvider 的 authorities
            photoUri = FileProvider.getUriForFile(
                activity!!, "cn.com.telnevia.firehawk.fileProvider", it
            )
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        // The capture intent carries no grant flags, so read and write on photoUri are granted to
        // every activity that can handle it.
        val resInfoList = activity!!.packageManager.queryIntentActivities(
            takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY
        )
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            activity!!.grantUriPermission(
                packageName, photoUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        takePhotoLauncher!!.launch(takePictureIntent)
    }

    fun deleteCroppedPhoto(context: Context, imgName: String) {
        if (!initialized) return
        try {
            // Deletes the file found by getCroppedPhotoUri, so nothing is removed without
            // permissions or when the file is missing. Any exception is printed and swallowed.
            // cropResultUri is overwritten by the lookup.
            cropResultUri = getCroppedPhotoUri(context, imgName)
            if (cropResultUri != null) {
                val file = File(cropResultUri!!.path!!)
                if (file.exists()) {
                    file.delete() // 删除原图
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a file URI to "${imgName}_crop.jpg" only when permissions are granted and the file
     * exists. For example, imgName "a1" on Q and later gives a file URI ending in
     * Pictures/a1_crop.jpg.
     */
    fun getCroppedPhotoUri(context: Context, imgName: String): Uri? {
        if (!hasPermissions(context)) {
            // 权限未授予
            return null
        }
        val file = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${imgName}_crop.jpg")
        } else {
            File(context.externalCacheDir, "${imgName}_crop.jpg")
        }

        return if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Uri.parse("file://${file.absolutePath}")
            } else {
                Uri.fromFile(file)
            }
        } else {
            null // 裁剪图片文件不存在
        }
    }

    /**
     * Checks CAMERA plus the storage permission for the API level: READ_MEDIA_IMAGES from API 33,
     * READ_EXTERNAL_STORAGE from 30, WRITE_EXTERNAL_STORAGE below. requestPermissions asks for the
     * same pairs, so keep both in step.
     */
    fun hasPermissions(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun registerLaunchers(activity: AppCompatActivity, cropPhotoListener: PhotoPickCallback) {
        // registerForActivityResult must be called before the activity reaches STARTED, so this
        // belongs in onCreate or earlier; later calls throw.
        this@ImageStore.activity = activity
        // 1. 拍照结果回调
        takePhotoLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // Reached only on RESULT_OK, so a cancelled capture ends the flow without a
                    // callback. Otherwise the crop then starts on photoUri.
                    photoUri?.let {
                        MediaScannerConnection.scanFile(activity, arrayOf(it.path), null, null)
                    }
                    // 拍照成功后进入裁剪
                    startCrop(photoName + "_crop")
                }
            }

        // 2. 裁剪结果回调
        cropLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                    // Needs both RESULT_OK and a returned data URI. A crop app that reports
                    // success only through its output file yields no callback.
                    cropResultUri = result.data!!.data
                    if (cropResultUri != null) {
                        MediaScannerConnection.scanFile(
                            activity, arrayOf(cropResultUri!!.path), null, null
                        )
                        // The crop app hands back the output it was given, a provider URI on Q and
                        // later, so it is read through the content resolver. A missing or
                        // unreadable crop gives no bitmap and is not passed on.
                        val bitmap = try {
                            activity.contentResolver.openInputStream(cropResultUri!!)?.use { BitmapFactory.decodeStream(it) }
                        } catch (e: IOException) {
                            null
                        }
                        // onCropped runs on the main thread, as activity result callbacks do.
                        bitmap?.let { cropPhotoListener.onCropped(it) }
                    }
                }
            }

        // 3 图库结果回调
        pickLauncher =
            activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                    // The picked URI becomes the crop source, while the crop output still takes
                    // its name from photoName.
                    photoUri = result.data!!.data
                    startCrop(photoName + "_crop")              // 进入裁剪
                }
            }
        // Set last, so the entry points stay inert until all three launchers exist.
        initialized = true
    }

    // ===== 权限请求 =====
    fun requestPermissions(activity: Activity, requestCode: Int) {
        // The outcome goes to the activity's own permission result callback under requestCode;
        // this object registers no handler for it.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> activity.requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES
                ), requestCode
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> activity.requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), requestCode
            )

            else -> activity.requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), requestCode
            )
        }
    }

    /**
     * Receives the cropped image after a successful camera or gallery flow.
     */
    interface PhotoPickCallback {
        fun onCropped(bitmap: Bitmap)
    }

}
