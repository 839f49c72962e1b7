/*
 * Screen for writing a toot, built on a TootViewModel draft that every control reads and writes.
 * Intent extras seed the draft with a reply target, prefilled text or a stored draft id before any
 * view is filled. Typing updates the draft and a remaining-character counter. The draft observer
 * redraws the SC and NSFW toggles, the spoiler field and the media container. Send and close both
 * copy the two text fields into the draft before sending or saving it. The camera asks for storage
 * permission before the view model opens the media drawer.
 */
package com.ixtavel.stegodon.presentation.feature.toot

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.presentation.common.BaseActivity
import com.ixtavel.stegodon.utils.CompatibilityUtils

import org.koin.androidx.viewmodel.ext.android.viewModel

class TootActivity : BaseActivity(){

    override val trackingLabel: String = "Create Toot Activity"

    private val viewModel : TootViewModel by viewModel()

    companion object {
        const val REPLY_TO = "reply_to"
        const val REPLY_TO_USER = "user_reply_to"
        const val DRAFT_EXTRA = "draft_object"
        private const val PERMISSIONS_REQUEST = 123
        // The counter shows this limit minus the field length, and sending is disabled once the
        // result goes below zero.
        private const val MAX_TOOT_TEXT_COUNT = 500
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_toot)

        viewModel.updateDraftTootReply(intent.getStringExtra(REPLY_TO) ?: "")
        viewModel.updateDraftTootText(intent.getStringExtra(REPLY_TO_USER) ?: "")
        // An absent extra reads as 0, so a stored draft with id 0 can never be loaded here.
        val draft = intent.getIntExtra(DRAFT_EXTRA, 0)
        if(draft != 0) {
            viewModel.initDraftToot(draft)
        }
        // Views are filled only after the extras are applied, so the text field starts with
        // whatever the draft holds at that point.
        initViews()
        initEvents()
    }

    private fun initViews() {
        findViewById<EditText>(R.id.editTextToot).apply {
            setText(viewModel.draftToot.value?.text ?: "")
            // Puts the cursor after any prefilled text, so typing continues after it instead of
            // before it.
            this.setSelection(text.length)
        }
    }

    fun initEvents() {
        findViewById<Button>(R.id.buttonToot).setOnClickListener {
            sendToot()
        }
        findViewById<ImageView>(R.id.imageViewClose).setOnClickListener {
            displaySaveDraftOnExit()
        }
        findViewById<TextView>(R.id.textViewSC).setOnClickListener{
            viewModel.toggleDraftTootSc()
        }
        findViewById<TextView>(R.id.textViewNSFW).setOnClickListener {
            viewModel.toggleDraftTootNsfw()
        }
        findViewById<ImageView>(R.id.imageViewCamera).setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSIONS_REQUEST
                )
            } else {
                // While media is uploading, the tap shows a toast and leaves the drawer state
                // alone.
                if (viewModel.isUploadingMedia.value == true) {
                    Toast.makeText(this, resources.getString(R.string.failed_toot_media), Toast.LENGTH_LONG).show()
                } else {
                    viewModel.toggleShouldOpenDrawer()
                }
            }
        }
        // Updates the remaining character count and disables sending when over the limit
        findViewById<EditText>(R.id.editTextToot).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Example: 512 characters gives 500 - 512 = -12, so the button is disabled and the
                // counter turns the danger colour. With 500 characters it shows 0 and sending
                // stays enabled.
                val tootCount = MAX_TOOT_TEXT_COUNT - (s?.length?:0)
                // Keeps the draft in step with the field, so a draft update redraws what was typed.
                viewModel.draftToot.value?.text = s?.toString()
                findViewById<TextView>(R.id.charCount).text = tootCount.toString()
                if (tootCount < 0) {
                    findViewById<Button>(R.id.buttonToot).isEnabled = false
                    findViewById<TextView>(R.id.charCount)
                        .setTextColor(CompatibilityUtils.getColor(resources, R.color.colorDanger))
                } else if (tootCount >= 0) {
                    findViewById<Button>(R.id.buttonToot).isEnabled = true
                    findViewById<TextView>(R.id.charCount)
                        .setTextColor(CompatibilityUtils.getColor(resources, R.color.colorBlack))
                }
            }
        })
        // The spoiler text is written into the draft after each edit, matching what the toot
        // field's watcher does for the main text.
        findViewById<EditText>(R.id.editTextSpoiler).doAfterTextChanged { viewModel.draftToot.value?.spoiler = it?.toString() }
    }

    override fun initObservers() {
        val draft = viewModel.draftToot
        draft.observe(this, Observer {
            findViewById<TextView>(R.id.textViewNSFW).visibility =
                if(it?.medias.isNullOrEmpty()) View.GONE else View.VISIBLE
            // The container is only ever made visible here. Hiding it is left to the
            // shouldOpenMediaFragment observer below.
            if (!it?.medias.isNullOrEmpty()) findViewById<FrameLayout>(R.id.sendMediaContainer).visibility = View.VISIBLE
            // Setting the text fires the watcher above, which writes the same text back into the
            // draft and recomputes the counter.
            findViewById<EditText>(R.id.editTextToot).setText(it?.text)
            // A null draft takes the else branch, so the spoiler field is hidden and SC shows as
            // off.
            if(it != null && it.isSc) {
                findViewById<EditText>(R.id.editTextSpoiler).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textViewSC).setTextColor(
                    CompatibilityUtils.getColor(resources, R.color.colorAccent))
                findViewById<EditText>(R.id.editTextSpoiler).setText(it.spoiler)
            } else {
                findViewById<EditText>(R.id.editTextSpoiler).visibility = View.GONE
                findViewById<TextView>(R.id.textViewSC).setTextColor(
                    CompatibilityUtils.getColor(resources, R.color.colorBlack))
            }
            findViewById<TextView>(R.id.textViewNSFW).setTextColor(
                if (it != null && it.isNsfw)
                    CompatibilityUtils.getColor(resources, R.color.colorAccent)
                else
                    CompatibilityUtils.getColor(resources, R.color.colorBlack))
        })
        viewModel.shouldOpenMediaFragment.observe(this, Observer {
            findViewById<FrameLayout>(R.id.sendMediaContainer).visibility =
                if(it) View.VISIBLE else View.GONE
        })
        viewModel.isSendingTootSuccess.observe(this, Observer {
            // A null value is ignored. True closes the screen, and false keeps the user here with
            // their text and shows a failure toast.
            it?.let {
                if(it) finish()
                else Toast.makeText(
                    this,
                    getString(R.string.failed_toot),
                    Toast.LENGTH_LONG).show()}
        })
    }

    /**
     * Both answers close the activity. Only "yes" copies the current fields into the draft and
     * stores it first.
     */
    private fun displaySaveDraftOnExit(): AlertDialog {
        return AlertDialog
            .Builder(this)
            .setMessage(getString(R.string.save_draft))
            .setPositiveButton(getString(R.string.yes)
            ){_,_ ->
                viewModel.updateDraftTootBeforeSave(
                    findViewById<EditText>(R.id.editTextToot).text.toString(),
                    findViewById<EditText>(R.id.editTextSpoiler).text.toString())
                viewModel.saveDraft()
                finish()
            }
            .setNegativeButton(R.string.no){_,_ ->
                finish()
            }
            .show()
    }

    private fun sendToot() {
        // The fields are copied in first, so the emptiness check below sees the latest text and
        // not a stale draft.
        viewModel.updateDraftTootBeforeSave(
            findViewById<EditText>(R.id.editTextToot).text.toString(),
            findViewById<EditText>(R.id.editTextSpoiler).text.toString())
        // Non-empty text sends even while media is still uploading. The upload message is shown
        // only when the text is empty.
        if (viewModel.draftToot.value?.text?.isNotEmpty() == true) {
            viewModel.sendToot()
        } else if (viewModel.isUploadingMedia.value == true) {
            Toast.makeText(this, getString(R.string.failed_toot_media), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.failed_toot_txt), Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSIONS_REQUEST -> {
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the permission toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    viewModel.toggleShouldOpenDrawer()
                else
                    Toast.makeText(this,getString(R.string.storage_perm_not_accepted), Toast.LENGTH_LONG).show()
            }
        }
    }
}
