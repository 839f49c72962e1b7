/*
 * Shows one status with its conversation thread in a single-column list. onCreate reads the status
 * from the intent, sets up the list, back button and observer, then asks StatusViewModel to load
 * the thread. The observer refills the adapter whenever statusLv changes. Item clicks come back
 * from the adapter as an ActionType and open a profile, open another instance of this screen, or
 * start a deletion task.
 */
package com.ixtavel.stegodon.presentation.feature.status

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.R
import com.ixtavel.stegodon.data.asynctask.DeleteStatusAsyncTask
import com.ixtavel.stegodon.domain.entity.Status
import com.ixtavel.stegodon.presentation.feature.profil.ProfilActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.lang.ref.WeakReference

class StatusActivity : AppCompatActivity() {

    companion object {
        const val ID_STATUS: String = "id_status"
    }

    private var adapter: ListStatusRecyclerAdapter? = null
    private val viewModel: StatusViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_status)
        // A missing extra or one that is not a Status gives null, so nothing is loaded and the
        // list stays empty.
        val mStatus = intent.getSerializableExtra(ID_STATUS) as? Status
        initViews()
        initEvents()
        initObserver()
        if (mStatus != null) {
            viewModel.getStatus(mStatus)
        }
    }

    private fun initViews() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(this, 1)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        adapter = ListStatusRecyclerAdapter(this) { status, actionType ->
            handleItemClick(status, actionType)
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    private fun initEvents() {
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
    }

    private fun initObserver() {
        viewModel.statusLv.observe(this, Observer { statusList ->
            if (statusList != null) {
                // The main status id is handed over before the rows are added, so it is in place
                // when they bind.
                adapter?.mIdMainStatus = viewModel.mStatus?.id
                // Clearing first makes each update replace the whole list rather than append to
                // it.
                adapter?.clearData()
                adapter?.addAll(statusList)
                // position is the main status's index in the posted list, for example 3 when the
                // thread has three ancestors.
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(viewModel.position)
            } else {
                // The statuses could not be fetched.
                Toast.makeText(this, this.resources.getString(R.string.failed_action), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun handleItemClick(status: Status, actionType: ActionType) {
        when (actionType) {
            ActionType.NAVIGATE_TO_PROFIL -> navigateToProfil(status.account.id)
            // For a reblog, the profile opened is that of the reblogged status's author, not the
            // account that shared it.
            ActionType.NAVIGATE_TO_PROFIL_REBLOG -> navigateToProfil(status.reblog!!.account.id)
            ActionType.NAVIGATE_TO_STATUS -> navigateToStatus(status)
            // The weak reference lets the task hold the activity without keeping it alive; the URL
            // path is relative.
            ActionType.REMOVE_STATUS -> DeleteStatusAsyncTask(WeakReference(this), "/api/v1/statuses/" + status.id).execute()
        }
    }

    private fun navigateToStatus(status: Status) {
        val intent = Intent(this, StatusActivity::class.java)
        // A reblog opens the reblogged status, so that thread is the one loaded on the new screen.
        val targetStatus = status.reblog ?: status
        intent.putExtra(ID_STATUS, targetStatus)
        startActivity(intent)
        Log.d("Status ID", targetStatus.id)
    }

    private fun navigateToProfil(accountId: String?) {
        val intent = Intent(this, ProfilActivity::class.java)
        // accountId may be null; it is passed on unchanged under the key id_account.
        intent.putExtra("id_account", accountId)
        startActivity(intent)
    }
}
