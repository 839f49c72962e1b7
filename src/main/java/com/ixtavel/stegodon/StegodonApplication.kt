/*
 * Sets up app-wide services when the process starts: it turns on vector resource compatibility,
 * then starts the Koin container with a local module plus the network, media, toot, category and
 * timeline modules. The local module provides one Room database and one Preferences object per
 * container, and factories for the screen view models. The analytics tracker is built lazily on
 * first access, not at start-up.
 */
package com.ixtavel.stegodon

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.room.Room
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.data.api.networkModule
import com.ixtavel.stegodon.data.database.StegodoRoomDatabase
import com.ixtavel.stegodon.domain.repository.categoryModule
import com.ixtavel.stegodon.domain.repository.mediaModule
import com.ixtavel.stegodon.domain.repository.tootModule
import com.ixtavel.stegodon.domain.repository.timeLineModule
import com.ixtavel.stegodon.presentation.feature.account.BlockedAccountViewModel
import com.ixtavel.stegodon.presentation.feature.draft.DraftListViewModel
import com.ixtavel.stegodon.presentation.feature.hashtag.HashTagViewModel
import com.ixtavel.stegodon.presentation.feature.home.HomeViewModel
import com.ixtavel.stegodon.presentation.feature.profil.ProfilViewModel
import com.ixtavel.stegodon.presentation.feature.search.SearchViewModel
import com.ixtavel.stegodon.presentation.feature.slideshow.SlideShowViewModel
import com.ixtavel.stegodon.presentation.feature.splash.SplashViewModel
import com.ixtavel.stegodon.presentation.feature.status.StatusViewModel
import com.ixtavel.stegodon.presentation.feature.userlist.UserListViewModel
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class StegodonApplication : Application() {
    private var mTracker: Tracker? = null

    val defaultTracker: Tracker
        /**
         * The lock stops two threads that read this at the same time from each building a tracker;
         * after the first read the cached one is returned.
         */
        @Synchronized get() {
            if (mTracker == null) {
                val analytics = GoogleAnalytics.getInstance(this)
                mTracker = analytics.newTracker("UA-00000000-0")
            }
            return mTracker!!
        }

    override fun onCreate() {
        super.onCreate()

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // This must run before anything asks Koin for a dependency. baseModule is already set here
        // because property initializers run during construction, before onCreate.
        startKoin {
            androidContext(this@StegodonApplication)
            modules(listOf(baseModule, networkModule, mediaModule, tootModule, categoryModule, timeLineModule))
        }
    }


    private val baseModule = module {
        single {
            // If the schema version changes and no migration is defined, Room drops and rebuilds
            // the tables, so stored rows are lost on upgrade.
            Room.databaseBuilder(this@StegodonApplication, StegodoRoomDatabase::class.java, StegodoRoomDatabase.DATABASE_NAME)
                    .fallbackToDestructiveMigration()
                    .build()
        }
        single { Preferences(this@StegodonApplication) }


        // Each get() is looked up by type across all loaded modules. A missing binding only fails
        // when that view model is requested.
        viewModel { SplashViewModel(get(), get()) }
        viewModel { HomeViewModel(get(), get()) }
        viewModel { SearchViewModel(get()) }
        viewModel { ProfilViewModel(get()) }
        viewModel { BlockedAccountViewModel(get()) }
        viewModel { DraftListViewModel(get(), get()) }
        viewModel { StatusViewModel(get()) }
        viewModel { UserListViewModel(get()) }
        viewModel { HashTagViewModel(get()) }
        viewModel { SlideShowViewModel() }
    }

}
