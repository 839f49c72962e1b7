/*
 * Callback that receives the accounts found by an account search.
 */
package com.ixtavel.stegodon.listener

import com.ixtavel.stegodon.entity.Account

interface SearchAccountListener{
    fun onSearchAccountResult(accounts:List<Account>)
}
