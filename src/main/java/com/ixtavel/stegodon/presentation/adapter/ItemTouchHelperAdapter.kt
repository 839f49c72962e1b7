/*
 * Callbacks for removing the item at a position or moving an item from one position to another.
 */
package com.ixtavel.stegodon.presentation.adapter

interface ItemTouchHelperAdapter {
    fun onItemDismiss(position: Int)
    fun onItemMove(fromPosition: Int, toPosition: Int)
}
