/*
 * Shows the account results of a search in a one-column list, reading them from the
 * SearchViewModel that the hosting activity shares with its other fragments. newInstance stores a
 * Category in the arguments, onCreate reads it back and subscribes to the accounts, and
 * onViewCreated builds the adapter, seeds it and sends an analytics screen view named after that
 * category. The observer replaces the adapter's contents whole on each update, and an update that
 * arrives before onViewCreated has created the adapter is dropped by the null-safe calls.
 */
package com.ixtavel.stegodon.presentation.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.presentation.adapter.ListAccountRecyclerAdapter
import com.ixtavel.stegodon.presentation.feature.search.SearchViewModel
import com.google.android.gms.analytics.HitBuilders
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class AccountFragment : Fragment() {

    /**
     * Scoped to the activity, so every fragment that asks for it this way gets the same instance
     * and therefore the same search results.
     */
    private val viewModel: SearchViewModel by sharedViewModel(from = { activity as ViewModelStoreOwner })

    private var mAdapter: ListAccountRecyclerAdapter? = null

    private var mCategory: Category? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires arguments holding a Category, as newInstance supplies them; if they
        // are absent it throws.
        mCategory = arguments?.getSerializable(ARG_CATEGORY) as Category
        initObserver()
    }

    private fun initObserver() {
        viewModel.accounts.observe(this, Observer { accounts ->
            mAdapter?.clearData()
            mAdapter?.addAll(accounts)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val recycle = v.findViewById<RecyclerView>(com.ixtavel.stegolophodon.R.id.recyclerView)
        mAdapter = ListAccountRecyclerAdapter(requireContext(), false)
        // The accounts already found, which the observer does not deliver again to a recreated view.
        viewModel.accounts.value?.let { mAdapter?.addAll(it) }
        recycle.layoutManager = GridLayoutManager(activity, 1)
        recycle.adapter = mAdapter
        val application = activity?.application as StegodonApplication
        val mTracker = application.defaultTracker
        // Screen views are reported under the category name, once for each view creation.
        mTracker.setScreenName(mCategory?.name)
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    companion object {

        const val ARG_CATEGORY = "category"

        fun newInstance(category: Category): AccountFragment {
            val args = Bundle()
            args.putSerializable(ARG_CATEGORY, category)
            val fragment = AccountFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
