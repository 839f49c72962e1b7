/*
 * Contract for an adapter to drop a row or move one between positions.
 */
package com.ixtavel.stegodon.adapter

interface ItemTouchHelperAdapter {

    fun onItemDismiss(position: Int)

    fun onItemMove(fromPosition: Int, toPosition: Int)
}
