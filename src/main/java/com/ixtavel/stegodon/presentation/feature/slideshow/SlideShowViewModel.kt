/*
 * Holds a viewer's media list and current index in LiveData so they outlive a configuration
 * change; both start with no value.
 */
package com.ixtavel.stegodon.presentation.feature.slideshow

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixtavel.stegodon.domain.entity.MediaAttachment

/**
 * The media a viewer shows and the index of the one on screen.
 */
class SlideShowViewModel : ViewModel() {
    val photos = MutableLiveData<ArrayList<MediaAttachment>>()
    val position = MutableLiveData<Int>()
}
