/*
 * Tests PIN recovery through the OTP dialog. One backend process from stubs/PinOtpBackend.java
 * serves the whole class, and each test locks a fresh activity behind a stored PIN and opens the
 * dialog. Codes are read back from the mailbox file the backend appends to, and awaitShown polls
 * because answers come from a request thread.
 */
package com.example.quantumsniperhub

import android.os.Looper
import android.view.View
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket

/** PIN recovery by OTP from MainActivity, against the backend stand-in of stubs/ started on loopback. */
@RunWith(AndroidJUnit4::class)
class PinRecoveryTest {
    companion object {
        /**
         * Shared with the backend, which appends each mailed code here; deleted before start so
         * only this run's mails are in it.
         */
        private val mailbox = File("target/test-pin-otp-mailbox.txt")
        private lateinit var backend: Process
        private lateinit var backendUrl: String

        @BeforeClass @JvmStatic
        fun startBackend() {
            mailbox.delete()
            // Port 0 lets the system pick a free port; the backend prints the port it got in its
            // first output line.
            backend = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "stubs/PinOtpBackend.java", "0", "stubs/accounts.txt", mailbox.path).redirectErrorStream(true).start()
            // Blocks until the backend's first line; with stderr merged, a start-up failure shows
            // up here and in the error message.
            val banner = backend.inputStream.bufferedReader().readLine()
            backendUrl = Regex("http://127\\.0\\.0\\.1:\\d+").find(banner.orEmpty())?.value ?: error("stand-in did not start: $banner")
        }

        @AfterClass @JvmStatic
        fun stopBackend() = backend.destroy()
    }

    private lateinit var activity: MainActivity

    @Before
    fun lockWithStoredPin() {
        // Set before every test, as unreachableServerShowsConnectionError overrides this
        // process-wide property.
        System.setProperty("quantumsniperhub.backend.url", backendUrl)
        storePin("1234")
        activity = launch()
        press(activity, "¿Olvidaste tu PIN? • Recuperar con OTP")
    }

    private val dialogView get() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun requestCode(identifier: String) {
        inputAfter(dialogView, "License Key o Correo Registrado:").setText(identifier)
        press(dialogView, "📨 Enviar Código al Correo")
    }

    private fun verifyCode(code: String) {
        inputAfter(dialogView, "Código de 6 dígitos recibido:").setText(code)
        press(dialogView, "✅ Verificar y Restablecer PIN")
    }

    /** Waits for the app's request thread to answer on the main looper. */
    private fun awaitShown(root: () -> View, matches: (String) -> Boolean): String {
        // 200 rounds of 50 ms, about 10 s, before failing; each round first runs the main looper
        // so work posted from the request thread gets applied.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only a visible match counts, so a view that is present but hidden does not end the
            // wait.
            findText(root(), matches)?.takeIf { it.visibility == View.VISIBLE }?.let { return it.text.toString() }
            Thread.sleep(50)
        }
        error("nothing shown that matches")
    }

    private fun awaitShown(text: String) = awaitShown({ dialogView }) { it == text }

    private fun mailedCode(to: String): String =
        Regex("To: ${Regex.escape(to)}\\n[^\\n]*\\n[^\\n]*?(\\d{6})").findAll(mailbox.readText()).last().groupValues[1]

    @Test
    fun recoveryByMailedCodeSetsNewPin() {
        requestCode("qs-7k2m-91xd")
        awaitShown("INGRESA EL CÓDIGO OTP")
        // The backend keeps min(2, max(1, 8 - 1)) = 2 letters before the at sign, hence an***.
        assertShown(dialogView, "Hemos enviado un código de 6 dígitos a:\nan***@example.com")
        verifyCode(mailedCode("ana.ruiz@example.com"))
        awaitShown({ overlay(activity) }) { it == "NUEVO PIN DE SEGURIDAD" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("✅ Identidad verificada con éxito", ShadowToast.getTextOfLatestToast())
        press(activity, "2", "4", "6", "8", "2", "4", "6", "8")
        assertUnlocked(activity)

        val next = launch()
        press(next, "2", "4", "6", "8")
        assertShown(next, "✅ Acceso concedido")
    }

    @Test
    fun serverRefusalsAreShown() {
        requestCode("nadie@example.com")
        awaitShown("No hay ninguna cuenta registrada con ese License Key o correo.")
        requestCode("jm@example.org")
        awaitShown("INGRESA EL CÓDIGO OTP")
        // Picks a code sure to differ from the mailed one, so the refusal comes from the code and
        // not from the account.
        verifyCode(if (mailedCode("jm@example.org") == "000000") "111111" else "000000")
        awaitShown("El código OTP es incorrecto o ha expirado.")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun malformedInputIsRefusedBeforeAnyRequest() {
        requestCode("ab")
        assertShown(dialogView, "Ingresa tu License Key o correo registrado.")
        assertTrue(findText(dialogView, "📨 Enviar Código al Correo")!!.isEnabled)
        requestCode("QS-4PQ8-ZT3L")
        awaitShown("INGRESA EL CÓDIGO OTP")
        verifyCode("12345")
        assertShown(dialogView, "El código OTP debe ser de 6 dígitos numéricos.")
        assertTrue(findText(dialogView, "✅ Verificar y Restablecer PIN")!!.isEnabled)
    }

    @Test
    fun unreachableServerShowsConnectionError() {
        // A port that was free a moment ago and is closed again by use, so the request is expected
        // to fail to connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("quantumsniperhub.backend.url", "http://127.0.0.1:$closedPort")
        requestCode("QS-7K2M-91XD")
        awaitShown({ dialogView }) { it.startsWith("Error de conexión: ") }
        assertShown(dialogView, "📨 Enviar Código al Correo")
    }
}
