/*
 * Handles taps on the navigation drawer's list. Each position either opens another screen from the
 * hosting activity or, for logout, asks for confirmation before clearing the saved session. For
 * every position the tapped row is then marked checked and the drawer panel closed, so the drawer
 * shuts at once even while the logout dialog still waits for an answer.
 */
package com.ixtavel.stegodon.listener

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.activity.AccountBlockActivity
import com.ixtavel.stegodon.activity.ConfigHomeActivity
import com.ixtavel.stegodon.activity.DraftListActivity
import com.ixtavel.stegodon.activity.HomeActivity
import com.ixtavel.stegodon.activity.LoginActivity
import com.ixtavel.stegodon.utils.Preferences

/**
 * Holds the drawer, the panel inside it that gets closed, the list whose checked row is updated,
 * and the activity used to start screens and show the dialog.
 */
class DrawerItemClickListener(private val mDrawerLayout: DrawerLayout,
                              private val mDrawerRelative: RelativeLayout,
                              private val mDrawerList: ListView,
                              private val mActivity: Activity) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        selectItem(position)
    }

    /**
     * Positions follow the drawer list's order; a position outside 0 to 3 starts nothing but is
     * still checked and still closes the drawer.
     */
    private fun selectItem(position: Int) {

        val preferences = Preferences(mActivity)
        when (position) {
            0 -> {
                val intentConfigHome = Intent(mActivity, ConfigHomeActivity::class.java)

                // Started for a result so the hosting activity's onActivityResult gets
                // HomeActivity.REQUEST_ACTIVITY_CODE back when the config screen returns.
                mActivity.startActivityForResult(intentConfigHome, HomeActivity.REQUEST_ACTIVITY_CODE)
            }
            1 -> {
                val intentDraft = Intent(mActivity, DraftListActivity::class.java)
                mActivity.startActivity(intentDraft)
            }
            2 -> {
                val intentAccountBlock = Intent(mActivity, AccountBlockActivity::class.java)
                mActivity.startActivity(intentAccountBlock)
            }
            3 -> {
                //Logout
                AlertDialog.Builder(mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(mActivity.getString(R.string.logout))
                        .setMessage(mActivity.getString(R.string.logout_confirm))
                        .setPositiveButton(mActivity.getString(R.string.yes), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // Clearing both values ends the session; the token setter commits
                                // synchronously, so the token is removed before the login screen
                                // starts.
                                preferences.setDomain(null)
                                preferences.setAccessToken(null)
                                val intentLogout = Intent(mActivity, LoginActivity::class.java)

                                mActivity.startActivity(intentLogout)
                                // Finishing the current activity keeps back navigation from
                                // returning to the logged-out screen.
                                mActivity.finish()
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show()
            }
        }

        //Set checked current item
        mDrawerList.setItemChecked(position, true)

        //Close drawer
        mDrawerLayout.closeDrawer(mDrawerRelative)
    }

}
