/*
 * Tests Coded7Core without any UI. It checks that sealing round trips, that sealed lengths are
 * padded, and that embedding stays in the low bits of pixels. It also checks size limits, and
 * password scoring and generation. Failures are expected as Coded7Exception with exact messages.
 */
package com.ixsanex.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class Coded7CoreTest {
    /**
     * unseal gives this one message for a wrong password, a wrong or missing keyfile and altered
     * bytes alike.
     */
    private val wrong = "Wrong password or keyfile, or the image was changed (resized or recompressed)."

    /**
     * Passes only if block throws Coded7Exception carrying exactly that message.
     */
    private fun refused(block: () -> Unit) =
        assertEquals(wrong, assertThrows(Coded7Exception::class.java) { block() }.message)

    @Test
    fun unsealNeedsTheSamePasswordKeyfileAndBytes() {
        val data = Random.nextBytes(5000)
        val kf = byteArrayOf(9, 9, 9)
        val blob = Coded7Core.seal(Coded7Core.KIND_FILE, "a/b.bin", data, "pässword", kf)
        val p = Coded7Core.unseal(blob, "pässword", kf)
        assertEquals(Coded7Core.KIND_FILE, p.kind); assertEquals("a/b.bin", p.name)
        assertArrayEquals(data, p.data)
        refused { Coded7Core.unseal(blob, "password", kf) }
        refused { Coded7Core.unseal(blob, "pässword", null) }
        refused { Coded7Core.unseal(blob, "pässword", byteArrayOf(9, 9, 8)) }
        // Changes just the last byte by one.
        val changed = blob.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        refused { Coded7Core.unseal(changed, "pässword", kf) }
    }

    @Test
    fun sealedLengthHidesTheExactSize() {
        val a = Coded7Core.seal(Coded7Core.KIND_TEXT, "", Random.nextBytes(10), "", null)
        val b = Coded7Core.seal(Coded7Core.KIND_TEXT, "", Random.nextBytes(3000), "", null)
        // 10 bytes and 3000 bytes seal to the same length.
        assertEquals(a.size, b.size)
    }

    @Test
    fun embedAndExtractAcrossTheLowBits() {
        val blob = Coded7Core.seal(Coded7Core.KIND_TEXT, "", "hi".toByteArray(), "", null)
        // Width is 7 more than height, to cover a non-square image.
        val h = Coded7Core.sideFor(blob.size); val w = h + 7
        val px = IntArray(w * h) { Random.nextInt() or (0xff shl 24) }
        val before = px.copyOf()
        Coded7Core.embed(px, w, h, blob)
        // 0x30303 masks the two low bits of red, green and blue; every other bit must be
        // unchanged.
        for (i in px.indices) assertEquals(before[i] and 0x30303.inv(), px[i] and 0x30303.inv())
        val back = Coded7Core.extract(px, w, h)
        assertArrayEquals(blob, back)
        assertEquals("hi", String(Coded7Core.unseal(back, "", null).data))
    }

    @Test
    fun extractAndEmbedRefuseWhatDoesNotFit() {
        val px = IntArray(100 * 100)
        val e = assertThrows(Coded7Exception::class.java) { Coded7Core.extract(px, 100, 100) }
        assertTrue(e.message!!.startsWith("This is not a "))
        val big = assertThrows(Coded7Exception::class.java) {
            // 100 pixels × 3 channels × 2 bits is 600 bits, or 75 bytes, so 76 bytes don't fit.
            Coded7Core.embed(IntArray(100), 10, 10, ByteArray(76))
        }
        assertEquals("Image too small.", big.message)
        Coded7Core.embed(IntArray(100), 10, 10, ByteArray(75))
    }

    @Test
    fun sideForHoldsTheBlob() {
        assertEquals(512, Coded7Core.sideFor(1000))
        for (n in intArrayOf(300_000, 1_000_003)) {
            val s = Coded7Core.sideFor(n)
            // s² pixels hold 3·s²·2 bits, which must cover 8n; 300,000 gives 640, since 3·640² =
            // 1,228,800 ≥ 1,200,000.
            assertTrue(3L * s * s >= 4L * n)
        }
        assertEquals(640, Coded7Core.sideFor(300_000))
    }

    @Test
    fun passwordRules() {
        assertEquals(0.0, Coded7Core.passwordBits(""), 0.0)
        assertTrue(Coded7Core.passwordBits("aaaa") < Coded7Core.passwordBits("abcd"))
        assertTrue(Coded7Core.passwordBits("abcd") < Coded7Core.passwordBits("abcé"))
        val pw = Coded7Core.generatePassword()
        assertTrue(pw, pw.matches(Regex("[a-zA-Z2-9#%&*+=?@]{6}(-[a-zA-Z2-9#%&*+=?@]{6}){3}")))
        // The generated password, hyphens removed, must score above 110 bits.
        assertTrue(Coded7Core.passwordBits(pw.replace("-", "")) > 110)
    }
}
