package net.cylarex.phonebridge3

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Plain text label for button content and text-field label slots. */
@Composable
fun ReportTemplateLabel(text: String) {
    Text(text)
}
