/*
 * Extracts a one-time code from message text in three stages, returning the first hit. First, text
 * that is itself a 4–8 digit number is returned whole. Next come explicit "code is X" or "X is
 * your code" phrasings. Last, a standalone 4–8 digit number is accepted when a code keyword
 * appears anywhere. Runs of whitespace are collapsed first, and null or blank text yields null.
 */
package net.cylarex.phonebridge3

import java.util.Locale

object VerificationCodeDetector {
    private val explicitPatterns = listOf(
        Regex("(?:code|otp|pin|passcode)\\s*(?:is|:|=|-)?\\s*([A-Z0-9][A-Z0-9-]{3,11})\\b", RegexOption.IGNORE_CASE),
        Regex("\\b([0-9]{4,8})\\b\\s+(?:is|as)\\s+(?:your\\s+)?(?:verification\\s+|security\\s+|login\\s+|sign[- ]?in\\s+|one[- ]?time\\s+)?code\\b", RegexOption.IGNORE_CASE),
    )
    private val numericCode = Regex("(?<!\\d)([0-9]{4,8})(?!\\d)")
    private val keywords = listOf(
        "code", "otp", "pin", "passcode", "verification", "verify",
        "one-time", "one time", "sign-in", "sign in", "security",
    )

    fun detect(text: String?): String? {
        val normalized = text.orEmpty().replace(Regex("\\s+"), " ").trim()
        if (normalized.isEmpty()) return null
        if (normalized.matches(Regex("[0-9]{4,8}"))) return normalized

        // Explicit matches must be 4–12 characters and contain a digit. For example, "code: ABCD"
        // is rejected and falls through to the next pattern, while "code: AB12" returns "AB12".
        explicitPatterns.forEach { pattern ->
            val candidate = pattern.find(normalized)?.groupValues?.getOrNull(1)
                ?.trim()
                ?.trim('.', ',', ';', ':', '(', ')', '[', ']', '{', '}')
                ?.takeIf { it.length in 4..12 && it.any(Char::isDigit) }
            if (candidate != null) return candidate
        }

        // Fall back to a bare number only when the text mentions a code keyword.
        val lower = normalized.lowercase(Locale.ROOT)
        if (keywords.none(lower::contains)) return null
        return numericCode.find(normalized)?.groupValues?.getOrNull(1)
    }
}
