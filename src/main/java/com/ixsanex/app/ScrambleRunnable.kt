package com.ixsanex.app

import kotlin.jvm.internal.Ref
import kotlin.random.Random

class ScrambleRunnable(
    private val pos: Ref.IntRef,
    private val step: Int,
    private val limit: Int,
    private val set: (String) -> Unit,
    private val finalText: String,
    private val glyphs: String,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        // Characters before pos are final; the rest are random glyphs, with whitespace kept so
        // word breaks stay put.
        pos.element += step
        if (pos.element >= limit) {
            set(finalText)
            return
        }
        val scrambled = buildString {
            for (k in pos.element until limit) {
                val c = finalText[k]
                append(if (c.isWhitespace()) c else glyphs[Random.nextInt(glyphs.length)])
            }
        }
        set(finalText.substring(0, pos.element) + scrambled)
        activity.mainHandler.postDelayed(this, 30)
    }
}
