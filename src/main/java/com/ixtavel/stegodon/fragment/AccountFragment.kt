/*
 * Shows a one-column list of accounts for one Category and fills it from search results pushed in
 * through the SearchAccountListener callback. newInstance puts the category into the arguments
 * bundle, and onCreate reads it back and hands this fragment to SearchActivity as its listener.
 * onViewCreated then builds the adapter and sends an analytics screen view named after the
 * category. onSearchAccountResult replaces the adapter's contents, and its null-safe calls drop
 * any result that arrives before onViewCreated has created the adapter.
 */
package com.ixtavel.stegodon.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.StegodonApplication
import com.ixtavel.stegodon.activity.SearchActivity
import com.ixtavel.stegodon.adapter.ListAccountRecyclerAdapter
import com.ixtavel.stegodon.entity.Account
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.listener.SearchAccountListener
import com.google.android.gms.analytics.HitBuilders

class AccountFragment : Fragment(), SearchAccountListener {

    private lateinit var mContext: Context
    private val mList: MutableList<Account> = ArrayList()
    private var mCategory: Category? = null
    /**
     * Null until onViewCreated, so the search callback must tolerate its absence.
     */
    private var mAdapter: ListAccountRecyclerAdapter? = null


    companion object {
        var ARG_CATEGORY = "category"

        fun newInstance(category: Category): AccountFragment {
            val fragment = AccountFragment()
            val args = Bundle()
            args.putParcelable(ARG_CATEGORY, category)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mCategory = arguments.getParcelable<Category>(ARG_CATEGORY)
        }
        // Captured here so onViewCreated can build the adapter with it.
        mContext = activity
        // The static registration points SearchActivity at this instance, so each result set
        // arrives through onSearchAccountResult below.
        SearchActivity.setmSearchAccountListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.fragment_search, container, false)
        return rootView


    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val mRecyclerView: RecyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
        mAdapter = ListAccountRecyclerAdapter(mContext, false)
        // A grid with a span count of 1 lays the accounts out as a plain vertical list.
        val layoutParams = GridLayoutManager(activity, 1)
        mRecyclerView.layoutManager = layoutParams
        mRecyclerView.adapter = mAdapter

        //Get a Tracker
        val application = activity.application as StegodonApplication
        val mTracker = application.defaultTracker
        //set Screen name
        mTracker.setScreenName(mCategory?.name)
        //Send a screen view
        mTracker.send(HitBuilders.ScreenViewBuilder().build())

    }

    /**
     * Clearing before adding makes each search result replace the previous one instead of piling
     * up.
     */
    override fun onSearchAccountResult(accounts: MutableList<Account>) {
        mAdapter?.clearData()
        mAdapter?.addAll(accounts)
    }

}
