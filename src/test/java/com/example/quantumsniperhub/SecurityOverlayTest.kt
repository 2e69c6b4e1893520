/*
 * Tests the lock overlay through MainActivity: PIN setup, unlock and lockout, PIN change,
 * biometric unlock and stored session credentials. Each test presses the overlay's keys by their
 * text and checks the texts shown. It also reads the app's shared preferences directly to check or
 * shift what the overlay stores. Robolectric starts each test with empty preferences, so tests
 * needing a PIN store one first.
 */
package com.example.quantumsniperhub

import android.content.Context
import android.view.View
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest

@RunWith(AndroidJUnit4::class)
class SecurityOverlayTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The overlay's preferences file; the tests read pin_salt and pin_hash from it and write
     * pin_locked_until.
     */
    private val prefs = app.getSharedPreferences("quantum_security_prefs", Context.MODE_PRIVATE)

    @Test
    fun firstSetupStoresSaltedHashAndUnlocks() {
        val activity = launch()
        // Four digits enter the PIN, the next four confirm it.
        press(activity, "1", "2", "3", "4", "1", "2", "3", "4")
        assertShown(activity, "✅ ¡PIN configurado con éxito!")
        val salt = prefs.getString("pin_salt", null)!!
        val hash = MessageDigest.getInstance("SHA-256").digest((salt + "1234").toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(hash, prefs.getString("pin_hash", null))
        assertTrue(activity.securityOverlay.isPinConfigured())
        assertUnlocked(activity)
    }

    @Test
    fun mismatchedConfirmationStoresNothingAndStartsOver() {
        val activity = launch()
        press(activity, "1", "2", "3", "4", "5", "6", "7", "8")
        assertShown(activity, "Los PINs no coinciden. Intenta de nuevo.")
        assertNull(prefs.getString("pin_hash", null))
        // The failed confirmation restarted setup, so these eight digits run a full new setup.
        press(activity, "4", "3", "2", "1", "4", "3", "2", "1")
        assertShown(activity, "✅ ¡PIN configurado con éxito!")
    }

    @Test
    fun skipUnlocksWithoutPinAndNextLaunchAsksAgain() {
        val activity = launch()
        press(activity, "Omitir por ahora")
        assertUnlocked(activity)
        assertFalse(activity.securityOverlay.isPinConfigured())
        // Skipping stores nothing, so the next launch opens setup again.
        assertShown(launch(), "CONFIGURAR SEGURIDAD")
    }

    @Test
    fun storedPinUnlocksAndWrongPinKeepsLock() {
        storePin("1234")
        val activity = launch()
        assertShown(activity, "QUANTUM SECURITY")
        press(activity, "9", "9", "9", "9")
        assertShown(activity, "PIN incorrecto")
        assertEquals(View.VISIBLE, overlay(activity).visibility)
        // The backspace drops the 9, leaving 1234; this also shows that the wrong attempt cleared
        // the entry.
        press(activity, "1", "2", "9", "⌫", "3", "4")
        assertShown(activity, "✅ Acceso concedido")
        assertUnlocked(activity)
    }

    @Test
    fun fiveWrongPinsRefuseEvenTheRightOneUntilTheDelayPasses() {
        storePin("1234")
        // Each wrong try happens in a new activity, so the test relies on the failure count
        // persisting across launches to reach five.
        repeat(5) { press(launch(), "9", "9", "9", "9") }
        val activity = launch()
        press(activity, "1", "2", "3", "4")
        // Allowing 29 or 30 covers time passing between the lock starting and the text being
        // drawn.
        assertNotNull(findText(overlay(activity)) { it.matches(Regex("Demasiados intentos. Espera (29|30) s")) })
        assertEquals(View.VISIBLE, overlay(activity).visibility)
        // The app reads the real clock, so the 30 s are passed by moving the stored end of the delay back
        prefs.edit().putLong("pin_locked_until", System.currentTimeMillis() - 1).commit()
        press(activity, "1", "2", "3", "4")
        assertUnlocked(activity)
    }

    @Test
    fun changePinReplacesOldOneAndCancelKeepsIt() {
        storePin("1234")
        val activity = launch()
        activity.securityOverlay.startSetupMode()
        assertShown(activity, "CAMBIAR PIN")
        press(activity, "Cancelar")
        assertShown(activity, "QUANTUM SECURITY")
        activity.securityOverlay.startSetupMode()
        // Once a change is confirmed the overlay unlocks; the next launch then refuses 1234 and
        // takes 5678.
        press(activity, "5", "6", "7", "8", "5", "6", "7", "8")
        assertUnlocked(activity)

        val next = launch()
        press(next, "1", "2", "3", "4")
        assertShown(next, "PIN incorrecto")
        press(next, "5", "6", "7", "8")
        assertUnlocked(next)
    }

    @Test
    fun enrolledBiometricOpensPromptAtLaunchAndUnlocks() {
        storePin("1234")
        // Done before launch, so the overlay finds a strong biometric available and opens the
        // prompt by itself.
        enrolBiometric(true)
        val activity = launch()
        assertShown(activity, "🔐")
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertUnlocked(activity)
        assertShown(activity, "✅ Biometría verificada")
    }

    @Test
    fun biometricFailureAndErrorAreReported() {
        storePin("1234")
        enrolBiometric(true)
        val activity = launch()
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        assertShown(activity, "Huella no reconocida. Intenta de nuevo o usa PIN.")
        // The framework's lockout error code; the test expects the prompt's error text to be shown
        // as given.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Demasiados intentos")
        idle()
        assertShown(activity, "Demasiados intentos")
        assertEquals(View.VISIBLE, overlay(activity).visibility)
    }

    @Test
    fun withoutBiometricsKeyIsHiddenAndPromptExplains() {
        storePin("1234")
        enrolBiometric(false)
        val activity = launch()
        // Invisible rather than gone, so the key still keeps its place in the layout; findText
        // matches text only, so it finds the hidden key.
        assertEquals(View.INVISIBLE, findText(overlay(activity), "🔐")!!.visibility)
        activity.securityOverlay.launchBiometricsPrompt()
        assertShown(activity, "Biometría no disponible o no configurada en el dispositivo")
    }

    @Test
    fun sessionCredentialsAreStoredTrimmedAndPrefillRecovery() {
        storePin("1234")
        // Stored from one activity and read in the next, so they must persist; the spaces around
        // both values are expected to be trimmed.
        launch().securityOverlay.updateSessionCredentials("  QS-AAAA-BBBB ", " ana@example.com  ")
        val activity = launch()
        assertEquals("QS-AAAA-BBBB", activity.securityOverlay.getSessionToken())
        assertEquals("ana@example.com", activity.securityOverlay.getSessionEmail())
        assertEquals("ana@example.com", recoveryIdentifier(activity))
        // A blank e-mail makes the dialog fall back to the licence key.
        activity.securityOverlay.updateSessionCredentials("QS-AAAA-BBBB", " ")
        assertEquals("QS-AAAA-BBBB", recoveryIdentifier(activity))
    }

    private fun enrolBiometric(enrolled: Boolean) {
        val manager: ShadowBiometricManager =
            Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        // Robolectric's shadow of the framework manager decides what biometric checks report; the
        // strong type is set along with availability.
        manager.setCanAuthenticate(enrolled)
        manager.setAuthenticatorType(BIOMETRIC_STRONG)
    }

    /** Opens the OTP dialog and reads its prefilled identifier. */
    private fun recoveryIdentifier(activity: MainActivity): String {
        press(activity, "¿Olvidaste tu PIN? • Recuperar con OTP")
        val dialog = ShadowDialog.getLatestDialog()
        val input = inputAfter(dialog.window!!.decorView, "License Key o Correo Registrado:")
        // Dismissed so the next call's press opens a new dialog, which is then the latest one.
        dialog.dismiss()
        return input.text.toString()
    }
}
