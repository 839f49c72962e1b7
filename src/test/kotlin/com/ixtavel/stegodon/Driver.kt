/*
 * Drives activities without a real system. A stack of ActivityControllers plays the back stack,
 * and step, called from settle and waitFor, advances the main looper. Each step turns every
 * activity the app started into a new stack entry, pops finished ones and delivers their results.
 * Intents that resolve outside the app are kept as browserUrl, so browserSignIn can finish OAuth
 * against the stub server. View helpers search the showing dialog and the current window, and
 * input helpers settle after acting; startStub must come before signIn, api or upload, and close
 * at the end.
 */
package com.ixtavel.stegodon

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.Service
import android.app.SearchManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.ixtavel.stegodon.data.Preferences
import com.ixtavel.stegodon.presentation.adapter.ItemTouchHelperAdapter
import com.ixtavel.stegodon.presentation.feature.splash.SplashActivity
import mastostub.StubServer
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/**
 * Plays the host's part around the app under Robolectric: starts the manifest's launcher, starts each
 * activity the app asks for, hands results back, and stands in for the browser during OAuth.
 */
class Driver {
    /**
     * A requestCode of -1 marks an activity started without asking for a result; pop hands results
     * back only for codes of 0 or more.
     */
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int, val intent: Intent)

    /**
     * The last entry is the front activity, which current and showsApp read.
     */
    private val stack = ArrayList<Entry>()
    val app = RuntimeEnvironment.getApplication()
    /**
     * Set when the app opens an https page outside itself, and cleared once browserSignIn has
     * followed the redirect.
     */
    var browserUrl: String? = null
    private var stub: StubServer? = null

    val current: Activity get() = stack.last().controller.get()
    val showsApp: Boolean get() = stack.isNotEmpty()

    init {
        // Registering an outside activity for https views lets resolveActivity find a handler, so
        // step records the page as browserUrl.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
    }

    /** Starts a stub server of its own and returns the domain a user would type. */
    fun startStub(): String {
        // Port 0 lets the system pick a free port, and the returned domain carries it.
        stub = StubServer(0).also { it.start() }
        return "localhost:" + stub!!.port()
    }

    /** Stores a session for [user] as if they had logged in on the driver's stub. */
    fun signIn(user: String) {
        val preferences = Preferences(app)
        preferences.domain = "localhost:" + stub!!.port()
        // The token is issued directly by the stub, with no OAuth round trip.
        preferences.accessToken = stub!!.issueToken(user)
    }

    fun tokenFor(user: String) = stub!!.issueToken(user)

    fun launch(): Driver {
        // Falls back to SplashActivity when the manifest gives no launch intent.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(app, SplashActivity::class.java)
        push(intent, -1)
        return settle()
    }

    fun open(intent: Intent): Driver { push(intent, -1); return settle() }

    private fun push(intent: Intent, requestCode: Int) {
        // The intent must already name a component. The previous front activity is paused and
        // stopped unless it is finishing, and setup creates, starts and resumes the new one.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.lastOrNull()?.controller?.let { if (!it.get().isFinishing) it.pause().stop() }
        stack.add(Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode, intent))
    }

    /** Runs the main looper and lets background work finish, following activity changes. */
    fun settle(millis: Long = 1500): Driver {
        // Always runs for the whole time even when nothing is pending, so background threads get
        // real time to finish.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            step()
            Thread.sleep(20)
        }
        return this
    }

    fun waitFor(millis: Long = 10000, condition: () -> Boolean): Driver {
        val end = System.currentTimeMillis() + millis
        // The condition is checked before each step, so one that is already true returns at once.
        // Otherwise an IllegalStateException naming the front activity is thrown after millis.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out on " + current.javaClass.simpleName }
            step()
            Thread.sleep(20)
        }
        return this
    }

    private fun step() {
        // Advances the main looper's clock by 20 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val top = stack.lastOrNull() ?: return
        val shadow = shadowOf(top.controller.get())
        val forResult = shadow.nextStartedActivityForResult
        // Both start queues are read on each step. A for-result start takes precedence, so its
        // request code travels with the new entry.
        val started = shadowOf(app).nextStartedActivity.let { forResult?.intent ?: it }
        if (started != null) {
            val resolved = app.packageManager.resolveActivity(started, 0)?.activityInfo
            // Only activities of this app are pushed. An outside ACTION_VIEW is kept as the
            // browser page, and anything else is dropped.
            if (resolved != null && resolved.packageName == app.packageName) {
                started.component = ComponentName(app, resolved.name)
                // A starter that has already finished is popped first, so it is not left below the
                // new activity.
                if (top.controller.get().isFinishing) pop()
                push(started, forResult?.requestCode ?: -1)
            } else if (started.action == Intent.ACTION_VIEW) {
                browserUrl = started.dataString
            }
        }
        // Pops every finished activity from the top down, which can bring several older ones back
        // in turn.
        while (stack.isNotEmpty() && stack.last().controller.get().isFinishing) pop()
    }

    private fun pop() {
        val top = stack.removeAt(stack.size - 1)
        val activity = top.controller.get()
        top.controller.pause().stop().destroy()
        // Results go back only when the popped entry asked for one and an activity remains below
        // to receive it.
        if (top.requestCode >= 0 && stack.isNotEmpty()) {
            val shadow = shadowOf(activity)
            shadowOf(current).receiveResult(top.intent, shadow.resultCode, shadow.resultIntent)
        }
        // The activity below comes to the front again.
        stack.lastOrNull()?.controller?.restart()?.resume()
    }

    /** The n-th view with this id, depth first, shown ones first, in a showing dialog, then the activity. */
    fun <T : View> view(id: Int, n: Int = 0): T {
        val found = ArrayList<View>()
        fun walk(v: View) {
            // Collects every match depth first, with the dialog's views before the activity's.
            if (v.id == id) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        dialog()?.window?.decorView?.let { walk(it) }
        walk(current.window.decorView)
        // sortedBy is stable, so shown views come first and each group keeps its depth-first
        // order. If a hidden match comes before a shown one, n = 0 picks the shown one.
        @Suppress("UNCHECKED_CAST")
        return found.sortedBy { !it.isShown }.getOrNull(n) as T?
            ?: error("no view ${app.resources.getResourceEntryName(id)}[$n] on ${current.javaClass.simpleName}")
    }

    /**
     * Only the most recent dialog is checked, and only while it is showing.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * setText goes straight into the field, then a short settle lets watchers react.
     */
    fun type(id: Int, text: String) = apply { view<EditText>(id).setText(text); settle(300) }
    /** A finger's tap: as on a device, a view that is not enabled takes none. */
    private fun tap(v: View) {
        // A disabled view is logged by its id name, or by its class name when it has no id,
        // instead of being clicked.
        if (v.isEnabled) v.performClick()
        else println("disabled: " + (if (v.id == View.NO_ID) v.javaClass.simpleName else app.resources.getResourceEntryName(v.id)))
    }

    fun click(id: Int, n: Int = 0) = apply { tap(view<View>(id, n)); settle() }
    fun menu(id: Int) = apply { shadowOf(current).clickMenuItem(id); settle() }
    fun item(id: Int, position: Int) = apply {
        val list = view<AdapterView<*>>(id)
        val row = list.getChildAt(position)
        // A row counts as enabled unless the adapter is a ListAdapter that says otherwise.
        if (list.isEnabled && (list.adapter as? android.widget.ListAdapter)?.isEnabled(position) != false)
            list.performItemClick(row, position, list.getItemIdAtPosition(position))
        else println("disabled: row $position")
        settle()
    }
    fun dialogButton(which: Int) = apply {
        // Both the AppCompat and the platform AlertDialog are handled; any other dialog fails the
        // cast.
        val d = dialog()
        (if (d is androidx.appcompat.app.AlertDialog) d.getButton(which) else (d as AlertDialog).getButton(which)).performClick()
        settle()
    }
    fun back() = apply { current.onBackPressed(); settle() }
    /** The current activity destroyed and created again, as on a rotation. */
    fun recreate() = apply { stack.last().controller.recreate(); settle() }
    /**
     * One large scroll reaches the end of the list.
     */
    fun scrollToEnd(id: Int) = apply { view<RecyclerView>(id).scrollBy(0, 100000); settle() }
    fun texts(id: Int): List<String> {
        val found = ArrayList<String>()
        fun walk(v: View) {
            // Only shown TextViews of the current activity count; dialogs are not searched.
            if (v.id == id && v is TextView && v.isShown) found.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(current.window.decorView)
        return found
    }

    /** The browser's part of OAuth: signs in on the page the app opened and follows the redirect. */
    fun browserSignIn(user: String, password: String) = apply {
        // A person waits for the page; the app's registration call can take a while on a cold start.
        if (showsApp) waitFor { browserUrl != null }
        val page = Uri.parse(browserUrl ?: error("no browser page open"))
        // The form repeats the page's query parameters and adds the credentials, all URL-encoded.
        val form = page.queryParameterNames.joinToString("&") { it + "=" + enc(page.getQueryParameter(it)!!) } +
            "&username=" + enc(user) + "&password=" + enc(password)
        val conn = URL(page.scheme + "://" + page.encodedAuthority + page.path).openConnection() as HttpsURLConnection
        // Redirects are not followed, so the Location header holding the app's callback can be
        // read.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(form.toByteArray()) }
        val location = conn.getHeaderField("Location")
        // Any answer other than a 302 with a Location fails with the response code.
        check(conn.responseCode == HttpURLConnection.HTTP_MOVED_TEMP && location != null) { "sign-in refused: " + conn.responseCode }
        browserUrl = null
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(redirect, 0)!!.activityInfo
        // The callback is resolved among the app's own activities and pushed as if the browser had
        // opened it.
        redirect.component = ComponentName(app, target.name)
        push(redirect, -1)
        settle()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Draws the current screen, with a showing dialog on top, into a PNG. */
    fun screenshot(file: File): File {
        val root = current.window.decorView
        // A window not yet laid out has zero size, which createBitmap rejects, hence the minimum
        // of 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // The dialog is drawn centred over the window.
        dialog()?.window?.decorView?.let { d ->
            canvas.save(); canvas.translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat())
            d.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Runs the next service started (by the app or the host) as the system does: resolved through the manifest. */
    fun runStartedService(): Service {
        // One 10-second deadline covers both waiting for the start and waiting for the service to
        // stop itself.
        val end = System.currentTimeMillis() + 10000
        fun idle() {
            check(System.currentTimeMillis() < end) { "timed out on a service" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        while (shadowOf(app).peekNextStartedService() == null) idle()
        val intent = shadowOf(app).nextStartedService
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name) as Class<Service>
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
        // Returns only once the service has called stopSelf.
        while (!shadowOf(service).isStoppedBySelf) idle()
        return service
    }

    /** The host's permission dialog: grants what the app asked for last and hands the answer back. */
    fun allowPermissions() = apply {
        val asked = shadowOf(current).lastRequestedPermission ?: error("no permission asked on ${current.javaClass.simpleName}")
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An array of zeros reports every permission as PERMISSION_GRANTED.
        current.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        settle()
    }

    /** The views with this id that are on screen (not on a pager's page beside the shown one). */
    fun <T : View> onScreen(id: Int): List<T> {
        val found = ArrayList<T>()
        fun walk(v: View) {
            // getGlobalVisibleRect is false for views with no part in sight, such as the pages
            // beside the shown one.
            @Suppress("UNCHECKED_CAST")
            if (v.id == id && v.isShown && v.getGlobalVisibleRect(android.graphics.Rect())) found.add(v as T)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        dialog()?.window?.decorView?.let { walk(it) }
        walk(current.window.decorView)
        return found
    }

    /** Taps child [n] of the first view with this id on screen (e.g. a preview image in a list row). */
    fun tapChild(id: Int, n: Int) = apply { tap(onScreen<ViewGroup>(id).first().getChildAt(n)); settle() }

    /** Taps the link reading [label] in a text with this id on screen. */
    fun link(id: Int, label: String) = apply {
        for (tv in onScreen<TextView>(id)) {
            val text = tv.text as? android.text.Spanned ?: continue
            // The first span whose covered text equals the label is clicked, and the search ends
            // there.
            text.getSpans(0, text.length, android.text.style.ClickableSpan::class.java)
                .firstOrNull { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == label }?.let { it.onClick(tv); settle(); return@apply }
        }
        error("no link $label on screen")
    }

    /** Taps row [position] of the showing dialog's list. */
    fun dialogItem(position: Int) = apply {
        val d = dialog()
        val list = if (d is androidx.appcompat.app.AlertDialog) d.listView else (d as AlertDialog).listView
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position)); settle()
    }

    /** The host's gallery: answers the app's pick of an image with [file]. */
    fun pick(file: File) = apply {
        // The result is matched to the app's request through this intent, so the app must have
        // asked with ACTION_PICK on this URI.
        shadowOf(current).receiveResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /** Taps row [position] of a RecyclerView. */
    fun row(id: Int, position: Int) = apply {
        // Fails if that position has no laid-out view holder.
        tap(view<RecyclerView>(id).findViewHolderForAdapterPosition(position)!!.itemView); settle()
    }

    /**
     * Enter in the open search view. Its listener comes first; unless that handles the query, the search view
     * and platform hand ACTION_SEARCH to the (singleTop) searchable activity (SearchManager gives no searchable here).
     */
    fun submitSearch(query: String) = apply {
        var v = view<View>(R.id.search_src_text)
        // Walks up from the text field to its SearchView.
        while (v !is SearchView) v = v.parent as View
        // The listener is a private field, so it is read by reflection.
        val listener = ReflectionHelpers.getField<SearchView.OnQueryTextListener?>(v, "mOnQueryChangeListener")
        v.setQuery(query, false)
        // newIntent delivers the search to the current activity without adding a stack entry.
        if (listener?.onQueryTextSubmit(query) != true) {
            stack.last().controller.newIntent(Intent(Intent.ACTION_SEARCH).setComponent(current.componentName).putExtra(SearchManager.QUERY, query))
        }
        settle()
    }

    /** Drags a finger over the view on screen from its middle by (dx, dy) pixels in a fifth of a second. */
    fun drag(id: Int, dx: Float, dy: Float) = apply {
        val v = onScreen<View>(id).first()
        val t = android.os.SystemClock.uptimeMillis()
        // Ten moves, 20 ms apart, step linearly to (dx, dy). With dy 800, each move is 80 px
        // further, and the last ends 200 ms after the down.
        fun send(action: Int, i: Int) = android.view.MotionEvent.obtain(t, t + 20L * i, action, v.width / 2f + dx * i / 10, v.height / 2f + dy * i / 10, 0)
            .also { v.dispatchTouchEvent(it); it.recycle() }
        send(android.view.MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) send(android.view.MotionEvent.ACTION_MOVE, i)
        send(android.view.MotionEvent.ACTION_UP, 10)
        settle()
    }

    /** Pulls the refresh layout on screen down; Robolectric runs no spinner animation, so its end's call to the listener is made here. */
    fun pull(id: Int) = apply {
        drag(id, 0f, 800f)
        val layout = onScreen<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(id).first()
        check(layout.isRefreshing) { "the pull did not start a refresh" }
        // The refresh listener is private and is read by reflection.
        val listener = layout.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** Taps tab [n] of the tab layout, drawing frames while the pager scrolls (it moves as it is drawn). */
    fun tab(id: Int, n: Int) = apply {
        view<com.google.android.material.tabs.TabLayout>(id).getTabAt(n)!!.select()
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // Fifty rounds of a draw followed by 20 ms of settling, so at least a second in all.
        repeat(50) { current.window.decorView.draw(canvas); settle(20) }
    }

    /** Calls the stub's API as [user] (a form body for POST) and returns the body. */
    fun api(user: String, method: String, path: String, form: String = ""): String {
        // Each call issues a fresh token for the user.
        val conn = URL("https://localhost:" + stub!!.port() + path).openConnection() as HttpsURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer " + tokenFor(user))
        if (method == "POST") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.outputStream.use { it.write(form.toByteArray()) }
        }
        return conn.inputStream.bufferedReader().readText()
    }

    /** A drag of a list row, as ItemTouchHelper reports it to the adapter. */
    fun drag(id: Int, from: Int, to: Int) = apply {
        (view<RecyclerView>(id).adapter as ItemTouchHelperAdapter).onItemMove(from, to); settle()
    }

    /** A swipe that dismisses a list row, as ItemTouchHelper reports it to the adapter. */
    fun dismiss(id: Int, position: Int) = apply {
        (view<RecyclerView>(id).adapter as ItemTouchHelperAdapter).onItemDismiss(position); settle()
    }

    /** Uploads [bytes] as an image of [user] and returns its media id. */
    fun upload(user: String, bytes: ByteArray): String {
        val conn = URL("https://localhost:" + stub!!.port() + "/api/v1/media").openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer " + tokenFor(user))
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0")
        // A single file part framed by the b0 boundary.
        conn.outputStream.use {
            it.write("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n".toByteArray())
            it.write(bytes)
            it.write("\r\n--b0--\r\n".toByteArray())
        }
        return com.google.gson.JsonParser.parseString(conn.inputStream.bufferedReader().readText()).asJsonObject["id"].asString
    }

    fun close() {
        while (stack.isNotEmpty()) pop()
        stub?.stop()
        // Stopping Koin lets the next test start the app's Koin again.
        stopKoin()
    }
}
