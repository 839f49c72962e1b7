/*
 * Callback that receives the hashtag strings found by a hashtag search.
 */
package com.ixtavel.stegodon.listener

interface SearchHashTagListener{
    fun onSearchHashTagResult(hashtag:List<String>)
}
