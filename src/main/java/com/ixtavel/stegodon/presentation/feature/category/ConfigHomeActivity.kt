/*
 * Lets the user reorder, remove and add the category entries shown in a list, and hands the final
 * list back when the screen closes. On creation it sets up the list with drag and swipe support,
 * subscribes to the view model's categories, and then asks the view model to load them. Each
 * emission replaces the adapter's contents. Adding goes through a dialog built from the categories
 * not yet present, and the adapter's delete icon opens a confirmation dialog through a callback.
 * On finish, the adapter's current list is both returned as a result extra and passed to the view
 * model to save.
 */
package com.ixtavel.stegodon.presentation.feature.category

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.EnumTypeCategory
import com.ixtavel.stegodon.presentation.adapter.SimpleItemTouchHelperCallback
import com.ixtavel.stegodon.presentation.common.BaseActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.koin.androidx.viewmodel.ext.android.viewModel

class ConfigHomeActivity : BaseActivity(), View.OnClickListener {

    private val viewModel : CategoryViewModel by viewModel()
    override val trackingLabel: String = "Config Home Activity"

    /**
     * The adapter is built with removeCategory as its callback, so a row's delete icon opens the
     * confirmation dialog instead of editing the list.
     */
    private var adapter = RecyclerConfigAdapter(::removeCategory)

    companion object {
        const val EXTRA_LIST = "list_cartegories_conf"
        // This code is set on every close that goes through finish, whether or not anything
        // changed.
        const val RESULT_CODE = 66
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config_home)
        findViewById<ImageView>(R.id.backButton).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.plusBtn).setOnClickListener(this)

        initViews()
        initObservers()
        viewModel.getAllCategories()
    }

    private fun initViews() {
        findViewById<RecyclerView>(R.id.recyclerViewActive).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ConfigHomeActivity)
        }
        // The helper's callback calls the adapter's onItemMove and onItemDismiss, so drags and
        // swipes edit adapter.list directly, bypassing the view model.
        ItemTouchHelper(SimpleItemTouchHelperCallback(adapter))
                .attachToRecyclerView(findViewById(R.id.recyclerViewActive))
        findViewById<RecyclerView>(R.id.recyclerViewActive).adapter = this.adapter
    }

    override fun initObservers() {
        viewModel.categories.observe(this@ConfigHomeActivity, Observer {
            // addAll clears first, so each emission shows exactly the latest list instead of
            // appending to it.
            adapter.addAll(it)
        })
    }

    override fun finish() {
        val result = Intent()
        // Copying into an ArrayList gives putExtra a concrete list type.
        result.putExtra(EXTRA_LIST, ArrayList(adapter.list))
        setResult(RESULT_CODE, result)
        // The saved list includes drag reorderings and swipe removals that were only applied to
        // the adapter.
        viewModel.saveCategories(adapter.list)
        super.finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            com.ixtavel.stegolophodon.R.id.backButton -> finish()
            com.ixtavel.stegolophodon.R.id.plusBtn -> {

                // Offer only the categories that are not shown yet
                val list = mutableListOf(R.string.home, R.string.local, R.string.global, R.string.favorites, R.string.notifications)
                // Matching compares display names with localized strings. For example, if Home and
                // Local are present, only Global, Favorites and Notifications remain to offer.
                viewModel.categories.value?.forEach {
                    val iterator = list.iterator()
                    while (iterator.hasNext()) {
                        if (it.name == getString(iterator.next())) {
                            iterator.remove()
                        }
                    }
                }

                when {
                    // When every option is already present, a toast is shown instead of the
                    // dialog.
                    list.size > 0 -> {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(getString(R.string.config_text_title_dialog))
                        builder.setItems(list.map { getString(it) }.toTypedArray()) { _, position ->
                            EnumTypeCategory.fromName(list[position])?.let {
                                // The fourth argument comes from the tapped dialog row, not the
                                // current list size: the second offered entry gives 2.
                                viewModel.addCategory(Category(it.id, getString(it.nameId), it.urlCall, position + 1, it.type))
                            }
                        }
                        builder.create()
                        builder.show()
                    }
                    else -> Toast.makeText(this, getString(R.string.config_no_more_timeline), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Only the view model is told on "yes". The adapter is not touched here, so the row changes
     * only when categories emits again.
     */
    private fun removeCategory(category: Category) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string.confirm_dialog))
        builder.setCancelable(true)

        builder.setPositiveButton(
                resources.getString(R.string.yes)
        ) { dialog, _ ->
            viewModel.removeCategory(category)
            dialog.cancel()
        }

        builder.setNegativeButton(
                resources.getString(R.string.no)
        ) { dialog, _ -> dialog.cancel() }

        val alert11 = builder.create()
        alert11.show()
    }

}
