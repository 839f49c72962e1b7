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

        // A missing last status clears the prev cursor, and a missing first status clears the next
        // cursor, so a fresh load never reuses cursors from an earlier page.
        last?.id ?: run {
            prev = null
            limitPrev = null
        }
        first?.id ?: run {
            next = null
            limitNext = null
        }

        var isInitial: Boolean =
            prev == null && next == null
        var isAfterInit: Boolean = !((last?.id == null) && (first?.id == null))

        // Favourites with no cursors left but a last or first status given has no further page, so
        // it posts an empty list and ends the refresh without any request.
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
                                }
                            )
                        }

                        // Favourites pages by the prev and next cursors parsed from the link
                        // header, not by status ids, and passes no limit.
                        EnumTypeCategory.FAVORITE.type -> {
                            timeLineRepository.getFavouritesTimelineAsync(
                                prev,
                                next,
                                null,
                                { response ->
                                    handleResponseStatus(response)
                                },
                                { errorMessage ->
                                    Log.e("TimeLineViewModel", "Error: $errorMessage")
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
            prev = if (links.contains(">; rel=\"next\"") && links.contains("<")) {
                links.substringAfterLast("max_id=")
                    .substringBeforeLast(">; rel=\"next\"")
            } else {
                null
            }

            // The ", <" check means next is set only when the header holds a second link after the
            // first.
            next = if (links.contains(">; rel=\"prev\"") && links.contains(", <")) {
                links.substringAfterLast("min_id=")
                    .substringBeforeLast(">; rel=\"prev\"")
            } else {
                null
            }
        } else {
            // Without a link header both cursors are cleared, so the next favourites call that
            // passes a status counts as initial and posts an empty list.
            prev = null
            next = null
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
