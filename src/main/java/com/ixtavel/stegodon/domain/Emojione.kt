/*
 * Wraps EmojiParser so callers can pass nullable text; a null input is parsed as empty text.
 */
package com.ixtavel.stegodon.domain

import com.vdurmont.emoji.EmojiParser

object Emojione {
    /**
     * Turns :shortname: aliases into Unicode emoji; unknown shortnames stay as written.
     */
    fun shortnameToUnicode(input: String?, removeIfUnsupported: Boolean): String =
        EmojiParser.parseToUnicode(input ?: "")
}
