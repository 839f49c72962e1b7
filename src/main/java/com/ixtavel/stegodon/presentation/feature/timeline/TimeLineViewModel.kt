package com.ixtavel.stegodon.presentation.feature.timeline

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.EnumTypeCategory
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.domain.repository.CategoryRepository
import com.ixtavel.stegodon.domain.repository.TimeLineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class TimeLineViewModel(
    private val categoryRepository: CategoryRepository,
    private val timeLineRepository: TimeLineRepository,
) : ViewModel() {
    var firstStatus: Status? = null
    var lastStatus: Status? = null
    var next: String? = null
    var prev: String? = null
    val categoryMutable: MutableLiveData<Category> = MutableLiveData()
    val statusesMutable: MutableLiveData<List<Status>> = MutableLiveData()
    var isUserRefresh: MutableLiveData<Boolean> = MutableLiveData()
    var limitPrev : Int? = 0
    var limitNext : Int? = 0

    fun getCategory(id: String?) {
        // A null id posts nothing.
        id?.let {
            GlobalScope.launch {
                var category = async (Dispatchers.IO){
                    categoryRepository.getCategoryById(it)
                }.await()

                withContext(Dispatchers.Main) {
                    categoryMutable.postValue(category?.value)
                }
            }
        }
    }

    fun deleteStatus(id: String) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                timeLineRepository.deleteStatusByIdAsync(
                    id,
                    { response ->
                        Log.d("TimeLineViewModel", "Delete success: $response")
                    },
                    { errorMessage ->
                        Log.e("TimeLineViewModel", "Error: $errorMessage")
                    }
                )
            }
        }
    }


    fun getStatuses(
        last: Status?,
        first: Status?,
        category: Category?,
        userRefresh: Boolean
    ) {
        this.firstStatus = first
        this.lastStatus = last
        isUserRefresh.postValue(userRefresh)

        // A fresh load (no last and no first status) clears both cursors, so it never reuses cursors
        // from an earlier list. A page down sends only the older cursor (prev) and a refresh only the
        // newer one (next); each keeps the other for later.
        if (last?.id == null && first?.id == null) {
            prev = null
            limitPrev = null
            next = null
            limitNext = null
        }

        var isInitial: Boolean =
            (if (last?.id != null) prev else next) == null
        var isAfterInit: Boolean = !((last?.id == null) && (first?.id == null))

        // Favourites with no cursor left for the way asked but a last or first status given has no
        // further page, so it posts an empty list and ends the refresh without any request.
        if (category?.type == EnumTypeCategory.FAVORITE.type && isInitial && isAfterInit) {
            statusesMutable.postValue(ArrayList())
            isUserRefresh.postValue(false)
        } else {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    when (category?.type) {
                        EnumTypeCategory.HOME.type -> {
                            timeLineRepository.getHomeTimelineAsync(
                                onSuccess = { response ->
                                    handleResponseStatus(response)
                                },
                                onFailure = { errorMessage ->
                                    Log.e("TimeLineViewModel", "Error: $errorMessage")
                                    isUserRefresh.postValue(false)
                                },
                                maxId = last?.id,
                                sinceId = first?.id,
                                limit = TOOT_LIMIT,
                                // A profile's Toots tab shares this type with its own urlCall.
                                url = category?.urlCall.takeIf { it != EnumTypeCategory.HOME.urlCall }
                            )

                        }

                        EnumTypeCategory.PUBLIC_LOCAL.type -> {
                            timeLineRepository.getPublicTimelineAsync(
                                true,
                                last?.id,
                                first?.id,
                                TOOT_LIMIT,
                                onSuccess = { response ->
                                    handleResponseStatus(response)
                                },
                                onFailure = { errorMessage ->
                                    Log.e("TimeLineViewModel", "Error: $errorMessage")
                                    isUserRefresh.postValue(false)
                                }
                            )
                        }

                        // Favourites pages by the prev and next cursors parsed from the link
                        // header, not by status ids, and passes no limit.
                        EnumTypeCategory.FAVORITE.type -> {
                            timeLineRepository.getFavouritesTimelineAsync(
                                last?.let { prev },
                                first?.let { next },
                                null,
                                { response ->
                                    handleResponseStatus(response)
                                },
                                { errorMessage ->
                                    Log.e("TimeLineViewModel", "Error: $errorMessage")
                                    isUserRefresh.postValue(false)
                                }
                            )
                        }

                        else -> {
                            // Any other type, including a null category, reads the public timeline
                            // with false where PUBLIC_LOCAL passes true.
                            timeLineRepository.getPublicTimelineAsync(
                                false,
                                last?.id,
                                first?.id,
                                TOOT_LIMIT,
                                onSuccess = { response ->
                                    handleResponseStatus(response)
                                },
                                onFailure = { errorMessage ->
                                    Log.e("MainViewModel", "Error: $errorMessage")
                                    isUserRefresh.postValue(false)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    private fun handleResponseStatus(response: Response<List<Status>>?) {
        isUserRefresh.postValue(false)
        val links: String? = response?.headers()?.get("link")
        if (links != null) {
            // Example: for a link header `<…?max_id=10>; rel="next", <…?min_id=20>; rel="prev"`,
            // prev (the older cursor) becomes "10" and next becomes "20". Cutting after the last
            // "max_id=" and before the last `>; rel="next"` leaves only the id.
            // A refresh leaves the older cursor as it was.
            if (firstStatus?.id == null) prev = if (links.contains(">; rel=\"next\"") && links.contains("<")) {
                links.substringAfterLast("max_id=")
                    .substringBeforeLast(">; rel=\"next\"")
            } else {
                null
            }

            // A page down leaves the newer cursor as it was.
            if (lastStatus?.id == null) next = if (links.contains(">; rel=\"prev\"")) {
                links.substringAfterLast("min_id=")
                    .substringBeforeLast(">; rel=\"prev\"")
            } else {
                null
            }
        } else if (firstStatus?.id == null) {
            // Without a link header no status came back: a fresh load or a page down has no older
            // page left, so the next page down posts an empty list; a refresh keeps both cursors.
            prev = null
        }

        statusesMutable.postValue(response?.body())
    }

    companion object {
        /**
         * Page size for the home and public timelines only.
         */
        const val TOOT_LIMIT = 20
    }

}
