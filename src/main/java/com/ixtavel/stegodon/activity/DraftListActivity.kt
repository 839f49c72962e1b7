/*
 * Shows the stored draft toots in a single-column list. onCreate reads all drafts through
 * DraftTootDataSource and loads each draft's media through MediaDataSource. It binds the drafts
 * with ListDraftRecyclerAdapter and reports a screen view to the application's analytics tracker.
 * Both the toolbar back image and the action bar home item close the activity.
 */
package com.ixtavel.stegodon.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.adapter.ListDraftRecyclerAdapter
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.DraftTootDataSource
import com.ixtavel.stegodon.database.MediaDataSource
import com.google.android.gms.analytics.HitBuilders

class DraftListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val textViewTitle = findViewById<TextView>(R.id.title)
        val backButton = findViewById<ImageView>(R.id.action_home)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        backButton.setOnClickListener({ finish() })
        textViewTitle.text = this.getString(R.string.my_draft)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        val databaseHelper = DatabaseHelper.getHelper(this)
        val draftTootDataSource = DraftTootDataSource(databaseHelper)
        val mediaDataSource = MediaDataSource(databaseHelper)

        val list = draftTootDataSource.findAll()
        val adapter = ListDraftRecyclerAdapter(list, this)

        // Media is looked up per draft by its id and stored on the draft objects from the same
        // list the adapter was built with. The adapter is attached to the RecyclerView only after
        // this loop.
        for (draftToot in list) {
            draftToot.medias = mediaDataSource.findAllByToot(draftToot.id)
        }

        // A span count of 1 gives one item per row.
        val mLayoutManager = GridLayoutManager(this, 1)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.adapter = adapter

        // The cast requires the app's Application class to be StegodonApplication, which supplies
        // the shared tracker.
        val application = application as StegodonApplication
        val mTracker = application.defaultTracker
        mTracker.setScreenName("Brouillon Activity")
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Finishes and returns false rather than true, so the selection is reported as not
            // consumed.
            android.R.id.home -> {
                finish()
                false
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

}
