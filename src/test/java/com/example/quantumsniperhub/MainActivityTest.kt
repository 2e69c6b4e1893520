/*
 * Runs MainActivity under a Compose test rule. It checks that the lock overlay sits over the
 * Compose content at launch, showing setup as no PIN is stored, and that the main screen lists the
 * repository's items or, with a failing repository, the error text.
 */
package com.example.quantumsniperhub

import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.quantumsniperhub.data.DataRepository
import com.example.quantumsniperhub.ui.main.MainScreen
import com.example.quantumsniperhub.ui.main.MainScreenViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsLockOverlayOverMainScreenThatGreetsEachItemInOrder() {
        val content = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!
        val overlay = overlay(rule.activity)
        // addContentView puts the overlay after the Compose content, so it is the last child of
        // the content frame and drawn on top.
        assertSame(overlay, content.getChildAt(content.childCount - 1))
        assertEquals(View.VISIBLE, overlay.visibility)
        assertShown(overlay, "CONFIGURAR SEGURIDAD")

        val greetings = rule.onAllNodes(hasText("Hello ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("Hello Android!", "Hello Compose!", "Hello Kotlin!"), greetings)
    }

    @Test
    fun failingSourceShowsErrorMessage() {
        val failing = object : DataRepository {
            override val data: Flow<List<String>> = flow { throw IllegalStateException("disk gone") }
        }
        // setContent must run on the main thread; the new view model's catch turns the flow's
        // exception into Error.
        rule.runOnUiThread {
            rule.activity.setContent { MainScreen(onItemClick = {}, viewModel = MainScreenViewModel(failing)) }
        }
        rule.onNodeWithText("Error loading data: disk gone").assertExists()
    }
}
