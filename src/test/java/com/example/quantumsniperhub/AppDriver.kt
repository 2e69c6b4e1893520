package com.example.quantumsniperhub

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the app as a user would: launches MainActivity and taps the overlay's views by their text. */

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs out the main looper: posted work, animations and postDelayed. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

fun overlay(activity: MainActivity): View = activity.securityOverlay.getView()

/** The first TextView (or Button) under [root] that shows exactly [text]. */
fun findText(root: View, text: String): TextView? {
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}

fun press(root: View, vararg texts: String) {
    for (text in texts) {
        checkNotNull(findText(root, text)) { "no view shows \"$text\"" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun press(activity: MainActivity, vararg texts: String) = press(overlay(activity), *texts)

fun assertShown(root: View, text: String) =
    assertEquals("\"$text\" shown", View.VISIBLE, checkNotNull(findText(root, text)) { "no view shows \"$text\"" }.visibility)

fun assertShown(activity: MainActivity, text: String) = assertShown(overlay(activity), text)

/** Stores [pin] through the first-launch setup, as a user does. */
fun storePin(pin: String) {
    val digits = pin.map { it.toString() }.toTypedArray()
    press(launch(), *digits, *digits)
    idle()
}
