/*
 * Turns an image into an OkHttp upload body. loadAndCompress loads the image as a bitmap, scaled
 * down so that its longer side is at most 1280 pixels. compressBitmap then encodes it and returns
 * the body together with the file extension. toMultipartPart wraps that result as a form part
 * named photo, and a null result at any step is passed on as null.
 */
package app.dating.ui

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import fi.jalriria.localdating.AppLog
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ImageUploadHelper {
    companion object {
        fun compressBitmap(bitmap: Bitmap, mimeType: String? = null): Pair<RequestBody, String>? {
            // mapOf keeps insertion order, so JPEG is tried before PNG.
            val compressionFormats = mapOf<Bitmap.CompressFormat, String>(
                    Bitmap.CompressFormat.JPEG to "jpeg",
                    Bitmap.CompressFormat.PNG to "png")
            // Uses the first format that produces any output
            for (compressionFormat in compressionFormats) {
                val out = ByteArrayOutputStream()
                bitmap.compress(compressionFormat.key, 99, out)
                val byteArraySize = out.size()
                if (byteArraySize > 0) {
                    AppLog.logDebug("LocalDating", "bitmap size in bytes $byteArraySize")
                    // A passed mimeType replaces the one derived from the format, but the returned
                    // extension still follows the format.
                    return Pair(RequestBody.Companion.create((mimeType
                                ?: "image/${compressionFormat.value}").toMediaTypeOrNull(), out.toByteArray()), compressionFormat.value)
                }
                AppLog.logDebug("LocalDating", "compression $compressionFormat failed")
            }
            return null
        }

        fun loadAndCompress(context: Context, imageUri: String): Pair<RequestBody, String>? = ImageLoader.with(context).asBitmap().load(imageUri).downsample(object : DownsampleStrategy() {
            override fun getSampleSizeRounding(width: Int, height: Int, targetWidth: Int, targetHeight: Int): DownsampleStrategy.SampleSizeRounding = DownsampleStrategy.SampleSizeRounding.MEMORY

            // Scales the image down so that its longer side is at most 1280 pixels
            override fun getScaleFactor(width: Int, height: Int, targetWidth: Int, targetHeight: Int): Float {
                val maxDim = 1280f
                // Example: a 4000x3000 image gives 1280/4000 = 0.32, about 1280x960, while a
                // 1000x800 image keeps the factor 1. The target size arguments are not used.
                val scaleFactor = if (width > maxDim || height > maxDim) {
                    if (width > height) {
                        maxDim / width
                    } else {
                        maxDim / height
                    }
                } else 1f
                AppLog.logDebug("LocalDating", "using scaleFactor $scaleFactor")
                return scaleFactor
            }
        }).submit().get()?.let {
            compressBitmap(it)
        }

        fun toMultipartPart(context: Context, imageUri: String): MultipartBody.Part? = loadAndCompress(context, imageUri)?.let { result ->
            MultipartBody.Part.Companion.createFormData("photo", "photo.${result.second}", result.first)
        }
    }
}
