package com.ixtavel.stegodon.presentation.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Keeps the setUserVisibleHint calls that the tab fragments refresh on.
 */
abstract class FixedFragmentStatePagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT)
