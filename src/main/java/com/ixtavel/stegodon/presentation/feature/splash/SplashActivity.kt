/*
 * Shows the splash layout, stores three default timeline categories on first launch, then after
 * one second opens the home screen if a domain and access token are stored, or the login screen if
 * not. onCreate runs initViews before initEvents, so the category storing is requested before the
 * navigation is scheduled. The storing runs in the view model's background coroutine and is not
 * awaited. The pending navigation waits on the activity's handler, which onDestroy clears.
 */
package com.ixtavel.stegodon.presentation.feature.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.EnumTypeCategory
import com.ixtavel.stegodon.presentation.common.BaseActivity
import com.ixtavel.stegodon.presentation.feature.home.HomeActivity
import com.ixtavel.stegodon.presentation.feature.login.LoginActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : BaseActivity() {

    private val viewModel: SplashViewModel by viewModel()

    override val trackingLabel = "Splash Activity"

    /**
     * Created while the activity is constructed on the main thread, so the delayed navigation runs
     * on the main thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        initViews()
        initEvents()
    }

    private fun initViews() {
        // On first launch, store the default categories
        if (viewModel.isFirstLaunch) {
            // The fourth argument numbers the entries 1 to 3 in the order added. Names are read
            // from string resources now, so they are stored in the locale active at first launch.
            val localCategories = ArrayList<Category>()
            // Home
            localCategories.add(
                Category(
                    EnumTypeCategory.HOME.id,
                    getString(EnumTypeCategory.HOME.nameId),
                    EnumTypeCategory.HOME.urlCall,
                    1,
                    EnumTypeCategory.HOME.type
                )
            )
            // Local public
            localCategories.add(
                Category(
                    EnumTypeCategory.PUBLIC_LOCAL.id,
                    getString(EnumTypeCategory.PUBLIC_LOCAL.nameId),
                    EnumTypeCategory.PUBLIC_LOCAL.urlCall,
                    2,
                    EnumTypeCategory.PUBLIC_LOCAL.type
                )
            )
            // Federated public
            localCategories.add(
                Category(
                    EnumTypeCategory.PUBLIC_GLOBAL.id,
                    getString(EnumTypeCategory.PUBLIC_GLOBAL.nameId),
                    EnumTypeCategory.PUBLIC_GLOBAL.urlCall,
                    3,
                    EnumTypeCategory.PUBLIC_GLOBAL.type
                )
            )

            // Returns at once; the inserts finish in the background, possibly after this screen
            // has gone.
            viewModel.initCategoriesDb(localCategories)
        }
    }

    private fun initEvents() {
        // Check if user is already logged in
        val intent = if (viewModel.domain != null && viewModel.accessToken != null) {
            // Both values must be non-null; if either is missing, the login screen opens.
            Intent(this, HomeActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }

        // The destination is already fixed from the values the view model read when it was
        // created.
        handler.postDelayed({
            startActivity(intent)
            // Removes the splash screen from the back stack so Back on the next screen does not
            // return here.
            finish()
        }, 1000L)
    }

    override fun onDestroy() {
        // Leaving within the second starts no screen afterwards.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
