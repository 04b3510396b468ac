/*
 * Generates random bitmaps in three procedural styles, all drawing on one shared SecureRandom.
 * render maps a style index to mosaic, noise or glitch, and each of those fills an ARGB pixel
 * array and returns a mutable bitmap. glitch first paints a dark noisy background, then draws
 * layers on a Canvas over it: rings, shapes, glyph columns, scattered text, cracks, eyes and
 * whispered words, with the number of items in most layers scaled by pixel area. Finally it reads
 * the pixels back for postFx, which adds tears, channel offset, scanlines and vignette. The small
 * helpers randInt, randFloat, pick, glyph and alpha are used throughout.
 */
package com.ixsanex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import java.security.SecureRandom
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Procedural art generator for the canvas.
 * Every coordinate, color, and parameter is procedural (no baked images).
 */
object Art {

    /**
     * The index of each entry matches the style argument of render: 0 glitch, 1 mosaic, 2 noise.
     */
    val STYLES = listOf("Glitch art", "Pixel mosaic", "Static noise")

    /**
     * Every method draws from this one generator, so output is never repeatable from a seed.
     */
    private val rng = SecureRandom()

    /**
     * Any value other than 1 or 2, including negatives, falls through to glitch.
     */
    fun render(style: Int, w: Int, h: Int): Bitmap = when (style) {
        1 -> mosaic(w, h)
        2 -> noise(w, h)
        else -> glitch(w, h)
    }

    /* ── 1. Chromatic pixel mosaic ─────────────────────── */
    fun mosaic(w: Int, h: Int): Bitmap {
        val base = rng.nextFloat() * 360f
        val palette = IntArray(6) { i ->
            val hue = ((randFloat(-30f, 30f) + base + (if (i == 5) 180f else 0f)) % 360 + 360) % 360
            Color.HSVToColor(floatArrayOf(hue, randFloat(0.35f, 0.85f), randFloat(0.2f, 0.8f)))
        }
        // The column and row counts round up so partial blocks at the right and bottom edges still
        // get a colour: w=100 with block 16 gives 7 columns.
        val block = intArrayOf(6, 8, 10, 12, 16)[rng.nextInt(5)]
        val cols = (w + block - 1) / block
        val rows = (h + block - 1) / block
        // Each block gets one palette colour, indexed row-major as blockCol[row * cols + col].
        val blockCol = IntArray(cols * rows) { palette[rng.nextInt(palette.size)] }
        val noise = ByteArray(w * h).apply { rng.nextBytes(this) }
        val px = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val c = blockCol[(y / block) * cols + x / block]
                // A signed byte shifted right by 4 gives -8..7, which shifts all three channels of
                // the pixel by the same amount.
                val n = (noise[y * w + x].toInt() shr 4)
                px[y * w + x] = Color.rgb(
                    (Color.red(c) + n).coerceIn(0, 255),
                    (Color.green(c) + n).coerceIn(0, 255),
                    (Color.blue(c) + n).coerceIn(0, 255)
                )
            }
        }
        // Creating a bitmap from an int array yields an immutable bitmap, so the copy with
        // isMutable true is what lets callers draw on the result.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }

    /* ── 2. Analog static noise (per-channel, tinted) ──── */
    fun noise(w: Int, h: Int): Bitmap {
        // Each channel gets its own tint from 0 to 79.
        val tint = IntArray(3) { rng.nextInt(80) }
        val buf = ByteArray(w * h * 3).apply { rng.nextBytes(this) }
        val px = IntArray(w * h)
        for (i in 0 until w * h) {
            val r = (buf[i * 3].toInt() and 0xFF)
            val g = (buf[i * 3 + 1].toInt() and 0xFF)
            val b = (buf[i * 3 + 2].toInt() and 0xFF)
            // The result is 0.75 of the random byte plus the tint, since shl 2 multiplies by 4
            // before the divide. For example, r=255 with tint 79 gives (765+316)/4 = 270, which is
            // clamped to 255.
            px[i] = Color.rgb(
                ((r * 3 + (tint[0] shl 2)) / 4).coerceAtMost(255),
                ((g * 3 + (tint[1] shl 2)) / 4).coerceAtMost(255),
                ((b * 3 + (tint[2] shl 2)) / 4).coerceAtMost(255)
            )
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }

    /* ── 3. Glitch art ─────────────────────────────────── */
    val WHISPERS = listOf(
        "SIGNAL LOST", "NO CARRIER", "ERR0R", "NULL", "0xDEAD", "404",
        "ACCESS DENIED", "CORRUPTED", "SEGFAULT", "NaN", "UNDEFINED",
        "/dev/null", "CHECKSUM FAIL", "OVERFLOW", "DATA EXPUNGED",
        "STATIC", "NOTHING TO SEE HERE", "RETRY?"
    )

    // Palette:
    private val BLOOD = intArrayOf(
        Color.rgb(150, 0, 20),   // deep crimson
        Color.rgb(110, 0, 12),   // oxidized red
        Color.rgb(200, 10, 40),  // bright glitch red
        Color.rgb(90, 0, 30),    // wine/black cherry
    )
    /**
     * These colours are used for shapes, code rain, ring strokes and whispers' neighbours in the
     * glitch layers.
     */
    private val SICK = intArrayOf(
        Color.rgb(120, 255, 90), // CRT green
        Color.rgb(180, 255, 60), // lime highlight
        Color.rgb(60, 200, 120), // mint infection
    )
    private val BONE = intArrayOf(
        Color.rgb(220, 210, 190),
        Color.rgb(200, 190, 170),
        Color.rgb(235, 228, 210),
    )
    /**
     * These are the default iris colours that eye picks from when no irisColor is passed.
     */
    private val IRIS = intArrayOf(
        Color.rgb(170, 0, 25),
        Color.rgb(120, 230, 50),
        Color.rgb(230, 190, 0),
        Color.rgb(25, 25, 25),
        Color.rgb(210, 215, 230),
        Color.rgb(90, 0, 140),
    )
    /**
     * glyph takes one UTF-16 char from this string for code rain and scattered text.
     */
    const val GLYPHS =
        "!#$%&*+<=>?@^~|\\/{}[]()" +
        "§¶†‡•◊" +
        "ΑΒΓΔΘΛΞΠΣΦΨΩαβγδεζηθλμξπσφψω" +
        "БГДЖЗИЛПФЦЧШЩЪЫЭЮЯбгджзилфцчшщъыэюя" +
        "∀∂∃∅∇∈∉∋∏∑∓√∞∠∧∨∩∪∫∬∮" +
        "≈≠≡≤≥⊂⊃⊕⊗⊥⋈" +
        "⌘⌬⍟←↑→↓↔↕↯⇄⇌⇒⇔⇝" +
        "⟁⟐⟡■□▲△▶▷▼▽◆◇○◎●◐◑◒◓◢◣◤◥" +
        "★☆♠♣♥♦♮♯⚛⚡" +
        "░▒▓█▀▄▌▐┼╋╬╳" +
        "0123456789ABCDEF" +
        "01010110" +
        "אבגדהוזחטיכלמנסעפצקרשת" +
        "ابتثجحخدذرزسشصضطظعغفقكلمنهوي"

    /**
     * zalgo appends random entries from this table after each character.
     */
    private val ZALGO = intArrayOf(
        0x0300, 0x0301, 0x0302, 0x0303, 0x0304, 0x0306, 0x0307, 0x0308, 0x030A,
        0x030B, 0x030C, 0x0323, 0x0324, 0x0325, 0x0326, 0x0327, 0x0328,
        0x0330, 0x0331, 0x0332, 0x0334, 0x0335, 0x0336, 0x0337, 0x0338
    )

    private fun rgb(r: Int, g: Int, b: Int) = Color.rgb(r, g, b)
    /**
     * Both ends are inclusive. When b <= a it returns a, which keeps nextInt from getting a bound
     * of zero or less; randInt(5, 5) returns 5.
     */
    private fun randInt(a: Int, b: Int) = if (b <= a) a else a + rng.nextInt(b - a + 1)
    /**
     * Returns a value in the half-open range from a to b.
     */
    private fun randFloat(a: Float, b: Float) = a + rng.nextFloat() * (b - a)
    /**
     * The array must not be empty, because nextInt(0) throws.
     */
    private fun pick(arr: IntArray) = arr[rng.nextInt(arr.size)]
    private fun glyph() = GLYPHS[rng.nextInt(GLYPHS.length)].toString()

    /**
     * Each character is followed by 0 to amount extra chars, so with the default of 3, "NULL"
     * grows to between 4 and 16 chars. A negative amount makes nextInt throw.
     */
    fun zalgo(s: String, amount: Int = 3): String {
        val out = StringBuilder()
        for (ch in s) {
            out.append(ch)
            val n = rng.nextInt(amount + 1)
            repeat(n) { out.append(ZALGO[rng.nextInt(ZALGO.size)].toChar()) }
        }
        return out.toString()
    }

    fun glitch(w: Int, h: Int): Bitmap {
        val bruise = listOf(
            intArrayOf(60, 0, 8),    // blood-dark
            intArrayOf(10, 30, 12),  // toxic ink
            intArrayOf(35, 0, 45),   // void purple-black
            intArrayOf(20, 20, 28),  // grave stone
        )[rng.nextInt(4)]
        // The area is a Long so the divisions that set layer counts work on the full product.
        val area = w.toLong() * h.toLong()
        val px = IntArray(w * h)
        val buf = ByteArray(w * h * 3).apply { rng.nextBytes(this) }
        for (i in 0 until w * h) {
            // Noise is scaled to 0..45 and added to the bruise base, so the background stays dark:
            // red tops out at 60 + 45 = 105.
            val r = (buf[i * 3].toInt() and 0xFF) * 45 / 255 + bruise[0]
            val g = (buf[i * 3 + 1].toInt() and 0xFF) * 45 / 255 + bruise[1]
            val b = (buf[i * 3 + 2].toInt() and 0xFF) * 45 / 255 + bruise[2]
            px[i] = Color.rgb(r, g, b)
        }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The array is copied into a fresh mutable bitmap so the Canvas can draw on top of it.
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val minDim = minOf(w, h)

        // Layer 1: bloodshot ocular rings
        repeat(maxOf(2, (area / 400000L).toInt())) {
            val rcx = randInt(0, w).toFloat()
            val rcy = randInt(0, h).toFloat()
            val rr = randInt(minDim / 6, minDim / 2).toFloat()
            rings(cv, rcx, rcy, rr)
        }

        // Layer 2: Gore geometry (triangles + rects)
        p.style = Paint.Style.FILL
        // There is no minimum here, so areas under 9000 pixels get no shapes; 1080x1920 gives 230.
        repeat((area / 9000L).toInt()) {
            val allCol = BLOOD + SICK + intArrayOf(rgb(30, 30, 40))
            p.color = alpha(pick(allCol), randInt(25, 120))
            // Starting at -40 lets shapes begin off the left and top edges.
            val x = randInt(-40, w).toFloat()
            val y = randInt(-40, h).toFloat()
            val s = randInt(8, maxOf(12, minDim / 8))
            // About 60% of shapes are triangles with three vertices jittered within s of (x, y).
            // The rest are thin bars 3s wide and 1 to 5 px tall.
            if (rng.nextFloat() < 0.6f) {
                val path = Path()
                path.moveTo(x + randInt(-s, s), y + randInt(-s, s))
                path.lineTo(x + randInt(-s, s), y + randInt(-s, s))
                path.lineTo(x + randInt(-s, s), y + randInt(-s, s))
                path.close()
                cv.drawPath(path, p)
            } else {
                cv.drawRect(x, y, x + s * 3, y + randInt(1, 5), p)
            }
        }

        // Layer 3: Necro code rain
        p.typeface = Typeface.DEFAULT
        p.textSize = 14f
        // Each column stacks glyphs upward from start, 16 px apart. Alpha falls linearly, so with
        // len 10 glyph 0 is fully opaque and glyph 5 has alpha 127.
        repeat(maxOf(6, w / 30)) {
            val cx = randInt(0, w).toFloat()
            val start = randInt(-h / 2, h).toFloat()
            val col = pick(SICK + BLOOD)
            val len = randInt(5, 40)
            for (i in 0 until len) {
                val decay = 1f - i.toFloat() / len
                p.color = alpha(col, (255 * decay).toInt())
                cv.drawText(glyph(), cx, start - i * 16, p)
            }
        }

        // Layer 4: dense scattered glitch text
        val sizes = floatArrayOf(10f, 12f, 14f, 18f, 24f, 32f, 48f, 64f)
        // With 1080x1920 this gives 1152 glyph clusters. The list [1, 1, 2, 3] makes single glyphs
        // twice as likely as the other lengths.
        repeat((area / 1800L).toInt()) {
            p.textSize = sizes[rng.nextInt(sizes.size)]
            p.color = alpha(pick(BLOOD + SICK + BONE), randInt(70, 230))
            val s = StringBuilder()
            val n = listOf(1, 1, 2, 3)[rng.nextInt(4)]
            for (i in 0 until n) s.append(glyph())
            cv.drawText(s.toString(), randInt(-10, w).toFloat(), randInt(-10, h).toFloat(), p)
        }

        // Layer 5: spider cracks
        repeat(maxOf(1, (area / 350000L).toInt())) {
            val crx = randInt(0, w).toFloat()
            val cry = randInt(0, h).toFloat()
            val crlen = randInt(30, 120).toFloat()
            val cra = randFloat(0f, 2f * PI.toFloat())
            val crw = randFloat(2f, 5f)
            crack(cv, crx, cry, crlen, cra, crw, 0)
        }

        // Layer 6: watching eyes
        repeat(maxOf(2, (area / 120000L).toInt())) {
            val eex = randInt(0, w).toFloat()
            val eey = randInt(0, h).toFloat()
            val eer = randInt(maxOf(14, minDim / 30), maxOf(20, minDim / 7)).toFloat()
            eye(cv, eex, eey, eer)
        }

        // Layer 7: murmurs — whispered death chants (zalgo)
        p.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        repeat(maxOf(2, (area / 200000L).toInt())) {
            p.textSize = randInt(maxOf(14, minDim / 40), maxOf(20, minDim / 12)).toFloat()
            var s = WHISPERS[rng.nextInt(WHISPERS.size)]
            // About 60% of whispers get zalgo marks at the default amount.
            if (rng.nextFloat() < 0.6f) s = zalgo(s)
            p.color = alpha(pick(BLOOD + BONE), randInt(60, 200))
            cv.drawText(s,
                randInt(0, maxOf(1, w - p.textSize.toInt() * 5)).toFloat(),
                randInt(0, h).toFloat(), p)
        }

        // Final pass: chromatic bleed + scanlines + vignette
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        postFx(px, w, h)
        bmp.setPixels(px, 0, w, 0, 0, w, h)
        return bmp
    }

    /**
     * Each ring has three concentric circles and 72 ticks at 5-degree steps, where every sixth
     * tick (every 30 degrees) reaches further inward. It also has a crosshair, a thick random arc
     * at 0.66 of the radius and a filled centre dot.
     */
    private fun rings(cv: Canvas, cx: Float, cy: Float, radius: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        // Stroke width scales with radius, for example 2 px at radius 90, and never drops below 1.
        p.strokeWidth = maxOf(1f, radius / 45f)
        p.color = alpha(pick(BLOOD + intArrayOf(SICK[0])), randInt(90, 180))
        listOf(1f, 0.82f, 0.5f).forEach { f -> cv.drawCircle(cx, cy, radius * f, p) }
        for (i in 0 until 72) {
            val a = 2.0 * PI * i / 72.0
            val inner = radius * (if (i % 6 == 0) 0.84f else 0.9f)
            cv.drawLine(cx + cos(a).toFloat() * inner, cy + sin(a).toFloat() * inner,
                cx + cos(a).toFloat() * radius, cy + sin(a).toFloat() * radius, p)
        }
        cv.drawLine(cx - radius, cy, cx + radius, cy, p)
        cv.drawLine(cx, cy - radius, cx, cy + radius, p)
        val sw = p.strokeWidth
        // The arc is drawn at triple width, and the width is restored afterwards for the centre
        // dot.
        p.strokeWidth = sw * 3f
        val d = radius * 0.66f
        val oval = RectF(cx - d, cy - d, cx + d, cy + d)
        cv.drawArc(oval, randFloat(0f, 360f), randFloat(40f, 160f), false, p)
        p.strokeWidth = sw
        p.style = Paint.Style.FILL
        cv.drawCircle(cx, cy, radius * 0.05f, p)
    }

    /**
     * This walks len segments of 6 px each, so len 120 traces about 720 px. The heading drifts by
     * up to 0.5 rad per step and the width shrinks 1.5% per step.
     */
    private fun crack(cv: Canvas, x0: Float, y0: Float, len: Float, ang: Float, width: Float, depth: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        var x = x0; var y = y0; var a = ang; var w = width
        val segs = len.toInt()
        for (i in 0 until segs) {
            val nx = x + cos(a).toFloat() * 6f
            val ny = y + sin(a).toFloat() * 6f
            p.color = Color.argb(230, randInt(0, 25), 0, 0)
            p.strokeWidth = maxOf(1f, w)
            cv.drawLine(x, y, nx, ny, p)
            a += randFloat(-0.5f, 0.5f)
            w *= 0.985f
            // Each segment has a 6% chance to branch at half length and 0.7 width. The depth is
            // capped at 3, so a branch chain runs at most 120, 60, 30, 15.
            if (depth < 3 && rng.nextFloat() < 0.06f)
                crack(cv, nx, ny, len * 0.5f, a + randFloat(-1.2f, 1.2f), w * 0.7f, depth + 1)
            x = nx; y = ny
        }
    }

    /** Draws a single procedural eye. */
    fun eye(cv: Canvas, cx: Float, cy: Float, rad: Float,
            irisColor: Int = pick(IRIS),
            slit: Boolean = rng.nextBoolean(),
            rotate: Boolean = true) {
        // The eye is 2.2 rad wide and 1.0 to 1.5 rad tall, so rad 20 gives 44 wide by 20 to 30
        // tall.
        val w = rad * 2.2f
        val h = rad * randFloat(1.0f, 1.5f)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The outer save holds the translate and rotate. The inner save holds the clip, and its
        // restore before the eyelid outline lets the outline draw unclipped but still rotated.
        cv.save()
        // After this translate, all coordinates are relative to the eye's centre.
        cv.translate(cx, cy)

        if (rotate) {
            // Sometimes rotate: either vertical or a random tilt.
                if (rng.nextFloat() < 0.35f) {
                    val ang = if (rng.nextBoolean()) 90f else randFloat(-40f, 40f)
                    cv.rotate(ang)
                }
            }

        val bounds = RectF(-w / 2f, -h / 2f, w / 2f, h / 2f)
        val shape = Path().apply { addOval(bounds, Path.Direction.CW) }

        cv.save()
        cv.clipPath(shape)

        // Putrid Whites
        p.style = Paint.Style.FILL
        p.color = pick(BONE + intArrayOf(rgb(190, 170, 140)))
        cv.drawOval(bounds, p)

        // Veins
        p.style = Paint.Style.STROKE
        val veins = randInt(4, 12)
        for (v in 0 until veins) {
            val ang = randFloat(0f, 2f * PI.toFloat())
            // Veins start on the oval's edge, and each step moves them 25% toward the centre plus
            // up to 6 px of jitter.
            var vx = cos(ang).toFloat() * (w / 2f)
            var vy = sin(ang).toFloat() * (h / 2f)
            val path = Path().apply { moveTo(vx, vy) }
            val segs = randInt(3, 7)
            for (s in 0 until segs) {
                vx += -vx * 0.25f + randFloat(-6f, 6f)
                vy += -vy * 0.25f + randFloat(-6f, 6f)
                path.lineTo(vx, vy)
            }
            p.color = alpha(pick(BLOOD), 200)
            p.strokeWidth = randInt(1, 2).toFloat()
            cv.drawPath(path, p)
        }

        // Iris radius and offset
        val ir = h * randFloat(0.32f, 0.45f)
        // The iris can sit up to 18% of the width off centre horizontally and up to 8% of the
        // height vertically. The clip trims any overhang.
        val ix = randFloat(-w * 0.18f, w * 0.18f)
        val iy = randFloat(-h * 0.08f, h * 0.08f)

        // Iris fill
        p.style = Paint.Style.FILL
        p.color = irisColor
        cv.drawCircle(ix, iy, ir, p)

        // Iris rings
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        // The ring colour is the iris colour darkened by 60 per channel and floored at 0, so the
        // grey (25,25,25) becomes black.
        p.color = Color.argb(180, max(0, Color.red(irisColor) - 60),
            max(0, Color.green(irisColor) - 60), max(0, Color.blue(irisColor) - 60))
        // This draws 14 spokes at random angles, running from 30% to 95% of the iris radius.
        repeat(14) {
            val a = randFloat(0f, 2f * PI.toFloat())
            cv.drawLine(ix + cos(a).toFloat() * ir * 0.30f, iy + sin(a).toFloat() * ir * 0.30f,
                        ix + cos(a).toFloat() * ir * 0.95f, iy + sin(a).toFloat() * ir * 0.95f, p)
        }
        p.color = Color.rgb(20, 0, 0)
        p.strokeWidth = maxOf(1f, ir / 6f)
        cv.drawCircle(ix, iy, ir, p)

        // Pupil
        p.style = Paint.Style.FILL
        p.color = Color.BLACK
        if (slit) {
            val sw = ir * 0.15f
            // The slit is an oval 0.3 ir wide and 1.7 ir tall. The round pupil instead takes 30%
            // to 60% of the iris radius.
            cv.drawOval(RectF(ix - sw, iy - ir * 0.85f, ix + sw, iy + ir * 0.85f), p)
        } else {
            cv.drawCircle(ix, iy, ir * randFloat(0.30f, 0.60f), p)
        }

        // Soul Sparkle
        p.color = Color.argb(220, 255, 255, 255)
        // The highlight sits up and to the left of the iris centre.
        cv.drawOval(RectF(ix - ir * 0.55f, iy - ir * 0.60f, ix - ir * 0.25f, iy - ir * 0.30f), p)

        cv.restore()

        // Eyelid outline
        p.style = Paint.Style.STROKE
        p.color = Color.rgb(10, 0, 0)
        p.strokeWidth = maxOf(2f, rad / 10f)
        cv.drawOval(bounds, p)

        // This restore must pair with the first save. Otherwise the translate and rotate would
        // carry over into every later layer drawn on this canvas.
        cv.restore()
    }

    private fun postFx(px: IntArray, w: Int, h: Int) {
        // One row buffer is reused for every row of both passes.
        val row = IntArray(w)

        // Tears: horizontal chromatic shifted smear bands
        val bands = randInt(6, h / 40 + 6)
        repeat(bands) {
            val y0 = randInt(0, h - 1)
            val bh = randInt(1, maxOf(2, h / 25))
            val sh = randInt(-w / 6, w / 6)
            val bitpunch = rng.nextFloat() < 0.3f
            val chan = randInt(0, 2); val boost = randInt(40, 120)
            for (y in y0 until min(h, y0 + bh)) {
                val off = y * w
                // The row is copied first because the shifted read may reach pixels already
                // overwritten earlier in the same row.
                System.arraycopy(px, off, row, 0, w)
                for (x in 0 until w) {
                    // The double modulo wraps negative indexes: w=100, sh=30, x=10 reads index 80.
                    var c = row[((x - sh) % w + w) % w]
                    if (bitpunch) {
                        // The shift is 16, 8 or 0 for red, green or blue. The expression clears
                        // that byte and writes back the byte plus boost capped at 255, so red 200
                        // with boost 80 becomes 255, and alpha is untouched.
                        val shift = 16 - chan * 8
                        c = (c and (0xFF shl shift).inv()) or (minOf(255, ((c ushr shift) and 0xFF) + boost) shl shift)
                    }
                    px[off + x] = c
                }
            }
        }

        // Static noise + vignette
        val shift = max(1, w / 300)
        val nb = ByteArray(px.size).apply { rng.nextBytes(this) }
        for (y in 0 until h) {
            val off = y * w
            System.arraycopy(px, off, row, 0, w)
            // Every third row is dimmed to 60% as a scanline.
            val scan = if (y % 3 == 0) 0.6f else 1f
            val cyy = (y - h / 2f) / (h / 2f)
            for (x in 0 until w) {
                val cxx = (x - w / 2f) / (w / 2f)
                // The centre gives 1.15, clamped to 1. An edge midpoint gives 0.6, and a corner
                // gives 0.05, clamped to 0.25.
                var vig = 1.15f - 0.55f * (cxx * cxx + cyy * cyy)
                vig = vig.coerceIn(0.25f, 1f) * scan
                // This adds a per-pixel offset from -16 to 15, the same on all three channels.
                val n = (nb[off + x].toInt() and 0xFF) / 8 - 16
                val r = Color.red(row[((x - shift) % w + w) % w]) * vig
                val g = Color.green(row[x]) * vig
                val b = Color.blue(row[(x + shift) % w]) * vig
                px[off + x] = Color.rgb(
                    (r.toInt() + n).coerceIn(0, 255),
                    (g.toInt() + n).coerceIn(0, 255),
                    (b.toInt() + n).coerceIn(0, 255)
                )
            }
        }
    }

    /**
     * This replaces the top byte of c with a. Every caller here passes a value from 1 to 255.
     */
    private fun alpha(c: Int, a: Int) = (c and 0x00FFFFFF) or (a shl 24)
}
