/*
 * Shows the user's draft toots in a single-column list and lets them open or delete one. onCreate
 * builds the toolbar and list, wires the back button, then asks the view model to load drafts; the
 * observer set up in initObservers passes each non-null drafts list to the adapter. The adapter
 * reports each row click as a draft plus an ActionType, and handleItemClick sends it either to
 * TootActivity or to a delete confirmation. A confirmed delete updates both the view model and the
 * adapter.
 */
package com.ixtavel.stegodon.presentation.feature.draft

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.DraftToot
import com.ixtavel.stegodon.presentation.common.BaseActivity
import com.ixtavel.stegodon.presentation.feature.toot.TootActivity


import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * class that display draft toot
 */
class DraftListActivity : BaseActivity() {

    override val trackingLabel: String = "Brouillon Activity"
    /**
     * The adapter holds a reference to handleItemClick, so every row action arrives there with its
     * ActionType.
     */
    var adapter = ListDraftRecyclerAdapter(::handleItemClick)
    private val viewModel: DraftListViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)
        initViews()
        initEvents()
        viewModel.loadDrafts()
    }

    private fun initViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        findViewById<TextView>(R.id.titleTv).text = getString(R.string.my_draft)
        // A grid with a span count of 1 lays the rows out as a plain vertical list.
        val layoutManager = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun initEvents() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
    }

    override fun initObservers() {
        // Null emissions are ignored, and a non-null list is handed to the adapter's addAll.
        viewModel.getDrafts().observe(this, Observer { drafts ->
            drafts?.let { adapter.addAll(it) }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            finish()
            false
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Handles item clicks based on the action type.
     */
    private fun handleItemClick(draft: DraftToot, actionType: ActionType) {
        when (actionType) {
            ActionType.NAVIGATE -> navigateToDetail(draft)
            ActionType.REMOVE -> removeDraft(draft)
        }
    }

    /**
     * Navigates to the detail view of the selected draft.
     */
    private fun navigateToDetail(draft: DraftToot) {
        val intent = Intent(this, TootActivity::class.java).apply {
            // Only the draft's id is passed, under the "draft_object" key, not the draft object
            // itself.
            putExtra("draft_object", draft.id)
        }
        startActivity(intent)
    }

    /**
     * Shows a confirmation dialog and removes the selected draft.
     */
    private fun removeDraft(draft: DraftToot) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.confirm_dialog))
        builder.setCancelable(true)

        builder.setPositiveButton(resources.getString(R.string.yes)) { dialog, _ ->
            viewModel.removeDraft(draft)
            adapter.remove(draft)
            dialog.cancel()
        }

        builder.setNegativeButton(resources.getString(R.string.no)) { dialog, _ ->
            dialog.cancel()
        }

        builder.create()
        builder.show()
    }
}
