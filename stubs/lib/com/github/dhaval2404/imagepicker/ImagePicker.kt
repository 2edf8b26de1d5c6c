// Stand-in for ImagePicker (com.github.dhaval2404.imagepicker, not served; camera and gallery are a device):
// start() opens the picker screen, which writes a small PNG into the cache dir and hands it back to the
// caller's onActivityResult.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import java.io.File

class ImagePicker {
    class Builder(private val activity: Activity) {
        private var source = "gallery"

        fun cameraOnly(): Builder = apply { source = "camera" }

        fun galleryOnly(): Builder = apply { source = "gallery" }

        fun start(requestCode: Int = REQUEST_CODE) {
            activity.startActivityForResult(Intent(activity, ImagePickerActivity::class.java).putExtra("source", source), requestCode)
        }
    }

    companion object {
        const val REQUEST_CODE = 2404
        const val RESULT_ERROR = 64
        internal const val EXTRA_FILE_PATH = "extra.file_path"
        private const val EXTRA_ERROR = "extra.error"

        @JvmStatic
        fun with(activity: Activity) = Builder(activity)

        fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"

        fun getFilePath(data: Intent?): String? = data?.getStringExtra(EXTRA_FILE_PATH)

        fun getFile(data: Intent?): File? = getFilePath(data)?.let { File(it) }
    }
}

/** The picker screen: "takes" a photo at once (a solid-colour PNG) and returns its path. */
class ImagePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = File(cacheDir, "image_picker/${intent.getStringExtra("source")}_${System.currentTimeMillis()}.png")
        file.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(70, 130, 180)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        setResult(RESULT_OK, Intent().putExtra(ImagePicker.EXTRA_FILE_PATH, file.absolutePath))
        finish()
    }
}
