/*
 * Backs a swipeable pager of category tabs by keeping two lists that must stay index-aligned:
 * categories for page count and titles, and fragments for page content. add inserts into both
 * lists at the same position, with the category stored in the new fragment's arguments. remove
 * drops both entries. Because getItemPosition always reports POSITION_NONE, each
 * notifyDataSetChanged makes the pager rebuild its pages from these lists.
 */
package com.ixtavel.stegodon.presentation.adapter

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter

import com.ixtavel.stegodon.domain.entity.Category
import com.ixtavel.stegodon.domain.entity.CategoryTypeEnum
import com.ixtavel.stegodon.presentation.feature.timeline.TimeLineFragment
import com.ixtavel.stegodon.presentation.fragment.AccountFragment
import com.ixtavel.stegodon.presentation.fragment.HashTagFragment
import com.ixtavel.stegodon.presentation.fragment.NotificationFragment

class SwipePagerAdapter(fm: FragmentManager) : FixedFragmentStatePagerAdapter(fm) {
    private val mCategories = ArrayList<Category>()
    private val mFragment = ArrayList<Fragment>()

    override fun getItem(position: Int): Fragment {
        return mFragment[position]
    }

    override fun getCount(): Int {
        return mCategories.size
    }

    fun add(position: Int, c: Category) {
        mCategories.add(position, c)
        val args = Bundle()
        // The fragment receives its category under the "category" key as a Serializable argument.
        args.putSerializable("category", c)
        val f = getTypeFragment(c.type)
        f.arguments = args
        mFragment.add(position, f)
        notifyDataSetChanged()
    }

    fun remove(category: Category) {
        // The category is matched with equals. If it is absent, indexOf returns -1 and removeAt
        // throws before either list is changed.
        val position = mCategories.indexOf(category)
        mFragment.removeAt(position)
        mCategories.remove(category)
        notifyDataSetChanged()
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mCategories[position].name
    }

    /**
     * A type that CategoryTypeEnum cannot resolve falls back to a TimeLineFragment, as do the
     * three timeline types and FAVOURITE.
     */
    private fun getTypeFragment(type: Int): Fragment {

        val cte = CategoryTypeEnum.fromType(type)
        if (cte != null) {
            when (cte) {
                CategoryTypeEnum.TIMELINE_HOME, CategoryTypeEnum.TIMELINE_LOCAL, CategoryTypeEnum.TIMELINE_GLOBAL, CategoryTypeEnum.FAVOURITE -> return TimeLineFragment()
                CategoryTypeEnum.NOTIFICATION -> return NotificationFragment()
                CategoryTypeEnum.ACCOUNT -> return AccountFragment()
                CategoryTypeEnum.HASH_TAG -> return HashTagFragment()
            }
        }
        return TimeLineFragment()
    }

    /**
     * Reporting every page as gone makes the pager discard and re-fetch its pages, so pages
     * shifted by an insert or removal show the right fragment.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
