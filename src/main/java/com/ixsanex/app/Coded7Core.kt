/*
 * Seals a payload into an authenticated, padded blob and hides that blob in the two low bits of
 * each RGB channel of a pixel array. seal compresses and pads the payload through packInner, then
 * encrypts it with ChaCha20-Poly1305 and AES-GCM under two keys from one Argon2id run, and unseal
 * undoes those layers in reverse. embed first fills every low-bit pair with noise and then writes
 * blob bits at slots chosen by Perm. extract reads the header through the same Perm to learn the
 * length before reading the whole blob. Perm is keyed only by width, height and MASTER, so
 * extraction needs the same image dimensions.
 */
package com.ixsanex.app

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.modes.AEADCipher
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter

/**
 * CODED7 algorithms.
 *   Seal: [salt 32][mask 4][body = nonce1(12) nonce2(12) cipher]
 *   Embedding across RGB low bits with a random XOR-free scramble of [0x30303]
 *   plus a stego permutation (keyed Feistel cycle-walk).
 */
object Coded7Core {

    // ---- constants ----
    private val MASTER = hex("4cf458c3b4b8cbb2b75bce84a86befa213f53fd60f09f17ab2df2dcd57fcf8ad")
    private val PW_ALPHABET = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789#%&*+=?@"
    /**
     * unpackInner compares the first four inner bytes with this marker and rejects any other data.
     */
    private val MAGIC2 = byteArrayOf('C'.code.toByte(), 'D'.code.toByte(), '7'.code.toByte(), 2)
    private const val SALT_LEN = 32
    private const val NONCE_LEN = 12
    private const val TAG_LEN = 16
    /**
     * This gives 36 bytes, and extract reads exactly these bytes before it knows the blob length.
     */
    private const val HEADER_LEN = SALT_LEN + 4 // salt + masked len
    /**
     * The value is in KiB, so each key derivation, in both seal and unseal, uses 128 MiB of
     * memory.
     */
    private const val ARGON_M_KIB = 128 * 1024
    private const val ARGON_T = 4
    private const val ARGON_P = 4
    /**
     * The kind is stored as one byte in the inner header, and unpackInner returns it without
     * checking it.
     */
    const val KIND_TEXT = 0
    const val KIND_FILE = 1

    private fun hex(s: String): ByteArray {
        val out = ByteArray(s.length / 2)
        // Each output byte comes from two hex characters, and a trailing odd character is ignored.
        for (i in out.indices) out[i] = s.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        return out
    }

    /**
     * The parts are hashed in order as one concatenated stream, with no separators between them.
     */
    private fun sha(alg: String, vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance(alg)
        for (p in parts) md.update(p)
        return md.digest()
    }

    /**
     * One generator supplies the salts, nonces, padding, low-bit noise and generated passwords.
     */
    val rng = SecureRandom()
    private fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }
    private fun be32(v: Int): ByteArray =
        byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    /**
     * This reads the big-endian layout that be32 writes, masking each byte so sign extension
     * cannot leak into higher bits.
     */
    private fun readBe32(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xff) shl 24) or ((b[off + 1].toInt() and 0xff) shl 16) or
            ((b[off + 2].toInt() and 0xff) shl 8) or (b[off + 3].toInt() and 0xff)
    /**
     * Only the low 16 bits survive, which is why packInner caps the name length at 0xffff first.
     */
    private fun be16(v: Int): ByteArray =
        byteArrayOf((v ushr 8).toByte(), v.toByte())

    // 24 characters drawn uniformly from PW_ALPHABET
    fun generatePassword(): String {
        // chunked(6) splits the 24 characters into four groups, so the result has the form
        // xxxxxx-xxxxxx-xxxxxx-xxxxxx, 29 characters in all.
        val chars = CharArray(24) { PW_ALPHABET[rng.nextInt(PW_ALPHABET.length)] }
        // group into 4×6
        return chars.concatToString().chunked(6).joinToString("-")
    }

    // ---- Entropy meter ----
    // Character pool = sum of classes PRESENT in the password.
    // The result is scaled down by up to 0.5 when characters repeat.
    fun passwordBits(pw: String): Double {
        if (pw.isEmpty()) return 0.0
        var pool = 0
        if (pw.any { it.isLowerCase() }) pool += 26
        if (pw.any { it.isUpperCase() }) pool += 26
        if (pw.any { it.isDigit() }) pool += 10
        // Any ASCII character that is not a letter or digit, including space, counts toward the
        // 33-symbol pool.
        if (pw.any { !it.isLetterOrDigit() && it.code < 128 }) pool += 33
        // Characters above ASCII (accents, ñ, …): generic pool, not no-pool.
        if (pw.any { it.code >= 128 }) pool += 100
        val eff = max(pool, 2).toDouble() // pool<2 would make log2 zero or negative
        val diversity = pw.toSet().size.toDouble() / pw.length
        // For example, "aaaa" has pool 26 and diversity 1/4, so the result is 4 × log2(26) × 0.625
        // ≈ 4 × 4.70 × 0.625 ≈ 11.75 bits.
        return pw.length * (ln(eff) / ln(2.0)) * (0.5 + 0.5 * diversity)
    }

    // ---- crypto core ----
    // deriveKeys: Argon2id(MASTER || SHA-512(password UTF-8) || keyfileHash, salt), 64 bytes
    // split into two 32-byte keys. Hashing the password first gives a fixed 64-byte input
    // for any text.
    private fun deriveKeys(pw: String, keyfile: ByteArray?, salt: ByteArray): Pair<ByteArray, ByteArray> {
        // Without a keyfile, 64 zero bytes take the place of its hash, so the Argon2 input is
        // always 32 + 64 + 64 = 160 bytes.
        val kfHash = if (keyfile != null) sha("SHA-512", keyfile) else ByteArray(64)
        val pwHash = sha("SHA-512", pw.toByteArray(Charsets.UTF_8))
        val input = MASTER + pwHash + kfHash
        val p = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(ARGON_T)
            .withMemoryAsKB(ARGON_M_KIB)
            .withParallelism(ARGON_P)
            .withSalt(salt)
            .build()
        val out = ByteArray(64)
        Argon2BytesGenerator().apply { init(p) }.generateBytes(input, out)
        // The first 32 bytes become the AES-GCM key and the last 32 bytes the ChaCha20-Poly1305
        // key.
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    private fun aead(c: AEADCipher, enc: Boolean, key: ByteArray, nonce: ByteArray,
                     aad: ByteArray, data: ByteArray): ByteArray {
        c.init(enc, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // On encryption this size includes the 16-byte tag, and on decryption it excludes it. On
        // decryption doFinal checks the tag and throws InvalidCipherTextException on a mismatch.
        val out = ByteArray(c.getOutputSize(data.size))
        val n = c.processBytes(data, 0, data.size, out, 0)
        val m = c.doFinal(out, n)
        return out.copyOf(n + m)
    }

    /**
     * The mask depends only on the salt, so extract can unmask the length field without the
     * password.
     */
    private fun lengthMask(salt: ByteArray): ByteArray =
        sha("SHA-256", "len".toByteArray(Charsets.UTF_8), MASTER, salt).copyOf(4)

    // Rounds the inner length up to a multiple of a step (at least 4096, or 1/8 of the
    // next power of two), so the blob size does not reveal the exact size of the secret.
    private fun paddedLen(n: Int): Int {
        // For n = 100000, highestOneBit(99999) = 65536, so pow2 = 131072 and step = 16384, giving
        // 7 × 16384 = 114688. For n = 5000 the step stays at 4096, giving 8192.
        val pow2 = if (n <= 1) 1 else Integer.highestOneBit(n - 1) shl 1
        val step = max(4096, pow2 / 8)
        return ((n + step - 1) / step) * step
    }

    private fun deflate(data: ByteArray): ByteArray {
        val d = Deflater(Deflater.BEST_COMPRESSION)
        d.setInput(data); d.finish()
        val bos = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!d.finished()) bos.write(buf, 0, d.deflate(buf))
        d.end()
        return bos.toByteArray()
    }

    private fun inflate(data: ByteArray): ByteArray {
        val inf = Inflater()
        inf.setInput(data)
        val bos = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        while (!inf.finished()) {
            val n = inf.inflate(buf)
            // A truncated stream yields no output while asking for more input, and this check
            // stops the loop from spinning forever in that case.
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                throw Coded7Exception("Corrupted data.")
            }
            bos.write(buf, 0, n)
        }
        // end releases the native zlib state, which is not tied to garbage collection.
        inf.end()
        return bos.toByteArray()
    }

    // inner: MAGIC2 [1B type][2B nameLen][name][4B compLen][deflateblob][random padding]
    private fun packInner(kind: Int, name: String, data: ByteArray): ByteArray {
        var nb = name.toByteArray(Charsets.UTF_8)
        // Longer names are cut to 65535 bytes, counted in bytes rather than characters, so the
        // length fits in be16.
        if (nb.size > 0xffff) nb = nb.copyOf(0xffff)
        val comp = deflate(data)
        // The layout has the magic at bytes 0–3, the kind at byte 4, nameLen at bytes 5–6, the
        // name from byte 7, compLen at 7+nameLen and the compressed data at 11+nameLen.
        val inner = MAGIC2 + byteArrayOf(kind.toByte()) + be16(nb.size) + nb + be32(comp.size) + comp
        return inner + randomBytes(paddedLen(inner.size) - inner.size)
    }

    class Payload(val kind: Int, val name: String, val data: ByteArray)

    private fun unpackInner(inner: ByteArray): Payload {
        if (!inner.copyOf(4).contentEquals(MAGIC2))
            throw Coded7Exception("Unknown data format.")
        val kind = inner[4].toInt() and 0xff
        val nlen = ((inner[5].toInt() and 0xff) shl 8) or (inner[6].toInt() and 0xff)
        val name = String(inner, 7, nlen, Charsets.UTF_8)
        val clen = readBe32(inner, 7 + nlen)
        /**
         * Only clen bytes are taken, so the random padding after the compressed data is ignored.
         */
        val comp = inner.copyOfRange(11 + nlen, 11 + nlen + clen)
        return Payload(kind, name, inflate(comp))
    }

    fun seal(kind: Int, name: String, data: ByteArray, pw: String, keyfile: ByteArray?): ByteArray {
        // A fresh salt on every call gives new keys and a new length mask, even for the same
        // password and data.
        val salt = randomBytes(SALT_LEN)
        val (kGcm, kChaCha) = deriveKeys(pw, keyfile, salt)
        val aad = "CD7v2".toByteArray(Charsets.UTF_8) + salt
        val n1 = randomBytes(NONCE_LEN)
        val n2 = randomBytes(NONCE_LEN)
        // ChaCha20-Poly1305 with kChaCha is the inner layer and AES-GCM with kGcm the outer one, so
        // unseal must undo GCM first. Both layers bind the salt through the aad.
        val inner = aead(ChaCha20Poly1305(), true, kChaCha, n2, aad, packInner(kind, name, data))
        val ct = aead(GCMBlockCipher.newInstance(AESEngine.newInstance()),
            true, kGcm, n1, aad, inner)
        // The body size is 24 bytes of nonces, plus the padded inner data, plus two 16-byte tags.
        val body = n1 + n2 + ct
        val mask = lengthMask(salt)
        val plen = be32(body.size)
        // The four length bytes are XORed with the mask one by one, and extract reverses this with
        // the same mask.
        val maskedPlen = ByteArray(4) { i -> (plen[i].toInt() xor mask[i].toInt()).toByte() }
        return salt + maskedPlen + body
    }

    fun unseal(blob: ByteArray, pw: String, keyfile: ByteArray?): Payload {
        // The first 32 bytes are the salt, and the next 4 bytes hold the masked length, which
        // unseal skips because it uses the rest of the blob as the ciphertext.
        val salt = blob.copyOf(SALT_LEN)
        val (kGcm, kChaCha) = deriveKeys(pw, keyfile, salt)
        val aad = "CD7v2".toByteArray(Charsets.UTF_8) + salt
        val n1 = blob.copyOfRange(HEADER_LEN, HEADER_LEN + NONCE_LEN)
        val n2 = blob.copyOfRange(HEADER_LEN + NONCE_LEN, HEADER_LEN + 2 * NONCE_LEN)
        val ct = blob.copyOfRange(HEADER_LEN + 2 * NONCE_LEN, blob.size)
        return try {
            // The inner call removes the outer AES-GCM layer first, and its output is then
            // decrypted with ChaCha20-Poly1305.
            val inner = aead(ChaCha20Poly1305(), false, kChaCha, n2, aad, aead(
                GCMBlockCipher.newInstance(AESEngine.newInstance()),
                false, kGcm, n1, aad, ct))
            unpackInner(inner)
        } catch (e: InvalidCipherTextException) {
            // A tag failure in either layer produces this same message.
            throw Coded7Exception(
                "Wrong password or keyfile, or the image was changed (resized or recompressed).")
        }
    }

    // ---- stego ----
    // First the two low bits of every RGB channel are randomized, then the blob is written
    // two bits per slot at the slots chosen by the keyed permutation.
    fun embed(pixels: IntArray, w: Int, h: Int, blob: ByteArray) {
        // N counts RGB channels as a Long, so the product cannot overflow Int. Each blob byte
        // needs four 2-bit slots.
        val N = w.toLong() * h * 3L
        val need = blob.size.toLong() shl 2
        if (need > N) throw Coded7Exception("Image too small.")
        // Each pixel gets one random byte, whose low six bits give two bits each to R, G and B, so
        // slots that hold no blob data look like the written ones.
        val randLow = ByteArray(pixels.size).also { rng.nextBytes(it) }
        for (i in pixels.indices) {
            val r = randLow[i].toInt()
            // The mask 0x30303 covers bits 0–1 of blue, 8–9 of green and 16–17 of red, and alpha
            // is left unchanged.
            pixels[i] = (pixels[i] and 0x30303.inv()) or
                ((r and 3) shl 16) or (((r ushr 2) and 3) shl 8) or ((r ushr 4) and 3)
        }
        val perm = Perm(w, h, N)
        for (j in 0 until need) {
            val s = perm.slot(j)
            // Pairs are taken from the most significant end, so byte 0xB4 (10 11 01 00) writes 2,
            // 3, 1 and 0 for j%4 = 0, 1, 2 and 3.
            val bit = (blob[(j / 4).toInt()].toInt() ushr (6 - ((j % 4).toInt() shl 1))) and 3
            val i = (s / 3).toInt()
            // Channel 0 maps to shift 16 (red), 1 to shift 8 (green) and 2 to shift 0 (blue), as
            // in the noise step.
            val shift = 16 - (((s % 3).toInt()) shl 3)
            pixels[i] = (pixels[i] and (3 shl shift).inv()) or (bit shl shift)
        }
    }

    /**
     * This mirrors embed, starting from zeroed bytes and ORing each pair into its position.
     */
    private fun read(pixels: IntArray, perm: Perm, nbytes: Int): ByteArray {
        val out = ByteArray(nbytes)
        val need = nbytes.toLong() shl 2
        for (j in 0 until need) {
            val s = perm.slot(j)
            val shift = 16 - (((s % 3).toInt()) shl 3)
            val bit = (pixels[(s / 3).toInt()] ushr shift) and 3
            out[(j / 4).toInt()] = (out[(j / 4).toInt()].toInt() or
                (bit shl (6 - ((j % 4).toInt() shl 1)))).toByte()
        }
        return out
    }

    fun extract(pixels: IntArray, w: Int, h: Int): ByteArray {
        val N = w.toLong() * h * 3L
        val perm = Perm(w, h, N)
        // slot(j) depends only on j, so the first 144 slots give the header without knowing the
        // total length.
        val hdr = read(pixels, perm, HEADER_LEN)
        val mask = lengthMask(hdr.copyOf(SALT_LEN))
        var plen = 0
        for (i in 0 until 4)
            plen = (plen shl 8) or ((hdr[SALT_LEN + i].toInt() xor mask[i].toInt()) and 0xff)
        val plenL = plen.toLong() and 0xffffffffL
        if (plenL < 67 || (HEADER_LEN + plenL) shl 2 > N)
            throw Coded7Exception("This is not a CODED7 image (or it was resized/compressed by an app).")
        // The returned bytes include the header again, because unseal parses salt and offsets from
        // the start of the blob.
        return read(pixels, perm, (HEADER_LEN + plenL).toInt())
    }

    // ---- pseudorandom permutation without repetition of the slots 0..N-1 (keyed Feistel) ----
    private class Perm(w: Int, h: Int, val n: Long) {
        private val keys: IntArray
        private val highBit: Int
        init {
            val buf = ByteBuffer.wrap(sha("SHA-256", "perm2".toByteArray(Charsets.UTF_8),
                MASTER, be32(w), be32(h)))
            // Eight big-endian ints are read from the 32-byte digest.
            keys = IntArray(8) { buf.int }
            var hb = 1
            // highBit is the smallest hb with 4^hb ≥ n. For a 512×512 image, n = 786432 gives hb =
            // 10, so the domain is 2^20.
            while ((1L shl (hb shl 1)) < n) hb++
            highBit = hb
        }
        private fun mix(r: Int, k: Int): Int {
            var x = r xor k
            x *= -0x61c8864f // 0x9e3779b1
            x = x xor (x ushr 15)
            x *= -0x7a143589 // 0x85ebca77
            return x xor (x ushr 13)
        }
        private fun feistel(x: Long): Long {
            val hb = highBit
            val mask = (1L shl hb) - 1
            var l = x ushr hb
            var r = x and mask
            for (i in 0..5) {
                val nl = r
                // A Feistel round is invertible whatever mix returns, so the six rounds form a
                // bijection on 2·highBit-bit values. The mask keeps each half within highBit bits.
                val nr = l xor (mix(r.toInt(), keys[i]).toLong() and 0xffffffffL and mask)
                l = nl; r = nr
            }
            return (l shl hb) or r
        }
        fun slot(j: Long): Int {
            // Because feistel permutes a domain that contains 0..n-1, walking from any value
            // reaches that range, and distinct j map to distinct slots.
            var x = feistel(j)
            while (x >= n) x = feistel(x) // cycle-walk until the value falls inside 0..n-1
            return x.toInt()
        }
    }

    // ---- size calculator: smallest square side (at least 512) holding the blob at
    //      2 bits per channel, with a 2% margin and one extra pixel ----
    fun sideFor(blobSize: Int): Int {
        // For blobSize = 1000000 the value is sqrt(1360000) ≈ 1166.2, which rounds up to 1167 and
        // plus one gives 1168. Small blobs fall back to 512.
        val side = kotlin.math.ceil(sqrt(blobSize * 4.0 / 3.0 * 1.02)).toInt() + 1
        return max(512, side)
    }
}
