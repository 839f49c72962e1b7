/*
 * Lists hashtag search results in one column, fed from the SearchViewModel held by the hosting
 * activity. The Category given to newInstance travels in the arguments, is read in onCreate and
 * names the analytics screen view sent each time the view is created. onCreate subscribes to
 * hashTags before any view exists. The adapter built in onViewCreated starts with a copy of the
 * current results, and later deliveries clear it and load the new list.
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
import com.ixtavel.stegodon.domain.entity.HashTag
import com.ixtavel.stegodon.presentation.adapter.ListHashTagRecyclerAdapter
import com.ixtavel.stegodon.presentation.feature.search.SearchViewModel
import com.google.android.gms.analytics.HitBuilders
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class HashTagFragment : Fragment() {

    private val viewModel: SearchViewModel by sharedViewModel(from = { activity as ViewModelStoreOwner })

    private var mAdapter: ListHashTagRecyclerAdapter? = null
    private var mCategory: Category? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires arguments holding a Category, as newInstance supplies them; if they
        // are absent it throws.
        mCategory = arguments?.getSerializable(ARG_CATEGORY) as Category
        initObserver()
    }

    private fun initObserver() {
        // The fragment, not its view, owns this subscription, so it lasts for the fragment's whole
        // lifetime rather than one view's.
        viewModel.hashTags.observe(this, Observer { hashTags ->
            mAdapter?.clearData()
            mAdapter?.addAll(hashTags)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val recycle = v.findViewById<RecyclerView>(com.ixtavel.stegolophodon.R.id.recyclerView)
        // The adapter starts with the hashtags already found, which the observer does not deliver
        // again to a recreated view; the observer fills it on each new search.
        val hashTags = ArrayList<HashTag>(viewModel.hashTags.value.orEmpty())
        // The adapter gets a new ArrayList, not the view model's own list, and a null value yields
        // an empty one.
        mAdapter = ListHashTagRecyclerAdapter(hashTags, requireContext())

        recycle.layoutManager = GridLayoutManager(activity, 1)

        recycle.adapter = mAdapter

        val application = activity?.application as StegodonApplication
        val mTracker = application.defaultTracker
        mTracker.setScreenName(mCategory?.name)
        mTracker.send(HitBuilders.ScreenViewBuilder().build())
    }

    companion object {
        const val ARG_CATEGORY = "category"

        fun newInstance(category: Category): HashTagFragment {
            val args = Bundle()
            args.putSerializable(ARG_CATEGORY, category)
            val fragment = HashTagFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
