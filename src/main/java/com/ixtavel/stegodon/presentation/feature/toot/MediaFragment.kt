/*
 * Lets the user attach pictures to a draft toot, either by taking a photo or by picking one from
 * the gallery, and shows up to four thumbnails of the attached media. The shared TootViewModel
 * holds the draft and the upload flag, and it signals when the picker should open. The fragment's
 * own MediaViewModel holds the media list and the path of the file waiting to upload. A camera or
 * gallery result sets that path and starts the upload through the MediaViewModel. Each change to
 * its media list is then drawn, copied into the draft, and clears the upload flag.
 */
package com.ixtavel.stegodon.presentation.feature.toot

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.Media
import com.ixtavel.stegodon.presentation.common.BaseFragment
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MediaFragment : BaseFragment() {
    override val layoutResId: Int = R.layout.fragment_send_media
    override val trackingLabel: String = "Media Fragment"

    /**
     * Scoped to the host activity, so other fragments of the same activity share this draft and
     * its flags. It must not be read before the fragment is attached, or the activity access
     * fails.
     */
    private val tootViewModel: TootViewModel by lazy { getSharedViewModel<TootViewModel>(from = { activity!! }) }
    /**
     * Scoped to this fragment; the pending photo path lives here between launching a picker and
     * getting its result.
     */
    val viewModel: MediaViewModel by lazy { getViewModel<MediaViewModel>() }

    companion object {

        private val REQUEST_IMAGE_CAPTURE = 1
        private val SELECT_PICTURE = 2
        private val LOG_TAG = "ReporterHubActivity"

        /**
         * Joins the app's private files directory path with the directory string resource, with no
         * separator added here.
         */
        fun getLocalImagePath(context: Context): String {
            return context.filesDir.path + context.getString(R.string.image_directory)
        }

        /**
         * Decodes the file twice: first only its bounds, then the pixels subsampled. For a
         * 4000x3000 file and a 1000x750 target, the loop goes from 2 to 4, since 4000/4 is not
         * above 1000. The decrement leaves 3, so the decode stays at or above the target size. An
         * image already smaller gives a sample size of 1, which means full size. Returns null when
         * the bounds can't be read.
         */
        fun loadResizeBitmap(filename: String, width: Int, height: Int, exact: Boolean): Bitmap? {
            var bitmap: Bitmap? = null
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filename, options)
            if (options.outHeight > 0 && options.outWidth > 0) {
                options.inJustDecodeBounds = false
                options.inSampleSize = 2
                while (options.outWidth / options.inSampleSize > width
                    && options.outHeight / options.inSampleSize > height
                ) {
                    options.inSampleSize++
                }

                options.inSampleSize--

                bitmap = BitmapFactory.decodeFile(filename, options)
                // With exact set, the result is stretched to exactly width by height without
                // filtering, so the aspect ratio is not kept.
                if (bitmap != null && exact) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
                }
            }
            return bitmap
        }
    }


    override fun initViews() {
        // postValue delivers on a later main-thread pass, so observers set up in initObservers see
        // the draft's list once it lands.
        viewModel.medias.postValue(tootViewModel.draftToot.value?.medias?.toMutableList())
    }

    override fun initObservers() {
        // This observer draws thumbnails; the one registered further down pushes the same list
        // back into the draft.
        viewModel.medias.observe(this, Observer<List<Media>> { this.initImage(it) })
        // A draft loaded after the view was made brings its thumbnails along.
        tootViewModel.draftToot.observe(this, Observer {
            // Writes only when the lists differ, so a draft that already holds this list does not
            // re-post it.
            if (it.medias != viewModel.medias.value) viewModel.medias.value = it.medias.toMutableList()
        })

        tootViewModel.shouldOpenMediaFragment.observe(this, Observer<Boolean> {
            if (it) {
                choosePictures()
            }
        })

        tootViewModel.isUploadingMedia.observe(this, Observer<Boolean> {
            // Ties the progress spinner to the shared upload flag, which is set in
            // onActivityResult and cleared when a new media list arrives.
            requireView().findViewById<View>(R.id.progressBarImage).visibility = if (it) View.VISIBLE else View.GONE
        })
        viewModel.medias.observe(this, Observer<List<Media>> {
            tootViewModel.updateDraftMedia(it)
            tootViewModel.isUploadingMedia.postValue(false)
        })
    }

    /**
     * Maps list positions 0 to 3 onto the four fixed image views; any media past the fourth is not
     * shown. It only reveals views, so slots for removed media keep their old picture.
     */
    private fun initImage(medias: List<Media>) {

        for (i in medias.indices) {

            when (i) {

                0 -> {
                    requireView().findViewById<View>(R.id.image1).visibility = View.VISIBLE
                    Picasso.with(requireContext()).load(medias[i].previewUrl).into(requireView().findViewById<ImageView>(R.id.image1))
                }
                1 -> {
                    requireView().findViewById<View>(R.id.image2).visibility = View.VISIBLE
                    Picasso.with(requireContext()).load(medias[i].previewUrl).into(requireView().findViewById<ImageView>(R.id.image2))
                }
                2 -> {
                    requireView().findViewById<View>(R.id.image3).visibility = View.VISIBLE
                    Picasso.with(requireContext()).load(medias[i].previewUrl).into(requireView().findViewById<ImageView>(R.id.image3))
                }
                3 -> {
                    requireView().findViewById<View>(R.id.image4).visibility = View.VISIBLE
                    Picasso.with(requireContext()).load(medias[i].previewUrl).into(requireView().findViewById<ImageView>(R.id.image4))
                }
                else -> {
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // A timestamped prefix keeps successive captures apart; createTempFile also adds a unique
        // part before the suffix.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // Null without a context, in which case createTempFile falls back to the default temp
        // directory.
        val storageDir = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // The path is stored before the camera launches, because the capture result carries no
        // file path.
        viewModel.currentPhotoPath = image.absolutePath
        return image
    }

    private fun galleryAddPic(filePath: String): File {
        // Asks the media scanner to index the new photo so it shows up in the gallery.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val f = File(filePath)
        mediaScanIntent.data = Uri.fromFile(f)
        context?.sendBroadcast(mediaScanIntent)
        return f
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for other request codes, and cancelled results, leave the draft untouched.
        if (((requestCode == REQUEST_IMAGE_CAPTURE) || (requestCode == SELECT_PICTURE)) && resultCode == Activity.RESULT_OK) {
            if ((requestCode == REQUEST_IMAGE_CAPTURE) && viewModel.currentPhotoPath != null) {
                galleryAddPic(viewModel.currentPhotoPath!!)
            } else if (requestCode == SELECT_PICTURE) {
                // A pick that brings no image uploads nothing, not the photo before it.
                viewModel.currentPhotoPath = null
                val selectedImageUri = data?.data
                if (selectedImageUri != null) {
                    // Tries the MediaStore data column first and falls back to the URI's own path
                    // when the lookup gives nothing.
                    viewModel.currentPhotoPath = getRealPathFromURI(selectedImageUri)
                    if (viewModel.currentPhotoPath == null) {
                        viewModel.currentPhotoPath = selectedImageUri.path
                    }
                }
            }

            // Runs only when a path was found; the upload flag is raised before sendMedia so the
            // spinner shows during the upload.
            viewModel.currentPhotoPath?.let {
                tootViewModel.isUploadingMedia.postValue(true)
                viewModel.sendMedia(it)
                // The first picture marks the toot sensitive; later ones leave the flag as it is.
                tootViewModel.draftToot.value?.let { if (it.medias.isEmpty() && !it.isNsfw) tootViewModel.toggleDraftTootNsfw() }
            }
        }
    }

    /**
     * Returns null when there is no activity or the resolver returns no cursor. Otherwise it reads
     * the data column of the first row.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        var path: String? = null
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor: Cursor? = activity?.contentResolver?.query(contentUri, proj, null, null, null)
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            path = cursor.getString(column_index)
            cursor.close()
        }
        return path
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Does nothing when no app can take photos.
        if (takePictureIntent.resolveActivity(requireContext().packageManager) != null) {
            var photoFile: File? = null

            // An IOException while creating the file leaves photoFile null, so the camera is not
            // launched.
            try {
                photoFile = createImageFile()
            } catch (ignored: IOException) {

            }

            if (photoFile != null) {
                // The camera app gets a content URI from the FileProvider rather than a file path,
                // and writes the full-size image to that file.
                val photoURI = FileProvider.getUriForFile(requireContext(), "com.ixtavel.stegolophodon.provider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    private fun choosePictures() {
        val medias = tootViewModel.draftToot.value?.medias
        // A draft that is missing counts as zero attachments.
        val sz = medias?.size ?: 0
        // The dialog opens with 0 to 3 attachments already present, so a fourth can be added; with
        // 4, the toast is shown instead.
        if (3 >= sz) {
            val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme))
            // Position 0 of the picture array launches the camera; position 1 opens the gallery
            // picker.
            builder.setItems(R.array.arrayPicture) { _, which ->
                when (which) {
                    0 -> dispatchTakePictureIntent()
                    1 -> {
                        val picture = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(picture, SELECT_PICTURE)
                    }
                }
            }
            builder.create().show()
        } else {
            Toast.makeText(context, getString(R.string.failed_toot_media_too_many), Toast.LENGTH_LONG).show()
        }
    }
}
