/*
 * Runs the screen for writing a post: it loads a saved draft or reply target from the launching
 * intent, tracks text length, toggles the sensitive-media and spoiler flags, and attaches up to
 * four pictures. Everything the user sets goes into one DraftToot, which is either handed to
 * SendTootAsyncTask or saved to the database when the screen is closed. A picture comes from the
 * camera or the gallery, and its path is kept in mCurrentPhotoPath. SendMediaAsyncTask then
 * resizes and rotates it, uploads it and adds the returned Media to the draft. The
 * isUploadingMedia flag stops a second picture from being picked while an upload is running.
 */
package com.ixtavel.stegodon.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.percent.PercentRelativeLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.ixtavel.stegodon.Parser.GlobalParser
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.asynctask.SendTootAsyncTask
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.DraftTootDataSource
import com.ixtavel.stegodon.database.MediaDataSource
import com.ixtavel.stegodon.entity.DraftToot
import com.ixtavel.stegodon.entity.Media
import com.ixtavel.stegodon.utils.CompatibilityUtils
import com.ixtavel.stegodon.utils.MastodonAPI
import com.ixtavel.stegodon.utils.Networking
import com.ixtavel.stegodon.utils.Preferences
import com.google.android.gms.analytics.HitBuilders
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Implements View.OnClickListener so that the send, camera, close, NSFW and spoiler views all go
 * through the single onClick dispatcher by view id.
 */
class CreateTootActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Self-reference used as the Context for toasts, dialogs, permission requests and the async
     * tasks.
     */
    private val mActivity: Activity = this
    /**
     * Single source of truth for the post; onCreate may replace it with a draft from the intent,
     * and both sending and saving read it.
     */
    private var mDraftToot = DraftToot()

    private var mEditTextToot: EditText? = null
    private var mProgressBar: ProgressBar? = null
    private var mLayoutImage: PercentRelativeLayout? = null
    private var mTextViewNSFW: TextView? = null
    private var mTextViewSC: TextView? = null
    private var mSpoilerText: EditText? = null
    /**
     * Shared hand-off between steps: createImageFile or onActivityResult sets it, then
     * SendMediaAsyncTask and setPic read it after the activity result arrives.
     */
    private var mCurrentPhotoPath: String? = null

    /**
     * Four fixed preview slots; attachment number n (1 to 4) is shown in mImage n.
     */
    private var mImage1: ImageView? = null
    private var mImage2: ImageView? = null
    private var mImage3: ImageView? = null
    private var mImage4: ImageView? = null

    /**
     * Set for the duration of an upload; onClick uses it to choose the empty-text message and to
     * refuse a new picture while one is in flight.
     */
    private var isUploadingMedia = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_toot)

        // Text to prefill for a reply, and the id of the post being replied to; both stay empty
        // when a draft is passed.
        var userTo = ""
        var statusTo = ""
        mDraftToot.reply_to = ""
        if (intent != null) {
            // A draft extra takes priority, and when it is present the reply extras are not read
            // at all.
            if (intent.getSerializableExtra(DRAFT_EXTRA) != null) {
                mDraftToot = intent.getSerializableExtra(DRAFT_EXTRA) as DraftToot
            } else {
                statusTo = intent.getStringExtra(REPLY_TO) ?: ""
                mDraftToot.reply_to = statusTo
                userTo = intent.getStringExtra(REPLY_TO_USER) ?: ""
            }
        }

        val tootButton = findViewById<Button>(R.id.buttonToot)
        val charCount = findViewById<TextView>(R.id.charCount)
        mEditTextToot = findViewById(R.id.editTextToot)
        val imageViewClose = findViewById<ImageView>(R.id.imageViewClose)
        imageViewClose.setOnClickListener(this)
        val imageViewCamera = findViewById<ImageView>(R.id.imageViewCamera)
        imageViewCamera.setOnClickListener(this)

        mProgressBar = findViewById(R.id.progress_image)

        mTextViewNSFW = findViewById(R.id.textViewNSFW)
        mTextViewNSFW!!.setOnClickListener(this)
        mTextViewNSFW!!.visibility = View.GONE

        mTextViewSC = findViewById(R.id.textViewSC)
        mTextViewSC!!.setOnClickListener(this)

        mSpoilerText = findViewById(R.id.editTextSpoiler)
        mSpoilerText!!.visibility = View.GONE

        // A reply prefix replaces the draft text; otherwise the draft's text is shown, which is
        // empty for a new post.
        if (userTo.isNotEmpty()) {
            mEditTextToot!!.setText(userTo)
        } else {
            mEditTextToot!!.setText(mDraftToot.text)
        }
        // move cursor to end
        mEditTextToot!!.setSelection(mEditTextToot!!.text.length)

        mLayoutImage = findViewById(R.id.layout_image)
        mImage1 = findViewById(R.id.image1)
        mImage2 = findViewById(R.id.image2)
        mImage3 = findViewById(R.id.image3)
        mImage4 = findViewById(R.id.image4)

        mLayoutImage!!.visibility = View.GONE

        // Recomputes the remaining character count on every edit and disables sending while the
        // limit is exceeded.
        mEditTextToot!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val countText = mEditTextToot!!.text.length
                // For example, 510 characters give 500 - 510 = -10, so the counter turns to the
                // danger color and the button is disabled; 500 characters give 0 and stay enabled.
                val charLeft = MAX_TOOT_TEXT_COUNT - countText

                charCount.text = charLeft.toString()
                if (charLeft < 0) {
                    tootButton.isEnabled = false
                    charCount.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorDanger))
                } else {
                    tootButton.isEnabled = true
                    charCount.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorBlack))
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        mTextViewSC!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorBlack))

        // Restores previews of a draft's already uploaded media from their preview URLs; indices
        // above 3 match no branch and are not shown.
        for (i in 0..mDraftToot.medias.size - 1) {
            val mediaTooTmp = mDraftToot.medias[i]
            when (i) {
                0 -> {
                    mLayoutImage!!.visibility = View.VISIBLE
                    mImage1!!.visibility = View.VISIBLE
                    Picasso.with(this).load(mediaTooTmp.previewUrl).into(mImage1)
                }
                1 -> {
                    mImage2!!.visibility = View.VISIBLE
                    Picasso.with(this).load(mediaTooTmp.previewUrl).into(mImage2)
                }
                2 -> {
                    mImage3!!.visibility = View.VISIBLE
                    Picasso.with(this).load(mediaTooTmp.previewUrl).into(mImage3)
                }
                3 -> {
                    mImage4!!.visibility = View.VISIBLE
                    Picasso.with(this).load(mediaTooTmp.previewUrl).into(mImage4)
                }
            }
        }

        // Brings the spoiler field and the toggle colors into line with the flags restored from
        // the draft.
        if (mDraftToot.isSc) {
            mSpoilerText!!.visibility = View.VISIBLE
            mTextViewSC!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorAccent))
            mSpoilerText!!.setText(mDraftToot.spoiler)
        } else {
            mSpoilerText!!.visibility = View.GONE
            mTextViewSC!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorBlack))
        }

        if (mDraftToot.isNsfw) {
            mTextViewNSFW!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorAccent))
        } else {
            mTextViewNSFW!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorBlack))
        }

        tootButton.setOnClickListener(this)

        // Obtain the shared Tracker instance.
        val application = application as StegodonApplication
        // Reports a screen view for this screen to the application's shared analytics tracker.
        val mTracker = application.defaultTracker
        mTracker.setScreenName("Create Toot Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonToot -> {
                // The latest text is copied into the draft before the check, so an empty post is
                // refused even if the draft previously had text.
                mDraftToot.text = mEditTextToot!!.text.toString()
                if (mDraftToot!!.text.isNullOrEmpty()) {
                    if (isUploadingMedia)
                        Toast.makeText(mActivity, getString(R.string.failed_toot_media), Toast.LENGTH_LONG).show()
                    else
                        Toast.makeText(mActivity, getString(R.string.failed_toot_txt), Toast.LENGTH_LONG).show()
                } else {
                    mDraftToot.spoiler = mSpoilerText!!.text.toString()

                    // The task gets only a weak reference to the activity, so a running send does
                    // not keep a finished activity alive.
                    val sendTootAsyncTask = SendTootAsyncTask(
                            WeakReference(mActivity),
                            mDraftToot
                    )

                    sendTootAsyncTask.execute()
                }
            }
            // Picking a picture needs storage permission; when it is missing, the request result
            // comes back through onRequestPermissionsResult, which then opens the picker.
            R.id.imageViewCamera -> if (ContextCompat.checkSelfPermission(
                            mActivity,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED) {
                // we need to request permission
                ActivityCompat.requestPermissions(
                        mActivity,
                        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST
                )
            } else
                if (isUploadingMedia)
                    Toast.makeText(mActivity, getString(R.string.failed_toot_media), Toast.LENGTH_LONG).show()
                else
                    choosePictures()
            // Closing asks whether to keep a draft; "yes" saves the current state and finishes,
            // "no" finishes without saving.
            R.id.imageViewClose -> android.support.v7.app.AlertDialog.Builder(mActivity)
                    .setMessage(getString(R.string.save_draft))
                    .setPositiveButton(getString(R.string.yes)) { _, _ ->
                        val mDatabaseHelper = DatabaseHelper.getHelper(this@CreateTootActivity)
                        val tootDS = DraftTootDataSource(mDatabaseHelper)
                        val mediaDS = MediaDataSource(mDatabaseHelper)

                        mDraftToot.spoiler = mSpoilerText!!.text.toString()
                        mDraftToot.text = mEditTextToot!!.text.toString()

                        // The draft and its media rows are written in one transaction; if any
                        // insert throws, setTransactionSuccessful is skipped and endTransaction
                        // rolls everything back.
                        mDatabaseHelper.database.beginTransaction()
                        try {
                            // The draft row's id is stored on each media item so the media can be
                            // found again under this draft.
                            val idToot = tootDS.insertOrUpdate(mDraftToot)
                            for (media in mDraftToot.medias) {
                                media.idToot = idToot
                                mediaDS.insertOrUpdate(media)
                            }
                            mDatabaseHelper.database.setTransactionSuccessful()
                        } finally {
                            mDatabaseHelper.database.endTransaction()
                        }
                        finish()
                    }
                    .setNegativeButton(R.string.no) { _, _ -> finish() }
                    .show()
            // Flips the sensitive-media flag, with the accent color marking it on.
            R.id.textViewNSFW -> if (mDraftToot.isNsfw) {
                mDraftToot.isNsfw = false
                mTextViewNSFW!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorBlack))
            } else {
                mDraftToot.isNsfw = true
                mTextViewNSFW!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorAccent))
            }
            // Turning the spoiler on shows the spoiler field and focuses it; turning it off only
            // hides the field, and its text is still copied into the draft on send or save.
            R.id.textViewSC -> if (mDraftToot.isSc) {
                mDraftToot.isSc = false
                mSpoilerText!!.visibility = View.GONE
                mTextViewSC!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorBlack))
            } else {
                mDraftToot.isSc = true
                mSpoilerText!!.visibility = View.VISIBLE
                mSpoilerText!!.requestFocus()
                mTextViewSC!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorAccent))
            }
        }
    }

    private fun choosePictures() {
        // A picker opens only while at most three media are attached, so the fourth pick fills the
        // last slot and a fifth is refused.
        if (!isFinishing && mDraftToot.medias.size <=3) {
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTheme))
            // Item 0 launches the camera, item 1 the gallery picker; both return through
            // onActivityResult with their own request codes.
            builder.setItems(R.array.arrayPicture) { _, which ->
                when (which) {
                    0 -> dispatchTakePictureIntent()
                    1 -> {
                        val i = Intent(
                                Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

                        startActivityForResult(i, SELECT_PICTURE)
                    }
                }
            }
            val dialog = builder.create()
            dialog.show()
        } else
            Toast.makeText(mActivity, getString(R.string.failed_toot_media_too_many), Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // An empty grant array, which happens when the request is interrupted, is treated as a
            // refusal.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePictures()
            } else {
                Toast.makeText(mActivity, getString(R.string.storage_perm_not_accepted),
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Creates a uniquely named empty file in the app's own external pictures directory for the
     * camera to write into.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a random part between prefix and suffix, so two shots taken in the
        // same second still get different files.
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.absolutePath
        // The returned file is also recorded in mCurrentPhotoPath, which onActivityResult relies
        // on because the camera does not return the path.
        return image
    }

    /**
     * Does nothing when no app can take pictures, or when the target file cannot be created; the
     * IOException is swallowed.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ignored: IOException) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app is handed a content URI from the FileProvider rather than the
                // file path, and it writes the full-size photo there through EXTRA_OUTPUT.
                val fileUri = FileProvider.getUriForFile(this,
                        "com.ixtavel.stegolophodon.provider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    /**
     * Asks the media scanner to index the new photo so that it appears in the device gallery.
     */
    private fun galleryAddPic(): File {
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val file = File(mCurrentPhotoPath!!)
        val contentUri = Uri.fromFile(file)
        mediaScanIntent.data = contentUri
        this.sendBroadcast(mediaScanIntent)
        return file
    }

    /**
     * Shows mCurrentPhotoPath in a slot; the first decode only reads the image bounds, and those
     * bounds drive the sample size of the second decode.
     */
    private fun setPic(imageView: ImageView) {
        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions)

        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false
        // The bounds set the sample size, so the shorter side is decoded near the slot's width (or
        // the upload's 1024 while the slot is not laid out yet), not at full resolution.
        val targetSize = if (imageView.width > 0) imageView.width else 1024
        // For example, a 4000x3000 photo in a 300-pixel-wide slot gives 3000 / 300 = 10; a 600x400
        // image in the same slot gives 400 / 300 = 1.
        bmOptions.inSampleSize = Math.max(1, Math.min(bmOptions.outWidth, bmOptions.outHeight) / targetSize)
        bmOptions.inPurgeable = true

        val bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions)
        imageView.setImageBitmap(bitmap)
    }

    /**
     * Results with any other request code, and cancelled results, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == SELECT_PICTURE)
                && resultCode == Activity.RESULT_OK) {

            // A camera result carries no data; the photo is already at the path chosen by
            // createImageFile.
            if (requestCode == REQUEST_IMAGE_CAPTURE && mCurrentPhotoPath != null) {
                // the path is already there
                galleryAddPic()
            } else if (requestCode == SELECT_PICTURE && data != null) {
                val selectedImageUri = data.data
                // A gallery result is a content URI, so the file path is looked up through the
                // media store and the URI's own path is used when that gives null.
                mCurrentPhotoPath = getRealPathFromURI(selectedImageUri)
                if (mCurrentPhotoPath == null) {
                    // try to recover the path from the URI
                    mCurrentPhotoPath = selectedImageUri!!.path
                }
            }

            // The upload starts only when a non-empty path was obtained.
            if (mCurrentPhotoPath != null && !mCurrentPhotoPath!!.isEmpty()) {
                val sendMediaAsyncTask = SendMediaAsyncTask(mActivity)
                sendMediaAsyncTask.execute()
            }
        }
    }

    /**
     * Reads the media store's file path column for the first row of the query; returns null when
     * the resolver gives no cursor.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        var result: String? = null
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = contentResolver.query(contentUri, proj, null, null, null)
        if (cursor != null) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            result = cursor.getString(column_index)
            cursor.close()
        }
        return result

    }

    /**
     * Turns the EXIF orientation of the source file into clockwise degrees; any other orientation
     * value, or a read failure, yields 0.
     */
    private fun getImageRotation(path: String): Int {
        var rotate = 0
        try {
            val exif = ExifInterface(path)
            val orientation = exif!!.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "getImageRotation", e)
            rotate = 0
        }

        return rotate
    }

    /**
     * Resizes, rotates and uploads the picture at mCurrentPhotoPath, then shows it in the next
     * free slot; inner class, so it reads and updates the activity's fields.
     */
    inner class SendMediaAsyncTask(private val mContext: Context) : AsyncTask<String, Void, Media>() {

        /**
         * The local file that is actually uploaded; cleared after each run.
         */
        private var mFile: File? = null

        /**
         * Runs on the UI thread before the background work: shows the progress bar and the image
         * area, reveals the NSFW toggle and marks an upload as running.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            mProgressBar!!.visibility = View.VISIBLE
            mLayoutImage!!.visibility = View.VISIBLE
            mTextViewNSFW!!.visibility = View.VISIBLE
            isUploadingMedia = true
        }

        /**
         * Runs off the UI thread; returns the server's Media, or null if processing or parsing
         * fails.
         */
        override fun doInBackground(vararg urls: String): Media? {
            // Every upload reuses this one file name; only one upload runs at a time because the
            // camera button refuses new pictures while isUploadingMedia is set.
            val tmpImagePath = getLocalImagePath(mContext) + "tmp.png"
            var success = true
            if (mCurrentPhotoPath != null) {
                // Resize the bitmap
                try {
                    val bytes = ByteArrayOutputStream()
                    // The source is downsampled to roughly 1024 per side before encoding, so full
                    // camera resolution is never kept in memory or sent.
                    val bitmap = loadResizeBitmap(mCurrentPhotoPath!!, 1024, 1024, false)
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 100, bytes)

                    val file = File(tmpImagePath)
                    file.parentFile.mkdirs()
                    file.createNewFile()
                    val fo = FileOutputStream(file)
                    fo.write(bytes.toByteArray())
                    fo.close()
                    mFile = file
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "onActivityResult", e)
                    success = false
                }

                if (success) {
                    // now rotate it
                    try {
                        // The resized file is decoded again and rotated here because the decoded
                        // bitmap has no EXIF data; the orientation is read from the original file.
                        val bitmapOrg = BitmapFactory.decodeFile(tmpImagePath)

                        if (bitmapOrg != null) {
                            val rotate = getImageRotation(mCurrentPhotoPath!!)
                            val width = bitmapOrg.width
                            val height = bitmapOrg.height

                            val matrix = Matrix()
                            matrix.postRotate(rotate.toFloat())

                            // With a rotation of 0 the matrix is the identity and the output is a
                            // copy of the same size.
                            val resizeBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true)
                            val bytes = ByteArrayOutputStream()
                            resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)

                            // The rotated image overwrites the same temporary file, so mFile
                            // points to the final version.
                            val file = File(tmpImagePath)
                            file.parentFile.mkdirs()
                            file.createNewFile()
                            val fo = FileOutputStream(file)
                            fo.write(bytes.toByteArray())
                            fo.close()
                            resizeBitmap.recycle()
                            mFile = file
                        }
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "onActivityResult", e)
                        success = false
                    }
                }
            }

            var resultMedia: Media? = null
            if (success) {
                // Create the Request
                val preferences = Preferences(mContext)
                // The endpoint is built from the stored server base URL, and the request is
                // authorized with the stored access token.
                val url = preferences.baseUrl + MastodonAPI.SEND_MEDIA

                val token = preferences.accessToken
                val result = Networking.postToServer(
                        url, null,
                        mFile, token
                )

                // The server's JSON reply is turned into a Media entity.
                resultMedia = GlobalParser.mediaParseJSON(result)
            }

            return resultMedia
        }

        /**
         * Runs on the UI thread; success adds the media to the draft so it is sent or saved with
         * it, and failure shows a toast.
         */
        override fun onPostExecute(result: Media?) {

            if (result != null) {
                mDraftToot.medias.add(result)

                // The new list size picks the slot; for example, a second attachment makes the
                // size 2 and fills mImage2.
                if (mDraftToot.medias.size == 1) {
                    mImage1!!.visibility = View.VISIBLE
                    setPic(mImage1!!)
                } else if (mDraftToot.medias.size == 2) {
                    mImage2!!.visibility = View.VISIBLE
                    setPic(mImage2!!)
                } else if (mDraftToot.medias.size == 3) {
                    mImage3!!.visibility = View.VISIBLE
                    setPic(mImage3!!)
                } else if (mDraftToot.medias.size == 4) {
                    mImage4!!.visibility = View.VISIBLE
                    setPic(mImage4!!)
                }

            } else {
                Toast.makeText(mContext, mContext.getString(R.string.failed_toot), Toast.LENGTH_LONG).show()
            }

            // Runs on both success and failure, so the progress bar hides and picking is allowed
            // again.
            mProgressBar!!.visibility = View.GONE
            isUploadingMedia = false
            mFile = null

        }
    }

    companion object {
        // an optional param to pass to the intent to set the field as reply_to
        val REPLY_TO = "reply_to"
        /**
         * Intent extra keys: the text to prefill for a reply, and a serialized DraftToot to
         * resume.
         */
        val REPLY_TO_USER = "user_reply_to"
        val DRAFT_EXTRA = "draft_object"

        /**
         * Request codes that tie permission and activity results back to the call that started
         * them.
         */
        private val PERMISSIONS_REQUEST = 123
        private val LOG_TAG = "ReporterHubActivity"

        private val REQUEST_IMAGE_CAPTURE = 1
        private val SELECT_PICTURE = 2

        /**
         * Length limit used by the text watcher; it counts the EditText's characters.
         */
        private val MAX_TOOT_TEXT_COUNT = 500

        /**
         * No separator is added between the files directory and the resource string, so the
         * resource's value decides where separators fall, including before the "tmp.png" that
         * callers append.
         */
        fun getLocalImagePath(context: Context): String {
            return context.filesDir.path + context.getString(R.string.image_directory)
        }

        // Decodes the file with a sample size so it fits roughly in width x height,
        // optionally scaling it to exactly that size
        fun loadResizeBitmap(filename: String, width: Int, height: Int, exact: Boolean): Bitmap? {
            var bitmap: Bitmap? = null
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filename, options)
            // A file that cannot be decoded has no positive bounds and gives null.
            if (options.outHeight > 0 && options.outWidth > 0) {
                options.inJustDecodeBounds = false
                // Search starts at 2 and grows while both sides stay above the target; the final
                // decrement steps back to the last value that did not pass the target on either
                // side.
                options.inSampleSize = 2
                while (options.outWidth / options.inSampleSize > width
                        && options.outHeight / options.inSampleSize > height) {
                    options.inSampleSize++
                }
                // For example, 4000x3000 with a 1024 target: 2 gives 2000x1500 and 3 gives
                // 1333x1000, so the loop stops at 3 and this leaves 2; a 2000x1500 image stops at
                // 2 and ends at 1, full size.
                options.inSampleSize--
                bitmap = BitmapFactory.decodeFile(filename, options)
                // Only when exact is set is the decoded image stretched to exactly width x height,
                // without keeping the aspect ratio.
                if (bitmap != null && exact) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
                }
            }
            return bitmap
        }
    }

}
