/*
 * Shows a splash screen and seeds the database with three default categories on the first launch.
 * After a one-second delay it opens the home screen if a domain and an access token are stored,
 * and the login screen otherwise. The first-launch flag is cleared only after the inserts have
 * committed and the helper has closed.
 */
package com.ixtavel.stegodon.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.crashlytics.android.Crashlytics
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.ListHomeDataSource
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.entity.EnumTypeCategory
import com.ixtavel.stegodon.utils.Preferences

import io.fabric.sdk.android.Fabric

import java.util.ArrayList

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_splash)

        val preferences = Preferences(this)
        val domain = preferences.domain
        val accessToken: String? = preferences.accessToken
        if (preferences.isFirstLaunch) {
            val listCategories = ArrayList<Category>()
            listCategories.add(Category(EnumTypeCategory.HOME.id, getString(R.string.home), EnumTypeCategory.HOME.urlCall, 1, EnumTypeCategory.HOME.type))
            listCategories.add(Category(EnumTypeCategory.PUBLIC_LOCAL.id, getString(R.string.local), EnumTypeCategory.PUBLIC_LOCAL.urlCall, 2, EnumTypeCategory.PUBLIC_LOCAL.type))
            listCategories.add(Category(EnumTypeCategory.PUBLIC_GLOBAL.id, getString(R.string.global), EnumTypeCategory.PUBLIC_GLOBAL.urlCall, 3, EnumTypeCategory.PUBLIC_GLOBAL.type))

            val databaseHelper: DatabaseHelper = DatabaseHelper.getHelper(this)
            val listHomeDataSource = ListHomeDataSource(databaseHelper)
            // All three inserts run in one transaction. setTransactionSuccessful is reached only
            // if every insertOrUpdate returns, so endTransaction in the finally block rolls back a
            // partial seed.
            databaseHelper.database.beginTransaction()
            try {
                for (category in listCategories) {
                    listHomeDataSource.insertOrUpdate(category)
                }
                databaseHelper.database.setTransactionSuccessful()
            } finally {
                databaseHelper.database.endTransaction()
            }
            databaseHelper.close()
            // This is cleared last, so an exception during seeding leaves the flag set and the
            // seed runs again on the next launch.
            preferences.isFirstLaunch = false
        }

        // Both stored values must be non-null to reach HomeActivity; if either is missing, the
        // user goes to LoginActivity.
        val intent =
                if (domain != null && accessToken != null) {
                    Intent(this, HomeActivity::class.java)
                } else {
                    Intent(this, LoginActivity::class.java)
                }

        // The destination is chosen now but started 1000 ms later on this thread's looper. finish
        // removes the splash from the back stack.
        Handler().postDelayed({
            startActivity(intent)
            finish()
        }, 1000)

    }
}
