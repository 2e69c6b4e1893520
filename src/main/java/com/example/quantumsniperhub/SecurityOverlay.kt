/*
 * Shows a full-screen PIN lock over a FragmentActivity and calls onUnlocked once the user gets
 * past it. SecurityOverlay builds its views once at construction. showLockScreen then either asks
 * for the saved four-digit PIN or, when none is saved, starts a two-entry setup flow. Keypad
 * digits collect in enteredPin, and the fourth digit is routed to setup or verification by
 * isSetupMode. A salted SHA-256 of the PIN, a failure counter, a lock deadline and the session
 * token and email all live in one private SharedPreferences file. Biometric unlock ends in the
 * same unlockSuccess path as a correct PIN, while OTP recovery posts to two endpoints on a
 * background thread and then reopens setup in reset mode.
 */
package com.example.quantumsniperhub

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.CycleInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

/**
 * Nothing is visible until the caller attaches getView() to its layout and calls showLockScreen or
 * startSetupMode, because the root starts out GONE.
 */
class SecurityOverlay(
    private val activity: FragmentActivity,
    private val onUnlocked: () -> Unit
) {
    /**
     * Holds every persisted value used here: security_active, pin_hash, pin_salt,
     * pin_failed_attempts, pin_locked_until, biometric_enabled, session_token and session_email.
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("quantum_security_prefs", Context.MODE_PRIVATE)
    private lateinit var overlayView: FrameLayout
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var statusMsgView: TextView
    private lateinit var footerActionView: TextView
    /**
     * Set while buildUi creates the BIO key, so it is non-null after init. It stays nullable so
     * visibility toggles can use a safe call.
     */
    private var btnBio: Button? = null

    /**
     * Always holds exactly four dot views in left-to-right order, and updatePinDotsVisuals indexes
     * them 0..3 directly.
     */
    private val pinDots = mutableListOf<View>()
    /**
     * Never grows past four characters, because onDigitEntered only appends while the length is
     * below 4.
     */
    private val enteredPin = StringBuilder()
    /**
     * isSetupMode decides whether a fourth digit goes to handleSetupStep or verifyEnteredPin.
     * isConfirmingPin and tempSetupPin track whether the first setup entry is already held.
     */
    private var isSetupMode = false
    private var isConfirmingPin = false
    private var tempSetupPin = ""

    /**
     * Building in init means every lateinit view exists before any public method can touch it.
     */
    init {
        buildUi()
    }

    fun isPinConfigured(): Boolean {
        // Both the flag and a stored hash are needed, so a hash without security_active counts as
        // no PIN and sends showLockScreen into setup.
        return prefs.getBoolean("security_active", false) && prefs.getString("pin_hash", null) != null
    }

    fun isBiometricEnabled(): Boolean {
        // Defaults to true when never written, so a device with usable biometrics gets the prompt
        // automatically on the first lock.
        return prefs.getBoolean("biometric_enabled", true)
    }

    fun getSessionToken(): String {
        // Returns an empty string when nothing was stored, so callers can test with isNotBlank
        // instead of null checks.
        return prefs.getString("session_token", "") ?: ""
    }

    fun getSessionEmail(): String {
        return prefs.getString("session_email", "") ?: ""
    }

    fun updateSessionCredentials(token: String, email: String) {
        // Values are trimmed before storage, and apply() writes asynchronously, so a read right
        // afterwards through these getters sees the in-memory value.
        prefs.edit()
            .putString("session_token", token.trim())
            .putString("session_email", email.trim())
            .apply()
    }

    private fun buildUi() {
        // d converts dp to pixels; for example, 24 dp at density 2.0 gives 48 px of side padding.
        val d = activity.resources.displayMetrics.density

        overlayView = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#080D1A"))
            // Being clickable and focusable makes the overlay consume touches, so taps do not fall
            // through to the activity's views underneath.
            isClickable = true
            isFocusable = true
            visibility = View.GONE
        }

        val scrollView = ScrollView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // fillViewport lets the centered column stretch to the full screen on tall displays
            // while still scrolling on short ones.
            isFillViewport = true
        }

        val container = LinearLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding((24 * d).toInt(), (40 * d).toInt(), (24 * d).toInt(), (32 * d).toInt())
        }

        // 1. Logo & Header
        val logoIcon = ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams((54 * d).toInt(), (54 * d).toInt()).apply {
                bottomMargin = (14 * d).toInt()
            }
            setImageResource(R.mipmap.ic_launcher_round)
        }
        container.addView(logoIcon)

        titleView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (4 * d).toInt() }
            text = "QUANTUM SECURITY"
            setTextColor(Color.parseColor("#F8FAFC"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.08f
            gravity = Gravity.CENTER
        }
        container.addView(titleView)

        subtitleView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (22 * d).toInt() }
            text = "Ingresa tu PIN de 4 dígitos"
            setTextColor(Color.parseColor("#94A3B8"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            gravity = Gravity.CENTER
        }
        container.addView(subtitleView)

        // 2. Dots indicator
        val dotsRow = LinearLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (16 * d).toInt() }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Clearing first keeps the list at exactly four entries even if buildUi were run again.
        pinDots.clear()
        for (i in 0..3) {
            val dot = View(activity).apply {
                layoutParams = LinearLayout.LayoutParams((16 * d).toInt(), (16 * d).toInt()).apply {
                    setMargins((10 * d).toInt(), 0, (10 * d).toInt(), 0)
                }
                background = createDotDrawable(false)
            }
            pinDots.add(dot)
            dotsRow.addView(dot)
        }
        container.addView(dotsRow)

        // 3. Status message
        statusMsgView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (20 * d).toInt() }
            text = ""
            setTextColor(Color.parseColor("#EF4444"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = Gravity.CENTER
            visibility = View.INVISIBLE
        }
        container.addView(statusMsgView)

        // 4. Keypad grid 3x4 including Biometrics button
        val keypadContainer = LinearLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                (280 * d).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        // BIO and DEL are special tokens handled in the when below; every other string becomes a
        // digit key that appends its own text.
        val keysGrid = arrayOf(
            arrayOf("1", "2", "3"),
            arrayOf("4", "5", "6"),
            arrayOf("7", "8", "9"),
            arrayOf("BIO", "0", "DEL")
        )

        for (row in keysGrid) {
            val rowLayout = LinearLayout(activity).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (12 * d).toInt() }
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
            }
            for (key in row) {
                val keyBtn = Button(activity).apply {
                    layoutParams = LinearLayout.LayoutParams((64 * d).toInt(), (64 * d).toInt()).apply {
                        setMargins((10 * d).toInt(), 0, (10 * d).toInt(), 0)
                    }
                    background = createKeyDrawable()
                    setTextColor(Color.parseColor("#E2E8F0"))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    typeface = Typeface.DEFAULT_BOLD
                    elevation = 2 * d

                    when (key) {
                        "BIO" -> {
                            // Kept so showLockScreen can show the key only when biometrics are
                            // available and setup can hide it.
                            btnBio = this
                            text = "🔐"
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                            setOnClickListener {
                                triggerHaptic()
                                launchBiometricsPrompt()
                            }
                        }
                        "DEL" -> {
                            text = "⌫"
                            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                            setTextColor(Color.parseColor("#94A3B8"))
                            setOnClickListener {
                                triggerHaptic()
                                onDeleteDigit()
                            }
                        }
                        else -> {
                            text = key
                            setOnClickListener {
                                triggerHaptic()
                                // key is the loop value captured per button, so each listener
                                // appends its own digit.
                                onDigitEntered(key)
                            }
                        }
                    }
                }
                rowLayout.addView(keyBtn)
            }
            keypadContainer.addView(rowLayout)
        }
        container.addView(keypadContainer)

        // 5. Footer actions
        footerActionView = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (22 * d).toInt() }
            text = "¿Olvidaste tu PIN? • Recuperar con OTP"
            setTextColor(Color.parseColor("#00D8F6"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
            // This listener is only the initial one; showLockScreen and startSetupMode replace it
            // each time they change the footer's role.
            setOnClickListener {
                triggerHaptic()
                startOtpRecoveryFlow()
            }
        }
        container.addView(footerActionView)

        scrollView.addView(container)
        overlayView.addView(scrollView)
    }

    /**
     * Returns the root that the caller must add to its view hierarchy.
     */
    fun getView(): View = overlayView

    fun showLockScreen() {
        // Clears any partial entry so every showing starts with four empty dots.
        enteredPin.clear()
        updatePinDotsVisuals()
        statusMsgView.visibility = View.INVISIBLE

        if (!isPinConfigured()) {
            startSetupMode(isFirstTime = true)
        } else {
            isSetupMode = false
            titleView.text = "QUANTUM SECURITY"
            subtitleView.text = "Ingresa tu PIN de 4 dígitos"
            // INVISIBLE rather than GONE keeps the key's space, so 0 and DEL stay in their columns
            // when biometrics are unavailable.
            btnBio?.visibility = if (canAuthenticateWithBiometrics()) View.VISIBLE else View.INVISIBLE
            overlayView.visibility = View.VISIBLE
            footerActionView.text = "¿Olvidaste tu PIN? • Recuperar con OTP"
            footerActionView.visibility = View.VISIBLE
            // Re-set because startSetupMode may have turned the footer into Skip or Cancel.
            footerActionView.setOnClickListener {
                triggerHaptic()
                startOtpRecoveryFlow()
            }
            // Opens the biometric prompt straight away; the PIN keypad remains usable if the user
            // dismisses it.
            if (isBiometricEnabled() && canAuthenticateWithBiometrics()) {
                launchBiometricsPrompt()
            }
        }
    }

    /**
     * isResetAfterOtp is checked first and wins over isFirstTime. Every branch clears the partial
     * entry and any first setup entry, so setup always restarts at the first pass.
     */
    fun startSetupMode(isFirstTime: Boolean = false, isResetAfterOtp: Boolean = false) {
        isSetupMode = true
        isConfirmingPin = false
        tempSetupPin = ""
        enteredPin.clear()
        updatePinDotsVisuals()

        if (isResetAfterOtp) {
            titleView.text = "NUEVO PIN DE SEGURIDAD"
            subtitleView.text = "Identidad validada. Ingresa tu nuevo PIN de 4 dígitos"
            statusMsgView.text = "Crea un PIN de 4 dígitos para proteger tu cuenta"
            statusMsgView.setTextColor(Color.parseColor("#10B981"))
            footerActionView.text = "Cancelar"
            footerActionView.visibility = View.VISIBLE
            footerActionView.setOnClickListener {
                triggerHaptic()
                showLockScreen()
            }
        } else {
            // The first-time texts appear either when asked for or when no PIN exists, so calling
            // this without flags on an unprotected device behaves like a first setup.
            if (isFirstTime || !isPinConfigured()) {
                titleView.text = "CONFIGURAR SEGURIDAD"
                subtitleView.text = "Crea un PIN de 4 dígitos para proteger tu cuenta"
                statusMsgView.text = "Protege tu terminal ante accesos no autorizados"
                statusMsgView.setTextColor(Color.parseColor("#00D8F6"))
                footerActionView.text = "Omitir por ahora"
                footerActionView.visibility = View.VISIBLE
                footerActionView.setOnClickListener {
                    triggerHaptic()
                    // Skipping unlocks without saving anything, so security_active stays unset and
                    // the next showLockScreen enters setup again.
                    unlockSuccess()
                }
            } else {
                titleView.text = "CAMBIAR PIN"
                subtitleView.text = "Crea un nuevo PIN de 4 dígitos"
                statusMsgView.text = "Ingresa los nuevos 4 dígitos"
                statusMsgView.setTextColor(Color.parseColor("#00D8F6"))
                footerActionView.text = "Cancelar"
                footerActionView.visibility = View.VISIBLE
                footerActionView.setOnClickListener {
                    triggerHaptic()
                    showLockScreen()
                }
            }
        }

        // Biometrics are hidden during setup, so the only way to finish is to enter the PIN twice.
        btnBio?.visibility = View.INVISIBLE
        statusMsgView.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE
    }

    private fun onDigitEntered(digit: String) {
        // Presses beyond four digits are ignored, which also swallows taps while a full entry is
        // being handled or waiting on the post-setup delay.
        if (enteredPin.length < 4) {
            enteredPin.append(digit)
            updatePinDotsVisuals()
            // Submission happens only on the transition to exactly four digits; there is no
            // separate enter key.
            if (enteredPin.length == 4) {
                if (isSetupMode) {
                    handleSetupStep()
                } else {
                    verifyEnteredPin()
                }
            }
        }
    }

    private fun onDeleteDigit() {
        if (enteredPin.isNotEmpty()) {
            // Removes only the last digit and hides any error, so a red status disappears as soon
            // as the user starts correcting.
            enteredPin.deleteCharAt(enteredPin.length - 1)
            updatePinDotsVisuals()
            statusMsgView.visibility = View.INVISIBLE
        }
    }

    /**
     * When isError is true, all four dots turn red whether filled or not. They stay red until the
     * next call without the flag repaints them.
     */
    private fun updatePinDotsVisuals(isError: Boolean = false) {
        for (i in 0..3) {
            val isFilled = i < enteredPin.length
            pinDots[i].background = createDotDrawable(isFilled, isError)
        }
    }

    /**
     * Setup takes two passes: the first stores the entry in tempSetupPin and asks again, and the
     * second must match it exactly before anything is saved.
     */
    private fun handleSetupStep() {
        val currentPin = enteredPin.toString()
        if (!isConfirmingPin) {
            // Step 1: Saving first entry
            tempSetupPin = currentPin
            isConfirmingPin = true
            // Clearing lets the confirmation pass start from empty dots.
            enteredPin.clear()
            updatePinDotsVisuals()
            subtitleView.text = "Confirma tu nuevo PIN de 4 dígitos"
            statusMsgView.text = "Vuelve a escribir los 4 dígitos para verificar"
            statusMsgView.setTextColor(Color.parseColor("#38BDF8"))
            statusMsgView.visibility = View.VISIBLE
        } else {
            // Step 2: Gathering verification
            if (currentPin == tempSetupPin) {
                // Success lock registration
                saveNewPin(currentPin)
                // The PIN was saved just above with a fresh salt, so the previous hash no longer
                // applies from this point on.
                statusMsgView.text = "✅ ¡PIN configurado con éxito!"
                statusMsgView.setTextColor(Color.parseColor("#10B981"))
                statusMsgView.visibility = View.VISIBLE

                // Register as biometric enabled
                if (canAuthenticateWithBiometrics()) {
                    // biometric_enabled is only ever written as true here, which re-enables the
                    // automatic prompt after a reset.
                    prefs.edit().putBoolean("biometric_enabled", true).apply()
                }

                // The 400 ms delay lets the success message show. enteredPin still holds four
                // digits until unlockSuccess clears it, so keypad taps during the wait are
                // ignored.
                overlayView.postDelayed({
                    unlockSuccess()
                }, 400)
            } else {
                // Fail match flow
                showErrorAnimation("Los PINs no coinciden. Intenta de nuevo.")
                // On a mismatch both entries are discarded and setup returns to the first pass,
                // with nothing written to preferences.
                isConfirmingPin = false
                tempSetupPin = ""
                enteredPin.clear()
                updatePinDotsVisuals()
                subtitleView.text = "Crea un PIN de 4 dígitos para proteger tu cuenta"
            }
        }
    }

    private fun verifyEnteredPin() {
        val currentPin = enteredPin.toString()
        // Empty defaults apply when no PIN has been saved; isPinConfigured keeps this path from
        // running in that state.
        val salt = prefs.getString("pin_salt", "") ?: ""
        val storedHash = prefs.getString("pin_hash", "") ?: ""
        val entryHash = hashPin(currentPin, salt)
        // After every 5th wrong PIN, PINs are refused 30 s longer than the time before, so they can't all be tried
        val lockedMs = prefs.getLong("pin_locked_until", 0L) - System.currentTimeMillis()

        // While locked, the entry is refused without comparing or counting it, so even the right
        // PIN fails. The wait rounds up; for example, 1500 ms left gives (1500+999)/1000 = 2 s.
        if (lockedMs > 0) {
            showErrorAnimation("Demasiados intentos. Espera ${(lockedMs + 999) / 1000} s")
            enteredPin.clear()
            updatePinDotsVisuals(true)
        } else if (entryHash == storedHash) {
            statusMsgView.text = "✅ Acceso concedido"
            statusMsgView.setTextColor(Color.parseColor("#10B981"))
            statusMsgView.visibility = View.VISIBLE
            unlockSuccess()
        } else {
            // Worked example: the 5th failure locks for 30 s and the 10th for 60 s. Failures 6 to
            // 9 write 0, meaning no lock, and the counter resets only in unlockSuccess.
            val failures = prefs.getInt("pin_failed_attempts", 0) + 1
            prefs.edit()
                .putInt("pin_failed_attempts", failures)
                .putLong("pin_locked_until", if (failures % 5 == 0) System.currentTimeMillis() + 30_000L * (failures / 5) else 0L)
                .apply()
            showErrorAnimation("PIN incorrecto")
            enteredPin.clear()
            updatePinDotsVisuals(true)
        }
    }

    private fun unlockSuccess() {
        // Every unlock path, including biometrics and skipping setup, resets the failure counter
        // and any lock deadline.
        prefs.edit().remove("pin_failed_attempts").remove("pin_locked_until").apply()
        enteredPin.clear()
        updatePinDotsVisuals()
        // Alpha is restored to 1 after the view is hidden, so the next showing is opaque.
        // onUnlocked runs only after the fade ends.
        overlayView.animate().alpha(0f).setDuration(220).withEndAction {
            overlayView.visibility = View.GONE
            overlayView.alpha = 1f
            onUnlocked()
        }.start()
    }

    private fun showErrorAnimation(message: String) {
        statusMsgView.text = message
        statusMsgView.setTextColor(Color.parseColor("#EF4444"))
        statusMsgView.visibility = View.VISIBLE
        triggerErrorVibration()

        // The keyframes are pixel offsets that end at 0. CycleInterpolator(1f) plays them as one
        // shake over 380 ms, so the overlay settles back in place.
        ObjectAnimator.ofFloat(overlayView, "translationX", 0f, 25f, -25f, 20f, -20f, 0f).apply {
            duration = 380
            interpolator = CycleInterpolator(1f)
            start()
        }
    }

    // =========================================================================
    // BIOMETRICS INTEGRATION (AndroidX BiometricPrompt)
    // =========================================================================
    fun launchBiometricsPrompt() {
        // When biometrics are unusable, this returns early with a grey hint and leaves PIN entry
        // as the only way in.
        if (!canAuthenticateWithBiometrics()) {
            statusMsgView.text = "Biometría no disponible o no configurada en el dispositivo"
            statusMsgView.setTextColor(Color.parseColor("#94A3B8"))
            statusMsgView.visibility = View.VISIBLE
            return
        }

        // The main executor runs the callbacks on the UI thread, which they need because they
        // update views directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                statusMsgView.text = "✅ Biometría verificada"
                statusMsgView.setTextColor(Color.parseColor("#10B981"))
                statusMsgView.visibility = View.VISIBLE
                unlockSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Cancelling and the Usar PIN button stay silent, so the user simply continues on
                // the keypad; other errors, such as a lockout, show the system text.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    statusMsgView.text = errString.toString()
                    statusMsgView.setTextColor(Color.parseColor("#F59E0B"))
                    statusMsgView.visibility = View.VISIBLE
                }
            }

            // This fires for a single unmatched attempt; the prompt stays open and the user can
            // retry or fall back to the PIN.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                statusMsgView.text = "Huella no reconocida. Intenta de nuevo o usa PIN."
                statusMsgView.setTextColor(Color.parseColor("#EF4444"))
                statusMsgView.visibility = View.VISIBLE
                triggerErrorVibration()
            }
        })

        // With no device-credential authenticator allowed, the library requires negative button
        // text. Turning confirmation off lets passive methods such as face unlock finish without
        // an extra tap.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Acceso Seguro Quantum Sniper")
            .setSubtitle("Usa tu huella o reconocimiento facial para ingresar")
            .setNegativeButtonText("Usar PIN")
            .setConfirmationRequired(false)
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    private fun canAuthenticateWithBiometrics(): Boolean {
        val biometricManager = BiometricManager.from(activity)
        // BIOMETRIC_WEAK also accepts stronger classes, and anything but BIOMETRIC_SUCCESS (no
        // hardware, nothing enrolled) counts as unavailable.
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    // =========================================================================
    // OTP & RECOVERY FUNCTION
    // =========================================================================
    private fun startOtpRecoveryFlow() {
        // A new dialog and new views are built on every call, so no state carries over between
        // recovery attempts.
        val d = activity.resources.displayMetrics.density
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val wrapper = LinearLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams((320 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
            background = createCardDrawable()
            setPadding((22 * d).toInt(), (22 * d).toInt(), (22 * d).toInt(), (22 * d).toInt())
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val iconText = TextView(activity).apply {
            text = "🔐"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (8 * d).toInt() }
        }
        wrapper.addView(iconText)

        val otpTitle = TextView(activity).apply {
            text = "RECUPERAR PIN CON OTP"
            setTextColor(Color.parseColor("#FFFFFF"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (6 * d).toInt() }
        }
        wrapper.addView(otpTitle)

        val otpDesc = TextView(activity).apply {
            text = "Para verificar tu identidad, enviaremos un código de seguridad de 6 dígitos a tu correo registrado."
            setTextColor(Color.parseColor("#94A3B8"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = Gravity.CENTER
            lineHeight = (17 * d).toInt()
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (16 * d).toInt() }
        }
        wrapper.addView(otpDesc)

        val identifierLabel = TextView(activity).apply {
            text = "License Key o Correo Registrado:"
            setTextColor(Color.parseColor("#38BDF8"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (6 * d).toInt() }
        }
        wrapper.addView(identifierLabel)

        val identifierInput = EditText(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (44 * d).toInt()
            ).apply { bottomMargin = (12 * d).toInt() }
            background = createInputDrawable()
            setTextColor(Color.parseColor("#FFFFFF"))
            setHintTextColor(Color.parseColor("#64748B"))
            hint = "QS-XXXX-XXXX o correo@ejemplo.com"
            // The session email is preferred, then the token; with neither stored, the field
            // starts empty.
            val prefilled = if (getSessionEmail().isNotBlank()) getSessionEmail() else getSessionToken()
            setText(prefilled)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding((12 * d).toInt(), 0, (12 * d).toInt(), 0)
            maxLines = 1
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        wrapper.addView(identifierInput)

        // Hidden code view elements initially
        val otpCodeLayout = LinearLayout(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (12 * d).toInt() }
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        val codeLabel = TextView(activity).apply {
            text = "Código de 6 dígitos recibido:"
            setTextColor(Color.parseColor("#38BDF8"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (6 * d).toInt() }
        }
        otpCodeLayout.addView(codeLabel)

        val codeInput = EditText(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (48 * d).toInt()
            )
            background = createInputDrawable()
            setTextColor(Color.parseColor("#00E5FF"))
            setHintTextColor(Color.parseColor("#475569"))
            hint = "• • • • • •"
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            typeface = Typeface.MONOSPACE
            maxLines = 1
            // LengthFilter caps input at six characters and TYPE_CLASS_NUMBER requests a numeric
            // keyboard, so the step-2 check only needs to reject short codes.
            filters = arrayOf(InputFilter.LengthFilter(6))
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }
        otpCodeLayout.addView(codeInput)
        wrapper.addView(otpCodeLayout)

        val errText = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (14 * d).toInt() }
            text = ""
            setTextColor(Color.parseColor("#EF4444"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        wrapper.addView(errText)

        val actionBtn = Button(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (44 * d).toInt()
            ).apply { bottomMargin = (8 * d).toInt() }
            background = createButtonDrawable("#00D8F6")
            text = "📨 Enviar Código al Correo"
            setTextColor(Color.parseColor("#080D1A"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
        }
        wrapper.addView(actionBtn)

        val closeBtnTxt = TextView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            text = "Cancelar"
            setTextColor(Color.parseColor("#94A3B8"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
            setOnClickListener { dialog.dismiss() }
        }
        wrapper.addView(closeBtnTxt)

        dialog.setContentView(wrapper)
        // The dialog can be dismissed with back or an outside tap at any step, which leaves the
        // lock screen unchanged.
        dialog.setCancelable(true)
        dialog.show()

        // These locals are captured by the click listener and persist across its clicks for this
        // dialog only; step selects send-code or verify behaviour.
        var step = 1
        var targetIdentifier = ""

        actionBtn.setOnClickListener {
            triggerHaptic()
            errText.visibility = View.GONE
            if (step == 1) {
                val value = identifierInput.text.toString().trim()
                // Anything under three characters after trimming is rejected locally, for example
                // "ab", without a network call.
                if (value.length < 3) {
                    errText.text = "Ingresa tu License Key o correo registrado."
                    errText.setTextColor(Color.parseColor("#EF4444"))
                    errText.visibility = View.VISIBLE
                    triggerErrorVibration()
                    return@setOnClickListener
                }
                // Call backend routine
                actionBtn.isEnabled = false
                actionBtn.text = "Enviando código..."
                // Kept so the verify request sends the same identifier after the input is hidden
                // in step 2.
                targetIdentifier = value

                val bodyJson = JSONObject().apply {
                    put("identifier", targetIdentifier)
                }.toString()

                // The callback runs on the UI thread, and the button, disabled just above, is
                // re-enabled first in every outcome.
                performPostRequest("/api/v1/auth/request-pin-otp", bodyJson) { success, response ->
                    actionBtn.isEnabled = true
                    try {
                        // A body that is not JSON, such as an HTML error page, makes JSONObject
                        // throw and lands in the catch branch.
                        val obj = JSONObject(response)
                        // Both an HTTP 2xx status and success=true are required; a 4xx body
                        // claiming success still takes the error branch.
                        if (success && obj.optBoolean("success", false)) {
                            val maskedEmail = obj.optString("masked_email", "tu correo registrado")
                            // Switch to step 2
                            step = 2
                            otpTitle.text = "INGRESA EL CÓDIGO OTP"
                            otpDesc.text = "Hemos enviado un código de 6 dígitos a:\n$maskedEmail"
                            otpDesc.setTextColor(Color.parseColor("#38BDF8"))
                            identifierLabel.visibility = View.GONE
                            identifierInput.visibility = View.GONE
                            otpCodeLayout.visibility = View.VISIBLE
                            actionBtn.text = "✅ Verificar y Restablecer PIN"
                            actionBtn.background = createButtonDrawable("#10B981")
                            actionBtn.setTextColor(Color.parseColor("#FFFFFF"))
                            errText.text = "Revisa tu buzón o carpeta de spam (válido 10 min)"
                            errText.setTextColor(Color.parseColor("#10B981"))
                            errText.visibility = View.VISIBLE
                            codeInput.requestFocus()
                        } else {
                            // On a connection failure, performPostRequest passes a JSON body with
                            // only a message field, so that connection error text appears here.
                            errText.text = obj.optString("message", "No se encontró una cuenta activa con estos datos.")
                            errText.setTextColor(Color.parseColor("#EF4444"))
                            errText.visibility = View.VISIBLE
                            actionBtn.text = "📨 Enviar Código al Correo"
                            triggerErrorVibration()
                        }
                    } catch (e: Exception) {
                        errText.text = "Error al procesar respuesta del servidor."
                        errText.setTextColor(Color.parseColor("#EF4444"))
                        errText.visibility = View.VISIBLE
                        actionBtn.text = "📨 Enviar Código al Correo"
                        triggerErrorVibration()
                    }
                }
            } else {
                val otpVal = codeInput.text.toString().trim()
                // The length must be exactly six; since the filter caps the input at six, this
                // only rejects shorter codes.
                if (otpVal.length != 6) {
                    errText.text = "El código OTP debe ser de 6 dígitos numéricos."
                    errText.setTextColor(Color.parseColor("#EF4444"))
                    errText.visibility = View.VISIBLE
                    triggerErrorVibration()
                    return@setOnClickListener
                }

                actionBtn.isEnabled = false
                actionBtn.text = "Verificando código..."

                // Uses the identifier saved at step 1, not the now-hidden input, so edits there
                // cannot change which account is verified.
                val bodyJson = JSONObject().apply {
                    put("identifier", targetIdentifier)
                    put("otp", otpVal)
                }.toString()

                performPostRequest("/api/v1/auth/verify-pin-otp", bodyJson) { success, response ->
                    actionBtn.isEnabled = true
                    try {
                        val obj = JSONObject(response)
                        if (success && obj.optBoolean("success", false)) {
                            // Success verified identity!
                            dialog.dismiss()
                            // The dialog is dismissed before setup opens in reset mode, where
                            // Cancelar returns to the normal lock screen without changing the PIN.
                            Toast.makeText(activity, "✅ Identidad verificada con éxito", Toast.LENGTH_SHORT).show()
                            // Call setup reset screen
                            startSetupMode(isResetAfterOtp = true)
                        } else {
                            errText.text = obj.optString("message", "Código OTP inválido o expirado.")
                            errText.setTextColor(Color.parseColor("#EF4444"))
                            errText.visibility = View.VISIBLE
                            actionBtn.text = "✅ Verificar y Restablecer PIN"
                            triggerErrorVibration()
                        }
                    } catch (e: Exception) {
                        errText.text = "Error al verificar código OTP."
                        errText.setTextColor(Color.parseColor("#EF4444"))
                        errText.visibility = View.VISIBLE
                        actionBtn.text = "✅ Verificar y Restablecer PIN"
                        triggerErrorVibration()
                    }
                }
            }
        }
    }

    /**
     * Each call starts a new thread, sends jsonBody to the base URL plus endpoint, and posts
     * (status was 2xx, response text) to the UI thread. Any exception becomes (false, a JSON
     * message body), so callers always get exactly one callback.
     */
    private fun performPostRequest(endpoint: String, jsonBody: String, callback: (Boolean, String) -> Unit) {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // The setting "quantumsniperhub.backend.url" points the app at another backend, such as the stand-in in stubs/.
                val baseUrl = System.getProperty("quantumsniperhub.backend.url", "https://api.backend.example")
                val url = URL(baseUrl + endpoint)
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.connectTimeout = 12000
                conn.readTimeout = 12000
                // doOutput enables writing a request body for the POST.
                conn.doOutput = true

                // use closes the writer, which flushes the body before responseCode below sends
                // the request.
                OutputStreamWriter(conn.outputStream, "UTF-8").use {
                    it.write(jsonBody)
                }

                // Reading responseCode completes the exchange and blocks for up to the 12 s
                // timeouts.
                val status = conn.responseCode
                // For error statuses the body comes from errorStream. If that is null, inputStream
                // is tried, and if it throws, the catch below reports it as a connection error.
                val stream = if (status in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                val responseText = InputStreamReader(stream, "UTF-8").buffered().use { it.readText() }

                activity.runOnUiThread {
                    callback(status in 200..299, responseText)
                }
            } catch (e: Exception) {
                // Mirrors the server's message field so callers read both cases the same way; a
                // null localizedMessage becomes "timeout".
                val fallback = "{\"message\":\"Error de conexión: ${e.localizedMessage ?: "timeout"}\"}"
                activity.runOnUiThread {
                    callback(false, fallback)
                }
            } finally {
                // Runs on both success and failure, releasing the connection after the response
                // has been read.
                conn?.disconnect()
            }
        }.start()
    }

    // =========================================================================
    // Secure Storage Operations
    // =========================================================================
    private fun saveNewPin(pin: String) {
        // A new random salt is made on every save and overwrites the old one, so a hash made with
        // the previous salt no longer matches.
        val salt = UUID.randomUUID().toString()
        val hashed = hashPin(pin, salt)
        prefs.edit()
            .putString("pin_hash", hashed)
            .putString("pin_salt", salt)
            .putBoolean("security_active", true)
            .apply()
    }

    private fun hashPin(pin: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The salt is prepended to the PIN and the combined text is encoded as UTF-8 before
        // hashing.
        val digestBytes = digest.digest((salt + pin).toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex characters, giving a 64-character
        // string that is compared directly with pin_hash.
        return digestBytes.joinToString("") { "%02x".format(it) }
    }

    // =========================================================================
    // Haptic Feedback Safe Helpers (Android version safe!)
    // =========================================================================
    private fun triggerHaptic() {
        // Any exception, such as a SecurityException when vibration is not permitted, is swallowed
        // so feedback never interrupts input handling.
        try {
            // From API 31, the default vibrator comes from VibratorManager and plays the
            // predefined click effect; older versions fall back to a 20 ms pulse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                val vibrator = vm?.defaultVibrator
                if (vibrator != null) {
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
                }
            } else {
                @Suppress("DEPRECATION")
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vibrator != null) {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(20)
                }
            }
        } catch (e: Exception) {
            // safe skip
        }
    }

    private fun triggerErrorVibration() {
        try {
            // From API 26, a waveform is used; older versions get a single 120 ms buzz.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vibrator != null) {
                    // The timings are 0 ms delay, 50 ms on, 50 ms off and 50 ms on, giving a
                    // double buzz; repeat index -1 plays it once.
                    val pattern = longArrayOf(0, 50, 50, 50)
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
                }
            } else {
                @Suppress("DEPRECATION")
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vibrator != null) {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(120)
                }
            }
        } catch (e: Exception) {
            // safe skip
        }
    }

    // =========================================================================
    // Formatting Drawables
    // =========================================================================
    private fun createKeyDrawable(): GradientDrawable {
        val d = activity.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A 32 dp radius on a 64 dp key makes each button a circle.
            cornerRadius = 32 * d
            setColor(Color.parseColor("#131B2A"))
            setStroke((1 * d).toInt(), Color.parseColor("#22314E"))
        }
    }

    /**
     * isError is checked first, so an error always paints red even on dots that would otherwise be
     * empty.
     */
    private fun createDotDrawable(filled: Boolean, isError: Boolean = false): GradientDrawable {
        val d = activity.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (isError) {
                setColor(Color.parseColor("#EF4444"))
                setStroke((1.5f * d).toInt(), Color.parseColor("#F87171"))
            } else if (filled) {
                setColor(Color.parseColor("#00D8F6"))
                setStroke((1.5f * d).toInt(), Color.parseColor("#38BDF8"))
            } else {
                setColor(Color.TRANSPARENT)
                setStroke((1.5f * d).toInt(), Color.parseColor("#334155"))
            }
        }
    }

    private fun createCardDrawable(): GradientDrawable {
        val d = activity.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 16 * d
            setColor(Color.parseColor("#0C1322"))
            setStroke((1.5f * d).toInt(), Color.parseColor("#1E2D4A"))
        }
    }

    private fun createInputDrawable(): GradientDrawable {
        val d = activity.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10 * d
            setColor(Color.parseColor("#060A14"))
            setStroke((1 * d).toInt(), Color.parseColor("#1E2E4A"))
        }
    }

    /**
     * Has no stroke, unlike the other shapes. colorHex goes to Color.parseColor, which throws
     * IllegalArgumentException on text it cannot parse.
     */
    private fun createButtonDrawable(colorHex: String): GradientDrawable {
        val d = activity.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 10 * d
            setColor(Color.parseColor(colorHex))
        }
    }
}
