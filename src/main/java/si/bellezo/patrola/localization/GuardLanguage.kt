package si.bellezo.patrola.localization

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** The UI language ("en" or "sl") of the composables below [GuardLanguage]. */
val LocalGuardLanguage = staticCompositionLocalOf { "en" }

/** Gives [content] the UI language; unsupported codes fall back to English. */
@Composable
fun GuardLanguage(languageCode: String, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalGuardLanguage provides GuardTranslations.language(languageCode), content = content)
}

/** A Text that shows the English [text] translated into the current UI language. */
@Composable
fun GuardText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(text = GuardTranslations.translate(text, LocalGuardLanguage.current), modifier = modifier, color = color, style = style)
}

/**
 * A Text for a value that may come from the organisation or the user: shown as it is, unless the
 * whole value is one of the app's own labels (a fallback such as "Not set", a preset such as
 * "Broken NFC"); no template is applied to it.
 */
@Composable
fun GuardDataText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    Text(text = if (LocalGuardLanguage.current == "sl") guardSlovenian[text] ?: text else text, modifier = modifier, color = color, style = style)
}
