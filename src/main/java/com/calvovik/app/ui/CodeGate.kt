/*
 * Implements the app's numeric-code lock UI in Compose: a setup dialog that creates the code, plus
 * a gate dialog and a full-screen lock that share one entry panel, and a biometric prompt helper.
 * Typed input passes through the digit filter in CodeField. Submission then runs AppCode.check off
 * the main thread and maps its Ok, Wrong or Locked result to success, a message or a live
 * countdown. The gate switches to setup when no code exists yet. Biometric unlock needs the
 * context to be a FragmentActivity and a cipher from AppCode.
 */
package com.calvovik.app.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.calvovik.app.R
import com.calvovik.app.store.AppCode
import com.calvovik.app.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accepts at most 8 characters, all digits. An empty string passes, so clearing the field still
 * works, while "12a" or nine digits fail.
 */
private fun digits(s: String): Boolean = s.length <= 8 && s.all { it.isDigit() }

/** Цифровое поле кода: принимает только цифры (не больше 8), текст скрыт. */
@Composable
private fun CodeField(
    value: String,
    label: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
) {
    // A failing edit is dropped whole and the field keeps its old value, so pasting nine digits
    // changes nothing rather than truncating.
    OutlinedTextField(
        value = value,
        onValueChange = { if (digits(it)) onChange(it) },
        modifier = modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.headlineSmall.copy(letterSpacing = 6.sp),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = if (onDone != null) ImeAction.Done else ImeAction.Next,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
        singleLine = true,
    )
}

/**
 * Создание кода: ввод и повтор в одном диалоге. Пока код сохраняется, диалог не закрывается.
 */
@Composable
fun CodeSetupDialog(onDone: () -> Unit, onCancel: () -> Unit) {
    // Both entries, the current error and the busy flag live only in this dialog and are lost when
    // it leaves composition.
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Formatted with 4 to match the minimum length check below. It is also reused when
    // AppCode.create returns null.
    val errShort = stringResource(R.string.code_err_short, 4)
    val errMismatch = stringResource(R.string.pin_err_mismatch)

    // Back or outside taps are ignored while saving, so the dialog cannot close mid-save.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        modifier = Modifier.fillMaxWidth(0.96f),
        title = { Text(stringResource(R.string.code_set_title)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.code_setup_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                // Every edit clears the error, so a stale message vanishes as soon as the user
                // types.
                CodeField(
                    pin,
                    stringResource(R.string.code_field),
                    { pin = it; error = null },
                )
                Spacer(Modifier.height(6.dp))
                CodeField(
                    pin2,
                    stringResource(R.string.code_field_repeat),
                    { pin2 = it; error = null },
                )
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    stringResource(R.string.code_forgot_warning),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    when {
                        // The length check runs first, so "12" and "34" show the short-code error
                        // rather than the mismatch error.
                        pin.length < 4 -> error = errShort
                        pin != pin2 -> error = errMismatch
                        else -> {
                            // Set before launching so the buttons disable at once and a second tap
                            // cannot start another save.
                            busy = true
                            scope.launch {
                                // Creation runs on the Default dispatcher; the lines after it
                                // resume in the composition's scope.
                                val r = withContext(Dispatchers.Default) { AppCode.create(pin) }
                                busy = false
                                // Both fields are cleared whatever the outcome, so a failed save
                                // makes the user type both again.
                                pin = ""; pin2 = ""
                                if (r == null) error = errShort else onDone()
                            }
                        }
                    }
                },
                enabled = !busy,
            ) { Text(stringResource(R.string.pin_next)) }
        },
        dismissButton = {
            TextButton(onClick = onCancel, enabled = !busy) { Text(stringResource(R.string.pin_cancel)) }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/**
 * Диалог ввода кода (или создания, если кода ещё нет). Отмена — [onCancel]; успех — [onSuccess].
 */
@Composable
fun CodeGateDialog(
    title: String,
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
) {
    // Read once on first composition; later recompositions do not re-ask AppCode.isSet().
    var setup by remember { mutableStateOf(!AppCode.isSet()) }
    if (setup) {
        // Setup success counts as gate success. The early return keeps the entry dialog from
        // showing at the same time.
        CodeSetupDialog(onDone = { setup = false; onSuccess() }, onCancel = onCancel)
        return
    }
    // The confirm slot is empty because CodeEntry has its own OK button that runs the check.
    AlertDialog(
        onDismissRequest = onCancel,
        modifier = Modifier.fillMaxWidth(0.96f),
        text = { CodeEntry(title, onSuccess) },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.pin_cancel)) } },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/**
 * Полноэкранный замок приложения: значок замка и ввод кода.
 */
@Composable
fun CodeLockScreen(onUnlocked: () -> Unit) {
    // imePadding lifts the centred content above the on-screen keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp).widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Outlined.Lock,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(20.dp))
            // The panel's title is fixed here, unlike the dialog, which takes it from its caller.
            CodeEntry(stringResource(R.string.app_lock_locked), onUnlocked)
        }
    }
}

/** Заголовок, поле кода + «Готово» + биометрия; общее для диалога и полноэкранного замка. */
@Composable
private fun CodeEntry(title: String, onSuccess: () -> Unit) {
    val context = LocalContext.current
    // This is null when the context is not a FragmentActivity. In that case tryBio returns without
    // prompting.
    val activity = context as? FragmentActivity
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The initial pause is read once. After that, only the countdown effect and Locked results
    // update it.
    var lockedMs by remember { mutableStateOf(AppCode.lockedForMs()) }
    // Starts from the stored preference. It is switched off for this panel when no cipher is
    // available, which hides the fingerprint button.
    var bioOn by remember { mutableStateOf(Prefs.appCodeBio) }
    val focus = remember { FocusRequester() }

    val bioTitle = stringResource(R.string.code_bio_title)
    val bioReset = stringResource(R.string.code_bio_reset)

    fun tryBio() {
        val a = activity ?: return
        // A biometric success zeroes the failure count and the lock-until time, so it also lifts
        // any running pause. If no cipher is available, a pending bioReset flag is consumed so its
        // message shows only once.
        askBio(
            activity = a,
            title = bioTitle,
            onOk = { Prefs.setAppCodeFails(0); Prefs.setAppCodeLockedUntil(0L); onSuccess() },
            onUnavailable = { bioOn = false; if (AppCode.bioReset) { AppCode.bioReset = false; error = bioReset } },
        )
    }

    // Сразу биометрию, если включена; затем, после короткой задержки, фокус в поле кода.
    LaunchedEffect(Unit) {
        // Runs once per panel composition. The 150 ms delay lets the field attach first, and
        // runCatching absorbs the exception requestFocus throws when the requester is not
        // attached.
        if (bioOn) tryBio()
        delay(150)
        runCatching { focus.requestFocus() }
    }

    // Живой обратный отсчёт ожидания после неверных попыток.
    LaunchedEffect(lockedMs > 0) {
        // The effect is keyed on the boolean, so it restarts only when the lock starts or ends,
        // not on every tick. It re-reads AppCode each second until the pause reaches 0.
        while (lockedMs > 0) { delay(1000); lockedMs = AppCode.lockedForMs() }
    }

    val wrongText = stringResource(R.string.code_err_wrong)

    fun submit() {
        // Uses the same conditions that disable the OK button, so the keyboard Done action cannot
        // bypass them.
        if (busy || lockedMs > 0 || code.length < 4) return
        busy = true
        // The code is captured before the field is cleared below; the background check uses this
        // copy.
        val c = code
        scope.launch {
            val res = withContext(Dispatchers.Default) { AppCode.check(c) }
            busy = false
            // The field is emptied on every outcome, so each attempt starts fresh.
            code = ""
            when (res) {
                is AppCode.Check.Ok -> onSuccess()
                is AppCode.Check.Wrong -> {
                    // The remaining count is shown only for 1 or 2 tries left. Any other value
                    // gets the generic wrong-code text.
                    error = if (res.triesBeforePause in 1..2) {
                        context.getString(R.string.code_err_wrong_left, res.triesBeforePause)
                    } else {
                        wrongText
                    }
                }
                is AppCode.Check.Locked -> { error = null; lockedMs = res.ms }
            }
        }
    }

    Column {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        CodeField(
            code,
            stringResource(R.string.code_field),
            { code = it; error = null },
            modifier = Modifier.focusRequester(focus),
            onDone = { submit() },
        )
        // The pause message takes priority over any error. Seconds are rounded up: 1500 ms gives
        // 2499/1000 = 2, and 1 ms gives 1, so it never reads 0 while locked.
        if (lockedMs > 0) {
            Spacer(Modifier.height(6.dp))
            Text(
                stringResource(R.string.code_locked, ((lockedMs + 999) / 1000).toInt()),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        } else if (error != null) {
            Spacer(Modifier.height(6.dp))
            Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (bioOn) {
                TextButton(onClick = { tryBio() }) {
                    Icon(Icons.Outlined.Fingerprint, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.code_bio))
                }
            }
            Spacer(Modifier.weight(1f))
            // Mirrors the guards in submit, so the button is usable only when idle, not paused and
            // holding at least 4 digits.
            Button(onClick = { submit() }, enabled = !busy && lockedMs == 0L && code.length >= 4) {
                Text(stringResource(R.string.pin_ok))
            }
        }
    }
}

/** Показ BiometricPrompt с CryptoObject; если шифра нет — [onUnavailable]. */
private fun askBio(
    activity: FragmentActivity,
    title: String,
    onOk: () -> Unit,
    onUnavailable: () -> Unit,
) {
    // With no cipher from AppCode, no prompt is shown and the caller's fallback runs instead.
    val cipher = AppCode.bioCipher()
    if (cipher == null) { onUnavailable(); return }
    // Only success is overridden, so errors and cancellation, including the negative button, leave
    // the user on code entry.
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // Passing the prompt is not enough. AppCode must also accept the cipher returned
                // in the crypto object, and a missing object passes null.
                if (AppCode.bioConfirmed(result.cryptoObject?.cipher)) onOk()
            }
        },
    )
    // Only strong biometrics are allowed here, so the builder needs negative-button text. That
    // button returns the user to typing the code.
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(activity.getString(R.string.code_enter_instead))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .build(),
        BiometricPrompt.CryptoObject(cipher),
    )
}
