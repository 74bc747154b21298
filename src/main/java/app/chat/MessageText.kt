package app.chat

/**
 * Sorts a chat text for the adapter's text size: a message made only of emoji shows larger the
 * fewer emoji it has.
 */
internal object MessageText {

    /**
     * The number of emoji when [text] holds nothing but emoji (and spaces), e.g. 1 for "😀" and
     * 3 for "😀 👍 🎉"; 0 when it holds any other character or nothing at all. An emoji built of
     * several code points (joined with U+200D, skin tones, variation selectors, a flag's two
     * regional indicators) counts once.
     */
    fun emojiCount(text: String): Int {
        // count is the number of emoji seen so far; any character that is not whitespace or emoji
        // makes the method return 0 instead.
        var count = 0
        // Set by a zero-width joiner, so the next emoji or regional indicator extends the previous
        // one instead of counting.
        var joinNext = false
        // True after an odd regional indicator, so the next one closes that flag. Whitespace and
        // any other emoji reset it, so indicators split by a space each count.
        var openFlag = false
        var index = 0
        while (index < text.length) {
            // codePointAt reads a surrogate pair as one code point, and charCount then advances
            // past both chars.
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            when {
                Character.isWhitespace(codePoint) -> openFlag = false
                codePoint == ZERO_WIDTH_JOINER -> joinNext = true
                // Modifiers never count and leave joinNext as it is, so a joiner followed by a
                // variation selector still joins the next emoji.
                codePoint == VARIATION_SELECTOR || codePoint == KEYCAP || codePoint in SKIN_TONES -> {}
                codePoint in REGIONAL_INDICATORS -> {
                    // The second indicator of a pair completes the flag the first one counted.
                    if (!openFlag && !joinNext) count++
                    openFlag = !openFlag
                    joinNext = false
                }
                isEmoji(codePoint) -> {
                    if (!joinNext) count++
                    joinNext = false
                    openFlag = false
                }
                else -> return 0
            }
        }
        // Empty or whitespace-only text ends here with 0.
        return count
    }

    /**
     * True when [text] has no visible characters.
     */
    fun isEmptyText(text: String): Boolean = text.isBlank()

    private fun isEmoji(codePoint: Int): Boolean =
        codePoint in 0x1F000..0x1FAFF ||
            codePoint in 0x2600..0x27BF ||
            codePoint in 0x2B00..0x2BFF ||
            codePoint in 0x2190..0x21FF ||
            codePoint in 0x2300..0x23FF ||
            codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x203C || codePoint == 0x2049 ||
            codePoint == 0x2122 || codePoint == 0x2139 || codePoint == 0x3030 || codePoint == 0x303D

    private const val ZERO_WIDTH_JOINER = 0x200D
    private const val VARIATION_SELECTOR = 0xFE0F
    private const val KEYCAP = 0x20E3
    private val SKIN_TONES = 0x1F3FB..0x1F3FF
    private val REGIONAL_INDICATORS = 0x1F1E6..0x1F1FF
}
