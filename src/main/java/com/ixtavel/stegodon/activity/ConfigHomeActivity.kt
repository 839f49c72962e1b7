/*
 * Lets the user choose and order the timeline categories shown on the home screen. onCreate loads
 * the stored categories into a RecyclerConfigAdapter and attaches an ItemTouchHelper to the list.
 * The plus button offers only the timelines not yet in the adapter and appends the chosen one. The
 * adapter's list is the working state. On finish it is copied into the result intent under
 * EXTRA_LIST, then written back to the database with each entry's index as its position.
 */
package com.ixtavel.stegodon.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.adapter.RecyclerConfigAdapter
import com.ixtavel.stegodon.adapter.SimpleItemTouchHelperCallback
import com.ixtavel.stegodon.database.DatabaseHelper
import com.ixtavel.stegodon.database.ListHomeDataSource
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.entity.EnumTypeCategory

import java.io.Serializable
import java.util.ArrayList

class ConfigHomeActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Created with the activity as its context when the activity is constructed. It holds the list
     * the user edits, and both onClick and finish read the current categories from mAdapter.list.
     */
    private var mAdapter: RecyclerConfigAdapter = RecyclerConfigAdapter(this)
    /**
     * Working list that is loaded from the database in onCreate. Each time the plus button is
     * pressed it is refilled from the adapter, and the chosen category is then appended to it.
     */
    private var mListCategories: MutableList<Category> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_home)

        val backButton = findViewById<ImageView>(R.id.action_home)
        val plusBtn = findViewById<FloatingActionButton>(R.id.plusBtn)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewActive)

        backButton.setOnClickListener(this)
        plusBtn.setOnClickListener(this)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val databaseHelper = DatabaseHelper.getHelper(this)
        val listHomeDataSource = ListHomeDataSource(databaseHelper)
        // Categories are read once here and the helper is closed. The adapter is filled only after
        // it has been set on the RecyclerView below.
        mListCategories = listHomeDataSource.findAll()
        databaseHelper.close()

        // The touch helper's callback is bound to the same adapter whose list finish later saves.
        val callback = SimpleItemTouchHelperCallback(mAdapter)

        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)

        recyclerView.adapter = mAdapter
        mAdapter.addAll(mListCategories)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * The back image also ends up here. The result is built before super.finish so the caller
     * receives it: a fresh ArrayList copy of the adapter's list goes into the intent as a
     * Serializable under EXTRA_LIST, together with RESULT_CODE. The same Category objects are then
     * persisted with their positions.
     */
    override fun finish() {
        val resultIntent = Intent()
        val l = ArrayList<Category>()
        l.addAll(mAdapter.list)
        resultIntent.putExtra(EXTRA_LIST, l as Serializable)
        setResult(RESULT_CODE, resultIntent)

        updateCategoriesInDatabase(l)

        super.finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_home -> finish()
            R.id.plusBtn -> {
                val canAddCategories = mutableListOf(
                    getString(R.string.home),
                    getString(R.string.local),
                    getString(R.string.global),
                    getString(R.string.favorites),
                    getString(R.string.notifications)
                )

                // Resync from the adapter so the filtering below sees the current entries rather
                // than the set loaded in onCreate.
                mListCategories.clear()
                mListCategories.addAll(mAdapter.list)

                // Only offer timelines that are not already configured
                for (category in mListCategories) {
                    val iterator = canAddCategories.iterator()
                    while (iterator.hasNext()) {
                        val value = iterator.next()
                        // Matching compares the category's display name with the localized
                        // strings. For example, with Home and Local already present, the dialog
                        // offers Global, Favorites and Notifications.
                        if (category.name == value) {
                            iterator.remove()
                        }
                    }
                }

                // The array fixes the order the dialog shows, and the click index item is looked
                // up in it to find the chosen name.
                val items = canAddCategories.toTypedArray()

                if (canAddCategories.size > 0) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.config_text_title_dialog))
                    // Each branch appends a Category with that timeline's enum id, url and type,
                    // plus a fixed position from 1 to 5. That position is provisional, because
                    // finish rewrites it with the list index.
                    builder.setItems(items) { _, item ->
                        when {
                            items[item] == getString(R.string.home) -> {
                                mListCategories.add(
                                    Category(
                                        EnumTypeCategory.HOME.id,
                                        getString(R.string.home),
                                        EnumTypeCategory.HOME.urlCall,
                                        1,
                                        EnumTypeCategory.HOME.type
                                    )
                                )
                            }
                            items[item] == getString(R.string.local) -> {
                                mListCategories.add(
                                    Category(
                                        EnumTypeCategory.PUBLIC_LOCAL.id,
                                        getString(R.string.local),
                                        EnumTypeCategory.PUBLIC_LOCAL.urlCall,
                                        2,
                                        EnumTypeCategory.PUBLIC_LOCAL.type
                                    )
                                )
                            }
                            items[item] == getString(R.string.global) -> {
                                mListCategories.add(
                                    Category(
                                        EnumTypeCategory.PUBLIC_GLOBAL.id,
                                        getString(R.string.global),
                                        EnumTypeCategory.PUBLIC_GLOBAL.urlCall,
                                        3,
                                        EnumTypeCategory.PUBLIC_GLOBAL.type
                                    )
                                )
                            }
                            items[item] == getString(R.string.favorites) -> {
                                mListCategories.add(
                                    Category(
                                        EnumTypeCategory.FAVORITE.id,
                                        getString(R.string.favorites),
                                        EnumTypeCategory.FAVORITE.urlCall,
                                        4,
                                        EnumTypeCategory.FAVORITE.type
                                    )
                                )
                            }
                            items[item] == getString(R.string.notifications) -> {
                                mListCategories.add(
                                    Category(
                                        EnumTypeCategory.NOTIFICATION.id,
                                        getString(R.string.notifications),
                                        EnumTypeCategory.NOTIFICATION.urlCall,
                                        5,
                                        EnumTypeCategory.NOTIFICATION.type
                                    )
                                )
                            }
                        }
                        // The adapter is cleared and refilled from mListCategories, so the new
                        // entry appears at the end of the list.
                        mAdapter.clearData()
                        mAdapter.addAll(mListCategories)
                        mAdapter.notifyDataSetChanged()
                    }
                    val alert = builder.create()
                    alert.show()
                } else {
                    // Reached when all five timelines are already in the adapter's list.
                    Toast.makeText(
                        this,
                        getString(R.string.config_no_more_timeline),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Writes every category in one transaction. setTransactionSuccessful runs only after all
     * inserts, so an exception leaves endTransaction in the finally block to roll the whole batch
     * back.
     */
    private fun updateCategoriesInDatabase(listCategories: ArrayList<Category>) {
        val databaseHelper = DatabaseHelper.getHelper(this)

        val listHomeDataSource = ListHomeDataSource(databaseHelper)

        databaseHelper.database.beginTransaction()

        try {
            // Persist the list order as each category's position
            for (i in 0..(listCategories.size - 1)) {
                // Positions are the list indices: for [Global, Home], Global is stored at 0 and
                // Home at 1. An empty list makes the range 0..-1 empty, so the transaction commits
                // with no writes.
                listCategories[i].position = i
                listHomeDataSource.insertOrUpdate(listCategories[i])
            }
            databaseHelper.database.setTransactionSuccessful()
        } finally {
            databaseHelper.database.endTransaction()
        }
        databaseHelper.close()
    }

    /**
     * EXTRA_LIST is the intent key for the saved list, and RESULT_CODE is the value passed to
     * setResult in finish.
     */
    companion object {
        val EXTRA_LIST = "list_cartegories_conf"
        val RESULT_CODE = 66
    }

}
