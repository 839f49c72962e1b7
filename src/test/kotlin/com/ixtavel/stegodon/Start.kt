/*
 * Drives the app by hand from a terminal. A Driver launches it, and each line from standard input
 * is split into words. The first word picks a Driver call, and the remaining words supply id
 * names, positions and text. Each command is wrapped in its own try, so a failing one is only
 * printed and is still followed by a report. Input ends at quit or end of stream, after which the
 * Driver is closed.
 */
package com.ixtavel.stegodon

import android.content.DialogInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (tools/start.sh): launches the manifest's launcher activity under Robolectric and
 * reads what a user does from standard input, one command a line, naming views by their ids:
 *   type ID TEXT | click ID [N] | menu ID | item ID POSITION | yes | no | back | scroll ID | drag ID FROM TO
 *   dismiss ID POSITION (a list row swiped away)
 *   launch (the launcher again, as after a restart)
 *   browser USER PASSWORD | texts ID | wait [MS] | submit QUERY | tab ID N | pull ID | swipe ID DX DY
 *   tapin ID N | link ID LABEL | quit
 *   allow (grants the permission asked) | choose N (a dialog's list row) | pick FILE (the gallery) | row ID POSITION
 * After each command it prints the screen reached and saves a PNG of it in target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        // launch() returns the Driver, so the first report shows the screen the launcher opened
        // before any command is read.
        val driver = Driver().launch()
        // The screenshot counter grows only when a file is written, so files number the app's
        // screens 00, 01, … with no gaps for browser screens.
        var shot = 0
        fun report() {
            // When the browser is in front, there is no activity of the app's to capture, so only
            // its URL is printed and no file is written.
            if (!driver.showsApp) return println("screen: none of the app's (the browser shows ${driver.browserUrl})")
            val name = driver.current.javaClass.simpleName
            // %02d pads the counter, so the third screenshot, taken on HomeActivity, is
            // 02-HomeActivity.png, and names sort in order up to 99.
            val file = driver.screenshot(File("target/screens/%02d-%s.png".format(shot++, name)))
            println("screen: $name" + (driver.dialog()?.let { " (dialog open)" } ?: "") + " -> " + file.path)
        }
        report()
        val input = System.`in`.bufferedReader()
        while (true) {
            // Runs of spaces give empty words, which are dropped, so "click  btn" becomes [click,
            // btn]; a null line (end of input) leaves the loop.
            val words = (input.readLine() ?: break).trim().split(" ").filter { it.isNotEmpty() }
            if (words.isEmpty()) continue
            // Looks up the word at index i as an id resource name in the app's package; an unknown
            // name gives 0 rather than an exception.
            fun id(i: Int) = driver.app.resources.getIdentifier(words[i], "id", driver.app.packageName)
            try {
                when (words[0]) {
                    "type" -> driver.type(id(1), words.drop(2).joinToString(" "))
                    "click" -> driver.click(id(1), words.getOrNull(2)?.toInt() ?: 0)
                    "menu" -> driver.menu(id(1))
                    "item" -> driver.item(id(1), words[2].toInt())
                    "yes" -> driver.dialogButton(DialogInterface.BUTTON_POSITIVE)
                    "no" -> driver.dialogButton(DialogInterface.BUTTON_NEGATIVE)
                    "back" -> driver.back()
                    "launch" -> driver.launch()
                    "scroll" -> driver.scrollToEnd(id(1))
                    "drag" -> driver.drag(id(1), words[2].toInt(), words[3].toInt())
                    "dismiss" -> driver.dismiss(id(1), words[2].toInt())
                    "browser" -> driver.browserSignIn(words[1], words[2])
                    "texts" -> println(driver.texts(id(1)).joinToString("\n") { "  | $it" })
                    "submit" -> driver.submitSearch(words.drop(1).joinToString(" "))
                    "tab" -> driver.tab(id(1), words[2].toInt())
                    "wait" -> driver.settle(words.getOrNull(1)?.toLong() ?: 3000)
                    "allow" -> driver.allowPermissions()
                    "choose" -> driver.dialogItem(words[1].toInt())
                    "pick" -> driver.pick(File(words[1]))
                    "row" -> driver.row(id(1), words[2].toInt())
                    "pull" -> driver.pull(id(1))
                    "swipe" -> driver.drag(id(1), words[2].toFloat(), words[3].toFloat())
                    "tapin" -> driver.tapChild(id(1), words[2].toInt())
                    "link" -> driver.link(id(1), words[2])
                    "quit" -> break
                    else -> println("unknown command: ${words[0]}")
                }
            } catch (e: Exception) {
                // Any exception from a command, including a missing word
                // (IndexOutOfBoundsException) or a non-numeric argument (NumberFormatException),
                // is printed and the loop goes on, so one typo does not end the session.
                println("failed: $e")
            }
            report()
        }
        // Reached after quit or end of input.
        driver.close()
    }
}
