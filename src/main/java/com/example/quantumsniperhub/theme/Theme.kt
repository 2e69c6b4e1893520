/*
 * Wraps content in MaterialTheme with its default colours, typography and shapes.
 */
package com.example.quantumsniperhub.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun QuantumSniperHubTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
