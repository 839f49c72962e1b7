/*
 * Shows a one-column list of hashtag strings for a category passed in through the fragment
 * arguments. On creation the fragment registers itself in SearchActivity's static
 * mSearchHashTagListener field, and search results then arrive through onSearchHashTagResult,
 * which replaces everything the adapter holds. The view is built in onViewCreated, which also
 * reports a screen view named after the category to the application's analytics tracker.
 */
package com.ixtavel.stegodon.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.activity.SearchActivity
import com.ixtavel.stegodon.adapter.ListHashTagRecyclerAdapter
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.listener.SearchHashTagListener
import com.google.android.gms.analytics.HitBuilders

class HashTagFragment : Fragment(), SearchHashTagListener {

    private var mCategory: Category? = null

    private var mAdapter: ListHashTagRecyclerAdapter? = null

    companion object {
        val ARG_CATEGORY = "category"

        /**
         * Stores the category as a Parcelable under ARG_CATEGORY, and onCreate reads it back from
         * there, so a fragment built without this factory keeps mCategory null.
         */
        fun newInstance(category: Category): HashTagFragment {
            val fragment = HashTagFragment()
            val args = Bundle()
            args.putParcelable(ARG_CATEGORY, category)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            mCategory = arguments.getParcelable(ARG_CATEGORY)
        }
        // Overwrites whatever listener was set before, so only the most recently created instance
        // receives search results.
        SearchActivity.mSearchHashTagListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val mRecyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
        mAdapter = ListHashTagRecyclerAdapter(ArrayList(), activity as Context)
        // use a linear layout manager
        val layoutManager = GridLayoutManager(activity as Context, 1)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.adapter = mAdapter

        // Obtain the shared Tracker instance.
        val application = activity.application as StegodonApplication
        val mTracker = application.getDefaultTracker()

        mTracker.setScreenName(mCategory?.name)
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

    }

    override fun onSearchHashTagResult(hashtag: List<String>) {
        // mAdapter is only assigned in onViewCreated, so results delivered before the view exists
        // are ignored by these null-safe calls.
        mAdapter?.clearData()
        mAdapter?.addAll(hashtag)
    }
}
