package com.example.quantumsniperhub

import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import com.example.quantumsniperhub.theme.QuantumSniperHubTheme
import com.example.quantumsniperhub.ui.main.MainScreen

// A FragmentActivity, as SecurityOverlay and its BiometricPrompt need one.
class MainActivity : FragmentActivity() {
    lateinit var securityOverlay: SecurityOverlay

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            QuantumSniperHubTheme {
                MainScreen(onItemClick = {})
            }
        }
        // The overlay hides itself once unlocked; the main screen underneath needs no call.
        securityOverlay = SecurityOverlay(this) { }
        addContentView(
            securityOverlay.getView(),
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        securityOverlay.showLockScreen()
    }
}
