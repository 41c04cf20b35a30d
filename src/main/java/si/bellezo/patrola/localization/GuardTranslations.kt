/*
 * Translates English guard text into Slovenian when the language code is "sl" and otherwise
 * returns it unchanged. `translate` first looks for an exact key in `guardSlovenian`. It then
 * tries the placeholder templates, which are built lazily from that map, and finally splits
 * multi-line text and translates each line separately. Texts listed in `guardFixedLabels` are
 * never translated.
 */
package si.bellezo.patrola.localization

import java.util.Locale

object GuardTranslations {
    private data class Template(val pattern: Regex, val indices: List<Int>, val translation: String)
    private val placeholder = Regex("\\{(\\d+)\\}")
    // Keys with {n} placeholders become anchored regexes, tried with the longest literal text first
    private val templates: List<Template> by lazy {
        /**
         * Keys are sorted by the length of their literal text, so a specific key such as "Patrol
         * {0} started" is tried before a bare "{0}" could match everything.
         */
        guardSlovenian.filterKeys { placeholder.containsMatchIn(it) }.entries.sortedByDescending { placeholder.replace(it.key, "").length }.map { (source, translation) ->
            val matches = placeholder.findAll(source).toList()
            var cursor = 0
            // Literal segments are escaped and each placeholder becomes a lazy capture group, so
            // "A {0} B {1}" matches "A x B y" with groups "x" and "y".
            val body = buildString { matches.forEach { append(Regex.escape(source.substring(cursor, it.range.first))).append("(.*?)"); cursor = it.range.last + 1 }; append(Regex.escape(source.substring(cursor))) }
            Template(Regex("^$body$"), matches.map { it.groupValues[1].toInt() }, translation)
        }
    }
    fun language(code: String?): String = if (code?.trim()?.lowercase(Locale.ROOT) == "sl") "sl" else "en"
    fun resolveLanguage(vararg codes: String?): String {
        val supported = setOf("en", "sl")
        // Nulls and unsupported codes are skipped, so ("de", " SL ") gives "sl" and ("de", null)
        // falls back to "en".
        return codes.firstNotNullOfOrNull { it?.trim()?.lowercase(Locale.ROOT)?.takeIf(supported::contains) }.orEmpty().ifEmpty { "en" }
    }
    fun translate(text: String, code: String?): String {
        if (text in guardFixedLabels || language(code) != "sl" || text.isEmpty()) return text
        guardSlovenian[text]?.let { return it }
        templates.firstNotNullOfOrNull { template -> template.pattern.matchEntire(text)?.let { template to it } }?.let { (template, match) ->
            val values = template.indices.mapIndexed { i, index -> index to match.groupValues[i + 1] }.toMap()
            return placeholder.replace(template.translation) { values[it.groupValues[1].toInt()] ?: it.value }
        }
        // Each line goes back through `translate`, so exact keys and templates apply per line.
        return if (text.contains('\n')) text.split('\n').joinToString("\n") { translate(it, code) } else text
    }
}
