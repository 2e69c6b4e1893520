package com.example.quantumsniperhub

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The first TextView (or Button) under [root] that shows exactly [text]. */
fun findText(root: View, text: String): TextView? {
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}
