package com.calvovik.app.ui.components

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.widget.NumberPicker
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun NumberWheel(
    value: Int,
    min: Int,
    max: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme and colour values are read here because isSystemInDarkTheme and MaterialTheme need
    // composition; the factory and update lambdas cannot call them.
    val darkTheme = isSystemInDarkTheme()
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val selectedTextColor = MaterialTheme.colorScheme.primary.toArgb()
    val dividerColor = MaterialTheme.colorScheme.outlineVariant.toArgb()
    AndroidView(
        factory = { ctx: Context ->
            // NumberPicker inflates its child views with the context it is handed.
            // Wrap the context in Theme.Material (dark) or Theme.Material.Light
            // (light) so the wheel follows the system dark/light setting.
            val themed = ContextThemeWrapper(
                ctx,
                if (darkTheme) android.R.style.Theme_Material
                else android.R.style.Theme_Material_Light,
            )
            NumberPicker(themed).apply {
                wrapSelectorWheel = false
                // Range comes before value because NumberPicker clamps value into
                // minValue..maxValue; set first, it would be clamped to the default range.
                minValue = min
                maxValue = max
                // this. is required: plain value would resolve to the function parameter, not the
                // picker property.
                this.value = value
                // With wrapSelectorWheel off, newVal stays within min..max.
                setOnValueChangedListener { _, _, newVal -> onValueChange(newVal) }
                setTextColor(textColor)
                // Selected-value text colour is set reflectively; failures are ignored.
                runCatching {
                    // Where NumberPicker has no public setSelectedTextColor(int), getMethod throws
                    // and runCatching discards it, leaving the default colour.
                    NumberPicker::class.java
                        .getMethod("setSelectedTextColor", Int::class.javaPrimitiveType)
                        .invoke(this, selectedTextColor)
                }
                // The selection divider is a private field not exposed via the
                // public API — reach in for it, scoped to our theme colour.
                runCatching {
                    // A missing field or refused access throws; runCatching keeps the default
                    // divider.
                    val f = NumberPicker::class.java.getDeclaredField("mSelectionDivider")
                    f.isAccessible = true
                    f.set(this, ColorDrawable(dividerColor))
                }
            }
        },
        update = { picker ->
            picker.minValue = min
            picker.maxValue = max
            if (picker.value != value) picker.value = value
            picker.setTextColor(textColor)
            runCatching {
                // Reapplied on each update so a changed colour scheme reaches an existing picker.
                NumberPicker::class.java
                    .getMethod("setSelectedTextColor", Int::class.javaPrimitiveType)
                    .invoke(picker, selectedTextColor)
            }
        },
        modifier = modifier,
    )
}
