/*
 * Reveals finalText left to right: each run advances pos by step, keeps the settled prefix, fills
 * the rest with random glyphs except whitespace, and reposts every 30 ms until pos reaches limit,
 * which sets the exact text.
 */
package com.ixsanex.app

import kotlin.random.Random

class ScrambleRunnable(
    private val step: Int,
    private val limit: Int,
    private val set: (String) -> Unit,
    private val finalText: String,
    private val glyphs: String,
    private val activity: MainActivity
) : Runnable {
    private var pos = 0

    override fun run() {
        pos += step
        if (pos >= limit) {
            set(finalText)
            return
        }
        val scrambled = buildString {
            for (k in pos until limit) {
                val c = finalText[k]
                append(if (c.isWhitespace()) c else glyphs[Random.nextInt(glyphs.length)])
            }
        }
        set(finalText.substring(0, pos) + scrambled)
        activity.mainHandler.postDelayed(this, 30)
    }
}
