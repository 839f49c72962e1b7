/*
 * Full-screen viewer that takes a list of media attachments and a start index from intent extras
 * and builds one ViewFlipper page per image, gifv or video item. Moving between pages comes
 * through the swipe callbacks of TouchImageView. A row of dots (2 to 9 pages) or a text counter
 * (10 or more pages) tracks the displayed page, and updateIndicator refreshes it after each move.
 * The displayed index is saved in the instance state and takes precedence over the intent's index
 * when the activity is recreated.
 */
package com.ixtavel.stegodon.presentation.feature.slideshow

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import android.widget.ViewFlipper
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.component.TouchImageView
import com.ixtavel.stegodon.domain.entity.MediaAttachment
import com.ixtavel.stegodon.utils.CompatibilityUtils
import com.google.android.gms.analytics.HitBuilders
import com.squareup.picasso.Picasso

import java.util.ArrayList

class SlideShowActivity : AppCompatActivity(), TouchImageView.SwipeImageListener {

    private lateinit var mViewFlipper: ViewFlipper
    private var mNavIndicator: LinearLayout? = null
    /**
     * Created only when there are 10 or more pages; updateIndicator dereferences it with !! only
     * in that case.
     */
    private var counter: TextView? = null
    /**
     * Stays null when the extra is absent, which leaves the flipper empty and shows no indicator.
     */
    private var photos: ArrayList<MediaAttachment>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var position = 0
        val bundle = intent.extras
        if (bundle != null && bundle.containsKey(EXTRAS_PHOTOS_ARRAY)) {
            val serializable = bundle.getSerializable(EXTRAS_PHOTOS_ARRAY)
            // The extra must hold an ArrayList of MediaAttachment; a value of any other type, or
            // null, fails this cast.
            photos = serializable as ArrayList<MediaAttachment>
        }

        // Saved state is checked first, so after a rotation the viewer keeps the page the user had
        // reached instead of jumping back to the starting index.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(EXTRAS_POSITION)
        } else if (bundle != null && bundle.containsKey(EXTRAS_POSITION)) {
            position = bundle.getInt(EXTRAS_POSITION)
        }
        setContentView(R.layout.activity_slide_show)
        supportActionBar?.hide()

        mViewFlipper = findViewById(R.id.view_flipper)
        mNavIndicator = findViewById(R.id.nav_indicator)

        val close = findViewById<ImageView>(R.id.slide_show_close)
        close.setOnClickListener { finish() }

        setPhotos(photos)

        // Dots for 2 to 9 slides, a text counter for 10 or more
        val nbImages = mViewFlipper.childCount
        if (nbImages in 2..9) {
            for (i in 0 until nbImages) {
                val v = layoutInflater.inflate(R.layout.nav_indicator_circle, mNavIndicator, false)
                // updateIndicator finds each dot again by this "indicatorN" tag, so both places
                // must use the same prefix and zero-based index.
                v.tag = "indicator$i"
                CompatibilityUtils.setBackground(v, CompatibilityUtils.getDrawable(this, R.drawable.circle_tuto_full_dark))
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // setMargins takes raw pixels, not dp.
                lp.setMargins(4, 0, 4, 0)
                v.layoutParams = lp
                mNavIndicator!!.addView(v)
            }
        } else if (nbImages >= 10) {
            counter = TextView(this)
            counter!!.setTextColor(CompatibilityUtils.getColor(resources, R.color.colorWhite))
            mNavIndicator!!.addView(counter)
        }

        // An out-of-range index is ignored and the flipper stays on page 0, for example 5 with 3
        // pages, or any index with an empty list.
        if (position >= 0 && position < mViewFlipper.childCount) {
            mViewFlipper.displayedChild = position
        }

        // Called once here to highlight the starting page, because every dot was created dark.
        updateIndicator()

        val application = application as StegodonApplication
        val mTracker = application.defaultTracker
        mTracker.setScreenName("SlideShow Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        val position = mViewFlipper.displayedChild
        savedInstanceState.putInt(EXTRAS_POSITION, position)
    }

    private fun setPhotos(photos: ArrayList<MediaAttachment>?) {
        // Items of any other type are skipped, so page indexes count only supported items. With an
        // unsupported item between an image and a video, the video becomes page 1, and the
        // incoming position refers to these page indexes.
        mViewFlipper.removeAllViews()

        if (photos != null) {
            for (ssPhoto in photos) {
                if (ssPhoto.type == MediaAttachment.Type.image) {
                    val photosLayout = layoutInflater.inflate(R.layout.layout_image_slide_show, mViewFlipper, false)
                    val photo = photosLayout.findViewById<TouchImageView>(R.id.slide_show_image)
                    // In this method, only image pages register this activity as the swipe
                    // listener.
                    photo.setSwipeListener(this)

                    Picasso.with(this).load(ssPhoto.url).into(photo)
                    mViewFlipper.addView(photosLayout)
                 } else if (ssPhoto.type == MediaAttachment.Type.gifv) {
                    val videosLayout = layoutInflater.inflate(R.layout.layout_video_slide_show, mViewFlipper, false)
                    val video = videosLayout.findViewById<VideoView>(R.id.slide_show_video)
                    val progressBar = videosLayout.findViewById<ProgressBar>(R.id.progressBar)

                    video.setVideoURI(Uri.parse(ssPhoto.url))
                    video.start()
                    video.setOnPreparedListener { mp ->
                        progressBar.visibility = View.GONE
                        // gifv pages loop without controls and hide the spinner once prepared;
                        // video pages instead get a MediaController and do not loop.
                        mp.isLooping = true
                    }

                    mViewFlipper.addView(videosLayout)
                }
                else if (ssPhoto.type == MediaAttachment.Type.video) {
                    val videosLayout = layoutInflater.inflate(R.layout.layout_video_slide_show, mViewFlipper, false)
                    val video = videosLayout.findViewById<VideoView>(R.id.slide_show_video)
                    val progressBar = videosLayout.findViewById<ProgressBar>(R.id.progressBar)

                    video.setVideoURI(Uri.parse(ssPhoto.url))
                    video.setMediaController(MediaController(this))
                    video.setOnPreparedListener { progressBar.visibility = View.GONE }
                    video.start()

                    mViewFlipper.addView(videosLayout)
                }
            }
        }
    }

    /**
     * Highlights the dot at the displayed index and dims the others, or with 10 or more slides
     * shows "3/12" on the counter. It does nothing with fewer than 2 slides.
     */
    fun updateIndicator() {
        val nbImages = mViewFlipper.childCount
        if (nbImages in 2..9) {
            for (i in 0 until nbImages) {
                val v = mNavIndicator!!.findViewWithTag<View>("indicator" + i)
                if (mViewFlipper.displayedChild == i) {
                    CompatibilityUtils.setBackground(v, CompatibilityUtils.getDrawable(this, R.drawable.circle_tuto_full))
                } else {
                    CompatibilityUtils.setBackground(v, CompatibilityUtils.getDrawable(this, R.drawable.circle_tuto_full_dark))
                }
            }
        } else if (nbImages >= 10) {
            counter!!.text = "${mViewFlipper.displayedChild + 1}/$nbImages"
        }
    }

    override fun swipePrevious() {
        // With a single page there is nothing to flip to, so the animations and the indicator
        // update are skipped. With more pages, showPrevious wraps from page 0 to the last page.
        if (mViewFlipper.childCount > 1) {
            // The animation pair is reassigned on every swipe because the swipe direction decides
            // which slide direction applies.
            mViewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right)
            mViewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right)
            mViewFlipper.showPrevious()
            updateIndicator()

        }
    }

    override fun swipeNext() {
        if (mViewFlipper.childCount > 1) {
            mViewFlipper.inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
            mViewFlipper.outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
            mViewFlipper.showNext()
            updateIndicator()
        }
    }

    override fun swipeBottom() {
        finish()
        // Called after finish: 0 means no enter animation for the screen below, and this screen
        // slides out downward.
        overridePendingTransition(0, R.anim.slide_out_down)
    }

    override fun swipeUp() {
        finish()
        overridePendingTransition(0, R.anim.slide_out_up)
    }

    companion object {
        /**
         * These keys are shared by the code that builds the launching intent and by
         * onSaveInstanceState.
         */
        val EXTRAS_PHOTOS_ARRAY = "data"
        val EXTRAS_POSITION = "position"
    }
}
