/*
 * Drives a ViewPager from two parallel lists that hold, at the same index, a category and the
 * fragment built for it, with the category name used as the page title. add inserts both at a
 * position and builds the fragment from the category's type, passing the category as its argument.
 * remove drops both by the category's current index. getItemPosition always returns POSITION_NONE,
 * so after each notifyDataSetChanged the pager treats every shown page as changed and reloads it.
 */
package com.ixtavel.stegodon.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.PagerAdapter
import com.ixtavel.stegodon.entity.Category
import com.ixtavel.stegodon.fragment.AccountFragment
import com.ixtavel.stegodon.fragment.FavouriteFragment
import com.ixtavel.stegodon.fragment.HashTagFragment
import com.ixtavel.stegodon.fragment.NotificationFragment
import com.ixtavel.stegodon.fragment.TimeLineFragment
import java.util.ArrayList

class SwipePagerAdapter(fm: FragmentManager) : FixedFragmentStatePagerAdapter(fm) {

    private val mCategories: ArrayList<Category> = ArrayList()
    private val mFragment: ArrayList<Fragment> =  ArrayList()

    override fun getItem(position: Int): Fragment {
        return mFragment[position]
    }

    override fun getCount(): Int {
        return mCategories.size
    }

    override fun getItemPosition(`object`: Any?): Int {
        return PagerAdapter.POSITION_NONE
    }

    fun add(position: Int, c: Category) {
        mCategories.add(position, c)
        val data = Bundle()
        data.putParcelable(TimeLineFragment.ARG_CATEGORY, c)

        val fragment: Fragment = getTypeFragment(c.type)
        fragment.arguments = data
        mFragment.add(position, fragment)
        notifyDataSetChanged()
    }

    fun remove(category: Category) {
        // The fragment is removed first because the category's index can only be found while the
        // category is still in mCategories; the category must be present.
        mFragment.removeAt(mCategories.indexOf(category))
        mCategories.remove(category)
        notifyDataSetChanged()
    }

    override fun getPageTitle(position: Int) : CharSequence {
        return mCategories[position].name
    }

    /**
     * Type codes 1 to 5 pick a fragment class, and any other code falls back to TimeLineFragment.
     */
    fun getTypeFragment(type: Int): Fragment {
        return when(type){
            1 -> TimeLineFragment()
            2 -> NotificationFragment()
            3 -> FavouriteFragment()
            4 -> AccountFragment()
            5 -> HashTagFragment()
            else -> TimeLineFragment()
        }
    }
}
