package com.example.quantumsniperhub

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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

/** The first TextView (or Button) under [root] whose text matches. */
fun findText(root: View, matches: (String) -> Boolean): TextView? {
    if (root is TextView && matches(root.text.toString())) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), matches)?.let { return it }
    return null
}

fun findText(root: View, text: String): TextView? = findText(root) { it == text }

/** The input that follows the label showing [label]. */
fun inputAfter(root: View, label: String): EditText {
    val labelView = checkNotNull(findText(root, label)) { "no label \"$label\"" }
    val parent = labelView.parent as ViewGroup
    return parent.getChildAt(parent.indexOfChild(labelView) + 1) as EditText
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

/** Runs out the unlock animation and checks that the overlay is gone. */
fun assertUnlocked(activity: MainActivity) {
    idle()
    assertEquals(View.GONE, overlay(activity).visibility)
}

/** Stores [pin] through the first-launch setup, as a user does. */
fun storePin(pin: String) {
    val digits = pin.map { it.toString() }.toTypedArray()
    press(launch(), *digits, *digits)
    idle()
}
