/*
 * Runs as a self-rescheduling step on the activity's main handler every 40 ms and drives a staged
 * console animation through shared state in fx. While fx.post is null, each tick prints a hex
 * line, and every sixth tick prints the next queued line from fx.pre. Once a result exists,
 * fx.post is filled with a closing script, which then prints one line every third tick. When the
 * script is empty, a short hold runs, the activity is unlocked and the loop stops.
 */
package com.ixsanex.app

import android.animation.ObjectAnimator
import android.graphics.Color
import android.view.HapticFeedbackConstants

class FxLoopRunnable(private val fx: MainActivity.Fx, private val activity: MainActivity) : Runnable {
    override fun run() {
        // tick advances on every run and gates the pacing below: pre lines print on multiples of 6
        // and script lines on multiples of 3.
        fx.tick++
        val script = fx.post
        if (script == null) {
            fx.add(fx.hexLine(), fx.green)
            if (fx.tick % 6 == 0 && fx.pre.isNotEmpty()) {
                var s = fx.pre.removeAt(0)
                when (s) {
                    "#open" -> {
                        val sz = fx.size
                        // Placeholder that shows the image dimensions, or "reading" while fx.size
                        // is still null.
                        s = "> open image .......... " + if (sz != null) "${sz.first}x${sz.second}" else "reading"
                    }
                    "#scan" -> {
                        val sz = fx.size
                        // Long math avoids Int overflow on large images. For example, 1920x1080
                        // gives 1920*1080*3 = 6,220,800, printed with grouping separators.
                        val n = if (sz != null) String.format("%,d",
                            sz.first.toLong() * sz.second.toLong() * 3) else "..."
                        s = "> scan channels ....... $n"
                    }
                }
                fx.add(s, fx.bright, true)
            }
            // Once the result is ready and the minimum display time has passed,
            // queue the closing trace for success or failure.
            val res = fx.result
            // Requiring pre to be empty makes every queued line print before the verdict script is
            // chosen.
            if (res != null && fx.pre.isEmpty() &&
                System.currentTimeMillis() - fx.t0 > 1600L) {
                fx.post = if (res.first) arrayListOf(
                    "> aes-256-gcm ......... tag OK",
                    "> chacha20-poly1305 ... tag OK",
                    "> inflate ............. OK",
                    "ACCESS GRANTED"
                ) else arrayListOf(
                    "> aes-256-gcm ......... tag MISMATCH",
                    "ACCESS DENIED"
                )
            }
        } else if (!script.isEmpty()) {
            // At 40 ms per tick this prints one line about every 120 ms.
            if (fx.tick % 3 == 0) {
                val line = script.removeAt(0)
                when (line) {
                    "ACCESS GRANTED" -> {
                        fx.add(line, Color.rgb(74, 222, 128), true, true)
                        activity.console.performHapticFeedback(
                            HapticFeedbackConstants.CONFIRM)
                    }
                    "ACCESS DENIED" -> {
                        fx.add(line, fx.red, true, true)
                        activity.console.performHapticFeedback(
                            HapticFeedbackConstants.REJECT)
                        // Tiny shake on the console card to signal a hard fail.
                        ObjectAnimator.ofFloat(activity.consoleCard, "translationX",
                            0f, 22f, -22f, 16f, -16f, 8f, -8f, 0f)
                            .setDuration(450).start()
                    }
                    else -> fx.add(line, if (line.contains("MISMATCH")) fx.red else fx.bright, true)
                }
            }
        } else {
            // hold counts idle ticks after the script runs out, so 16 ticks give a pause of about
            // 640 ms.
            fx.hold++
            if (fx.hold >= 16) {
                activity.busy = false
                activity.decryptBtn.isEnabled = true
                // The callback runs after busy is cleared and the button is re-enabled. Returning
                // without posting is the loop's only exit, so the loop keeps ticking until
                // fx.result is set.
                fx.result?.second?.invoke()
                return
            }
        }
        activity.mainHandler.postDelayed(this, 40)
    }
}
