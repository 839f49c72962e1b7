/*
 * Holds the state of a toot being composed, keeps it in local storage as a draft and posts it to
 * the server. The draft lives in a single LiveData that every edit replaces through updateDraft,
 * which runs each change against the current value. Stored drafts are read into that LiveData by
 * initDraftToot, written out by saveDraft, and deleted by sendToot once the post gets a non-empty
 * reply. The other LiveData fields carry flags the screen watches for upload progress, opening the
 * media view and the send result.
 */
package com.ixtavel.stegodon.presentation.feature.toot

import android.util.Pair
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.data.Networking
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.domain.entity.DraftToot
import com.ixtavel.stegodon.domain.entity.Media
import com.ixtavel.stegodon.domain.repository.MediaRepository
import com.ixtavel.stegodon.domain.repository.TootRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TootViewModel(
    val preferences: Preferences,
    private val mediaRepository: MediaRepository,
    private val tootRepository: TootRepository
) : ViewModel() {

    /**
     * Starts false in init, but nothing here changes it afterwards.
     */
    val isUploadingMedia = MutableLiveData<Boolean>()
    /**
     * Only ever set to true here, by toggleShouldOpenDrawer, so any reset must come from outside.
     */
    val shouldOpenMediaFragment = MutableLiveData<Boolean>()
    /**
     * Has no value until sendToot posts its result.
     */
    val isSendingTootSuccess = MutableLiveData<Boolean>()
    private val _draftToot = MutableLiveData<DraftToot>()
    val draftToot: LiveData<DraftToot>
        get() = _draftToot


    /**
     * The empty DraftToot set here is what lets updateDraft use !! safely from the very first
     * edit.
     */
    init {
        _draftToot.value = DraftToot()
        isUploadingMedia.value = false
        shouldOpenMediaFragment.value = false
    }

    /**
     * The toot is inserted first because its returned id becomes idToot on each media row, linking
     * the media to the draft.
     */
    fun saveDraft() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                draftToot.value?.let {
                    val id = tootRepository.insert(it)
                    it.medias.forEach { element ->
                        element.idToot = id
                        mediaRepository.insert(element)
                    }
                }
            }
        }
    }

    fun initDraftToot(draftId: Int) {
        GlobalScope.launch {
            val savedDraft = async(Dispatchers.IO) {
                tootRepository.getTootById(draftId)?.also {
                    // The media list comes from a LiveData, so if it holds no value yet, the draft
                    // loads without its media.
                    mediaRepository.getMediasByTootId(draftId.toLong()).value?.let { medias ->
                        it.medias = medias.toMutableList()
                    }
                }
            }.await()
            // updateDraft uses setValue, which LiveData only allows on the main thread. If no
            // draft matches draftId, the current draft is left unchanged.
            withContext(Dispatchers.Main) {
                savedDraft?.let {
                    updateDraft { draft ->
                        draft.copy(
                            id = it.id,
                            text = it.text,
                            replyTo = it.replyTo,
                            isNsfw = it.isNsfw,
                            isSc = it.isSc,
                            spoiler = it.spoiler,
                            medias = it.medias
                        )
                    }
                }
            }
        }
    }

    /**
     * Both fields are overwritten even when null, unlike the single-field setters below, which
     * ignore a null argument.
     */
    fun updateDraftTootBeforeSave(text: String?, spoiler: String?) {
        updateDraft {
            it.copy(
                text = text,
                spoiler = spoiler
            )
        }
    }

    fun updateDraftTootText(text: String?) {
        text?.let { updateDraft { draft -> draft.copy(text = text) } }
    }

    fun updateDraftTootReply(replyTo: String?) {
        replyTo?.let { updateDraft { draft -> draft.copy(replyTo = replyTo) } }
    }

    fun updateDraftMedia(medias: List<Media>?) {
        medias?.let { updateDraft { draft -> draft.copy(medias = medias) } }
    }

    /**
     * Reads the flag first and writes its inverse, so two calls in a row bring it back to where it
     * started.
     */
    fun toggleDraftTootSc() {
        draftToot.value?.let { val currentSc = it.isSc; updateDraft { draft -> draft.copy(isSc = !currentSc) } }
    }

    fun toggleDraftTootNsfw() {
        draftToot.value?.let { val currentNsfw = it.isNsfw; updateDraft { draft -> draft.copy(isNsfw = !currentNsfw) } }
    }

    fun toggleShouldOpenDrawer() {
        shouldOpenMediaFragment.postValue(true)
    }

    fun sendToot() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val params = mutableListOf<Pair<String, String>>()

                // Each field is sent only when it is set, so a null text or reply id adds no
                // parameter at all.
                draftToot.value?.let { it.text?.let { text -> params.add(Pair("status", text)) } }
                draftToot.value?.let {
                    it.replyTo?.let { text -> params.add(Pair("in_reply_to_id", text)) }
                }
                draftToot.value?.let {
                    // Added only when the flag is on, so the value sent is always "true".
                    if (it.isNsfw) params.add(
                        Pair(
                            "sensitive",
                            (draftToot.value?.isNsfw == true).toString()
                        )
                    )
                }
                draftToot.value?.let { it.spoiler?.let { text -> params.add(Pair("spoiler_text", text)) } }

                // Each media adds its own "media_ids[]" pair; two attachments give two pairs with
                // the same key.
                draftToot.value?.let {
                    it.medias.let { mediaList ->
                        mediaList.forEach { media ->
                            params.add(Pair("media_ids[]", media.id))
                        }
                    }
                }

                val response = Networking.postToServer(
                    preferences.baseUrl + "/api/v1/statuses/",
                    params, null, preferences.accessToken
                )

                val toot = draftToot.value
                // An empty response counts as failure and leaves the stored draft alone. A
                // non-empty one posts true even when no draft is present.
                return@withContext if (response.isEmpty() || toot == null) {
                    isSendingTootSuccess.postValue(response.isNotEmpty())
                } else {
                    // The draft and its media are removed by the draft's id, so a sent toot no
                    // longer shows up as a saved draft.
                    tootRepository.remove(toot)
                    mediaRepository.removeByTootId(toot.id.toLong())
                    isSendingTootSuccess.postValue(response.isNotEmpty())
                }
            }
        }
    }

    /**
     * Builds the new value from the current draft and replaces it. Because it uses setValue, it
     * has to be called on the main thread.
     */
    fun updateDraft(handler: (DraftToot) -> DraftToot) {
        _draftToot.value = handler(draftToot.value!!)
    }
}
