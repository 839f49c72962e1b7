/*
 * Prepares a picked image for upload, posts it, and collects the returned Media objects in
 * observable LiveData. sendMedia runs on an IO coroutine. getFile decodes the source through
 * MediaFragment.loadResizeBitmap and writes it as PNG to a fixed tmp.png. compress then decodes
 * that copy, rotates it by the degrees getImageRotation reads from the source's EXIF, and
 * overwrites the same file. The result goes to the repository as a multipart "file" part, and any
 * failing step yields null, which skips the upload.
 */
package com.ixtavel.stegodon.presentation.feature.toot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log

import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.domain.entity.Media
import com.ixtavel.stegodon.domain.repository.MediaRepository

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.await

class MediaViewModel(val context: Context,
                     private val mediaRepository: MediaRepository,
                     val preferences: Preferences
) : ViewModel() {

    var currentPhotoPath: String? = null
    /**
     * Starts as an empty list from init; uploads add to this same list in place and repost it
     * rather than replacing it.
     */
    val medias = MutableLiveData<MutableList<Media>>()

    init {
        medias.postValue(mutableListOf())
    }

    fun sendMedia(filePath: String) {

        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // compress receives null when getFile fails and then returns null, so a failed
                // write falls through to the repost without any upload.
                val file = compress(getFile(filePath), filePath)
                if (file != null) {
                    // Content type is guessed from the file name
                    val requestFile = file.asRequestBody(URLConnection.guessContentTypeFromName(file.name)?.toMediaTypeOrNull())
                    // The form field is named "file"; the part's file name is always tmp.png
                    // because both helpers write that one path.
                    val mediaPart = MultipartBody.Part.createFormData("file", file.name, requestFile)
                    // A failed upload, like a null response, adds nothing to the list.
                    try {
                        mediaRepository.postMedia(mediaPart).await()?.let { media ->
                            medias.value?.add(media)
                        }
                    } catch (e: Exception) {
                        Log.e("MediaViewModel", "sendMedia", e)
                    }
                }
                // Posted on every path, so the medias observer ends the upload spinner.
                medias.postValue(medias.value)
            }
        }
    }

    private fun getFile(filePath: String): File? {
        // util method to write the file
        var tmpImage: File? = null
        var baos: ByteArrayOutputStream
        val tmpImagePath = MediaFragment.getLocalImagePath(context) + "tmp.png"
        try {
            baos = ByteArrayOutputStream()
            // If this yields null, nothing goes into baos and an empty tmp.png is still written;
            // compress then fails to decode it and returns null.
            val bitmap = MediaFragment.loadResizeBitmap(filePath, IMAGE_HEIGHT, IMAGE_WIDTH, false)
            bitmap?.compress(Bitmap.CompressFormat.PNG, IMAGE_QUALITY, baos)

            val file = File(tmpImagePath)
            file.parentFile?.mkdirs()
            file.createNewFile()

            val fos = FileOutputStream(file)
            fos.write(baos.toByteArray())
            fos.close()

            tmpImage = file
        } catch (e: Exception) {
            Log.e("wwww", "onActivityResult", e)
        }

        return tmpImage
    }

    private fun compress(tmpImage: File?, sourcePath: String): File? {
        // rewrites the image with the source's EXIF rotation applied; the PNG copy has no EXIF
        var compressedImage: File? = null
        var unscaledBitmap: Bitmap?
        var baos: ByteArrayOutputStream
        if (tmpImage != null) {
            try {
                baos = ByteArrayOutputStream()
                unscaledBitmap = BitmapFactory.decodeFile(tmpImage.path)
                if (unscaledBitmap != null) {
                    // Rotation is read from the original sourcePath, not tmpImage. For example, a
                    // ROTATE_90 tag on a 1024x768 bitmap gives postRotate(90), and createBitmap
                    // returns a 768x1024 result.
                    val orientation = getImageRotation(sourcePath)

                    val w = unscaledBitmap!!.width
                    val h = unscaledBitmap!!.height

                    val mtx = Matrix()
                    mtx.postRotate(orientation.toFloat())

                    val rotatedBitmap = Bitmap.createBitmap(unscaledBitmap!!, 0, 0, w, h, mtx, true)

                    // PNG is lossless, so Bitmap.compress ignores IMAGE_QUALITY here.
                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, IMAGE_QUALITY, baos)

                    val file = File(tmpImage.path)
                    file.parentFile?.mkdirs()
                    file.createNewFile()

                    val fos = FileOutputStream(file)
                    fos.write(baos.toByteArray())
                    fos.close()

                    rotatedBitmap.recycle()

                    compressedImage = file
                }
            } catch (e: Exception) {
                Log.e("d", "onActivityResult", e)
            }
        }

        return compressedImage
    }

    private fun getImageRotation(path: String): Int {

        var rotate = 0
        // ExifInterface throws if the path can't be read; the only caller runs this inside
        // compress's try, which catches it.
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)
        // Only the three pure rotations map to degrees; normal, missing, flipped and transposed
        // tags all leave 0, so those images are written unrotated.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate = ORIENTATION_ROTATE_180
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate = ORIENTATION_ROTATE_90
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate = ORIENTATION_ROTATE_270
        }
        return rotate
    }

    companion object {

        /**
         * Bounds passed to MediaFragment.loadResizeBitmap, height first.
         */
        const val IMAGE_WIDTH = 1024
        const val IMAGE_HEIGHT = 1024
        const val IMAGE_QUALITY = 100
        const val ORIENTATION_ROTATE_180 = 180
        const val ORIENTATION_ROTATE_270 = 270
        const val ORIENTATION_ROTATE_90 = 90
    }


}
