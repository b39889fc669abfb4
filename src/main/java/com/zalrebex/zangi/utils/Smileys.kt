package com.zalrebex.zangi.utils

import android.text.TextUtils

/**
 * Finds the smiley codes of SmileyRegistry in a text (longest code first) and writes the text as
 * markup with each smiley as <img src="drawable id">.
 */
internal object Smileys {

    class Match(val start: Int, val end: Int, val icon: Int)

    private val codes: List<Pair<String, Int>> by lazy {
        val registry = SmileyRegistry()
        (0 until registry.smileyCount).map { registry.getSmileyPair(it) }
            .map { Pair(it.second!!, it.first!!) }
            .sortedByDescending { it.first.length }
    }

    fun find(text: CharSequence?): List<Match> {
        val matches = ArrayList<Match>()
        if (text == null) {
            return matches
        }
        var i = 0
        while (i < text.length) {
            val code = codes.firstOrNull { text.startsWith(it.first, i) }
            if (code != null) {
                matches.add(Match(i, i + code.first.length, code.second))
                i += code.first.length
            } else {
                i++
            }
        }
        return matches
    }

    /** Writes the markup of text into out; true when the text has smileys. */
    fun toHtml(text: CharSequence?, out: StringBuilder): Boolean {
        if (text == null) {
            return false
        }
        val matches = find(text)
        var last = 0
        for (match in matches) {
            out.append(TextUtils.htmlEncode(text.subSequence(last, match.start).toString()).replace("\n", "<br>"))
            out.append("<img src=\"").append(match.icon).append("\">")
            last = match.end
        }
        out.append(TextUtils.htmlEncode(text.subSequence(last, text.length).toString()).replace("\n", "<br>"))
        return matches.isNotEmpty()
    }

    /** The text consists of smileys (and spaces) only. */
    fun onlySmileys(text: CharSequence?): Boolean {
        if (text.isNullOrBlank()) {
            return false
        }
        val matches = find(text)
        var rest = text.toString()
        for (match in matches.reversed()) {
            rest = rest.removeRange(match.start, match.end)
        }
        return matches.isNotEmpty() && rest.isBlank()
    }
}
