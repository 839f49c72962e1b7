/*
 * Loads all draft toots on the IO dispatcher, attaches each one's media, and publishes the result
 * through the LiveData that getDrafts exposes. removeDraft deletes a draft's media and then the
 * draft. Both run in GlobalScope, outside this ViewModel's lifecycle.
 */
package com.ixtavel.stegodon.presentation.feature.draft

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.domain.entity.DraftToot
import com.ixtavel.stegodon.domain.repository.MediaRepository
import com.ixtavel.stegodon.domain.repository.TootRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Purpose: provide draft toots list
 */
class DraftListViewModel(
        private val tootRepository: TootRepository,
        private val mediaRepository: MediaRepository
) : ViewModel() {

    private val drafts: MutableLiveData<List<DraftToot>> = MutableLiveData()

    fun getDrafts() = drafts

    fun loadDrafts() {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val allToots = tootRepository.getAllToots()
                // Media are read through the returned holder's current value; when that value is
                // null, the toot keeps its existing medias.
                allToots.forEach { toot ->
                    mediaRepository.getMediasByTootId(toot.id.toLong()).value?.let { medias ->
                        toot.medias = medias.toMutableList()
                    }
                }
                // postValue is used because this code runs off the main thread.
                drafts.postValue(allToots)
            }
        }
    }

    fun removeDraft(draftToot: DraftToot) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // Only media already attached to the object are removed, so the draft should come
                // from the list that loadDrafts produced.
                draftToot.medias.forEach { media ->
                    mediaRepository.remove(media)
                }
                tootRepository.remove(draftToot)
            }
        }
    }

}
