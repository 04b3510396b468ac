/*
 * Drives MainActivity end to end under Robolectric, answering its pickers with Docs content Uris
 * and checking texts, visibility, the clipboard and written files. Every helper reads ctl and a,
 * so launch must run first in each test. Sealing and decrypting finish on other threads, so
 * waitFor polls a condition while it advances the paused main looper, and fails after 30 seconds
 * with every text on screen. Encryption goes through sealText or sealFile, both of which end in
 * sealed. Decryption goes through open, which returns every console line it saw.
 */
package com.ixsanex.app

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Controller from the last launch; incomingSharesOpenTheRightPage uses it to deliver new
     * intents to the same running instance.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * The activity under test; v, text, shown and click all look their ids up in it.
     */
    private lateinit var a: MainActivity
    /**
     * A getter, so each use fetches the main looper's shadow afresh; idle runs whatever is posted
     * and due now.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun provider() {
        Robolectric.setupContentProvider(Docs::class.java, "docs")
    }

    /**
     * Defaults to the launcher intent, as a tap on the app icon would give; the !! fails if the
     * package name differs from the manifest's.
     */
    private fun launch(i: Intent = RuntimeEnvironment.getApplication().packageManager
        .getLaunchIntentForPackage("com.ixsanex.app")!!): MainActivity {
        // setup drives the activity through create, start and resume and makes it visible; the
        // idle after it runs what those steps posted.
        ctl = Robolectric.buildActivity(MainActivity::class.java, i).setup()
        a = ctl.get(); looper.idle(); return a
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * A click can post follow-up work, so the looper is idled before the caller's next assertion.
     */
    private fun click(id: Int) { v<View>(id).performClick(); looper.idle() }
    /**
     * setText fires the field's text watchers; idling runs anything they posted, such as the
     * strength meter update.
     */
    private fun type(id: Int, s: String) { v<EditText>(id).setText(s); looper.idle() }

    /**
     * Polls instead of idling once, because results arrive from background threads at no fixed
     * time.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            // The condition is checked before each pause, so a timeout message lists everything
            // then on screen.
            assertTrue("timed out waiting for $what; screen:\n" + screen(), System.currentTimeMillis() < end)
            // Sleeps 20 ms of real time for worker threads, then advances the looper's clock 40 ms
            // so delayed posts come due.
            Thread.sleep(20); looper.idleFor(Duration.ofMillis(40))
        }
    }

    /** Every text that the window shows, snackbars included. */
    private fun screen(): String {
        val out = StringBuilder()
        // Depth first over the view tree; only shown TextViews add text, one per line, so a hidden
        // page can't satisfy a match.
        fun walk(x: View) {
            if (x is TextView && x.isShown) out.append(x.text).append('\n')
            if (x is ViewGroup) for (k in 0 until x.childCount) walk(x.getChildAt(k))
        }
        // Starts at the decor view rather than the content view, so a snackbar attached there is
        // included.
        walk(a.window.decorView)
        return out.toString()
    }
    /**
     * Matches a substring, so a caller may pass only the start of a message, as with "This is not
     * a ".
     */
    private fun snack(msg: String) = waitFor("\"$msg\"") { screen().contains(msg) }

    /** Answers the picker or create-document request that the app just started. */
    private fun answer(uri: Uri?): Intent {
        // Takes the newest request for a result; the caller must first click the view that starts
        // it, or req is null.
        val req = shadowOf(a).nextStartedActivityForResult
        // A null uri answers as a cancel; otherwise RESULT_OK with the Uri as data, the shape
        // CreateDoc.parseResult reads.
        shadowOf(a).receiveResult(req.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().setData(uri))
        looper.idle()
        // Hands back the request so callers can check its action, type and suggested title.
        return req.intent
    }

    /**
     * A solid 40 × 30 bitmap; with JPEG format the bytes are a JPEG despite the helper's name,
     * which pickImageToDecrypt relies on.
     */
    private fun png(color: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray {
        val b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { b.compress(format, 90, it) }.toByteArray()
    }

    private fun clip() = a.getSystemService(ClipboardManager::class.java)

    /** Encrypts text through the Encrypt page; returns the sealed PNG. */
    private fun sealText(msg: String, pw: String = "pw"): File {
        // Fills the text and both password fields with the same value, so the match check passes.
        type(R.id.textInput, msg); type(R.id.pwInput, pw); type(R.id.confirmInput, pw)
        return sealed()
    }

    /** Encrypts a file through the Encrypt page; returns the sealed PNG. */
    private fun sealFile(name: String, data: ByteArray): ByteArray {
        // Switches to file mode, opens the file picker and answers it with the bytes just stored
        // under name.
        click(R.id.modeFile); click(R.id.fileCard); answer(Docs.put(name, data))
        return sealed().readBytes()
    }

    /** Taps Encrypt and waits for the result card; returns the PNG in the share directory. */
    private fun sealed(): File {
        click(R.id.encryptBtn)
        // Waits for the result card and for Encrypt to be enabled again, not for the card alone.
        waitFor("the sealed image") { shown(R.id.encResult) && v<View>(R.id.encryptBtn).isEnabled }
        // single() asserts the share directory holds exactly one file once sealing ends; that file
        // is returned.
        return ShareProvider.dir(a).listFiles()!!.single()
    }

    /**
     * Picks the image on the Decrypt page and decrypts it; waits for the console to hand back and
     * returns every line that it showed.
     */
    private fun open(png: ByteArray, pw: String = "pw", name: String = "sealed.png"): Set<String> {
        // Switches to Decrypt first, since the image card and password field sit on that page.
        click(R.id.nav_decrypt)
        click(R.id.imageCard); answer(Docs.put(name, png))
        type(R.id.decPwInput, pw)
        click(R.id.decryptBtn)
        // Checked before any waiting: the button must be disabled as soon as decrypting starts.
        assertFalse(v<View>(R.id.decryptBtn).isEnabled)
        // Insertion order is kept and repeats drop, because each poll adds every console line
        // shown so far.
        val seen = LinkedHashSet<String>()
        // Lines are gathered on every poll, so one that is later replaced is still caught.
        waitFor("the decrypt to end") { seen += text(R.id.console).lines(); v<View>(R.id.decryptBtn).isEnabled }
        return seen
    }

    /**
     * decText changes during the reveal; this waits until it equals s exactly.
     */
    private fun revealed(s: String) = waitFor("the reveal of \"$s\"") { text(R.id.decText) == s }

    @Test
    fun startShowsEncryptAndNavigationSwitchesPages() {
        launch()
        assertTrue(shown(R.id.pageEncrypt)); assertFalse(shown(R.id.pageDecrypt))
        click(R.id.nav_decrypt)
        assertFalse(shown(R.id.pageEncrypt)); assertTrue(shown(R.id.pageDecrypt))
        click(R.id.nav_encrypt)
        assertTrue(shown(R.id.pageEncrypt)); assertFalse(shown(R.id.pageDecrypt))
    }

    @Test
    fun encryptTextShowsTheSealedImage() {
        launch()
        v<AutoCompleteTextView>(R.id.styleInput).showDropDown(); looper.idle()
        // Picks the third entry of the style dropdown, which must read "Static noise".
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2); looper.idle()
        assertEquals("Static noise", text(R.id.styleInput))
        val png = sealText("hello world")
        val meta = text(R.id.encMeta)
        // Expects "W × H px · size KB or MB", then the character count; 11 is the length of "hello
        // world".
        assertTrue(meta, Regex("\\d+ × \\d+ px · [0-9.]+ [KM]B\nContains 11 characters of text").matches(meta))
        assertTrue(png.name.matches(Regex("coded7_\\d+\\.png")))
        assertNotNull(v<ImageView>(R.id.encImage).drawable)
        // Static noise is a tint plus three quarters of the noise, so each channel spans at most
        // 192 levels; a channel past 255 would wrap to near 0.
        repeat(30) {
            // Renders style 2 at 64 × 64; getPixels copies the ARGB ints row by row into px.
            val px = IntArray(64 * 64).also { Art.render(2, 64, 64).getPixels(it, 0, 64, 0, 0, 64, 64) }
            for (shift in intArrayOf(0, 8, 16)) {
                // Shifts 0, 8 and 16 pick blue, green and red.
                val ch = px.map { it shr shift and 0xFF }
                // 192 levels span at most 191; a channel that wrapped past 255 would span close to
                // 255.
                assertTrue(ch.max() - ch.min() <= 191)
            }
        }
    }

    @Test
    fun encryptRefusesMismatchedPasswordsAndBlankText() {
        launch()
        type(R.id.textInput, "x"); type(R.id.pwInput, "one"); type(R.id.confirmInput, "two")
        click(R.id.encryptBtn)
        assertEquals("Passwords don't match", v<TextInputLayout>(R.id.confirmLayout).error)
        type(R.id.confirmInput, "one"); type(R.id.textInput, "  ")
        click(R.id.encryptBtn)
        // Passwords now match, so the confirm error is gone; whitespace-only text counts as blank.
        assertNull(v<TextInputLayout>(R.id.confirmLayout).error)
        assertEquals("Type something first", v<TextInputLayout>(R.id.textLayout).error)
        assertFalse(shown(R.id.encResult))
    }

    @Test
    fun encryptFileWithoutPassword() {
        launch()
        click(R.id.modeFile)
        // File mode hides the text field and shows the file card.
        assertFalse(shown(R.id.textLayout)); assertTrue(shown(R.id.fileCard))
        click(R.id.encryptBtn)
        snack("Choose a file first")
        click(R.id.fileCard); answer(Docs.put("photo.png", png(Color.RED)))
        assertEquals("photo.png", text(R.id.fileName))
        assertTrue(text(R.id.fileMeta).endsWith("B · tap to change"))
        // The thumb's left padding falling to 0 is taken as the sign that the thumbnail has
        // loaded.
        waitFor("the thumbnail") { v<ImageView>(R.id.fileThumb).paddingLeft == 0 }
        sealed()
        // No password was typed, so the meta ends with "No password".
        assertTrue(text(R.id.encMeta).endsWith("\nContains photo.png\nNo password"))
    }

    @Test
    fun passwordStrengthMeter() {
        launch()
        val helper = a.getString(R.string.password_helper)
        assertEquals(helper, v<TextInputLayout>(R.id.pwLayout).helperText)
        type(R.id.pwInput, "abc")
        assertTrue(shown(R.id.confirmLayout)); assertTrue(shown(R.id.strengthRow))
        assertEquals("Very weak", text(R.id.strengthText))
        // The helper text gives way to the meter once a password is typed.
        assertNull(v<TextInputLayout>(R.id.pwLayout).helperText)
        type(R.id.pwInput, "Tr0ub4dor&3-correct-horse")
        assertEquals("Excellent", text(R.id.strengthText))
        // Clearing the password hides the confirm field and empties it, even after something was
        // typed there.
        type(R.id.confirmInput, "x"); type(R.id.pwInput, "")
        assertFalse(shown(R.id.confirmLayout)); assertFalse(shown(R.id.strengthRow))
        assertEquals("", text(R.id.confirmInput))
        assertEquals(helper, v<TextInputLayout>(R.id.pwLayout).helperText)
    }

    @Test
    fun generateFillsBothFieldsAndClearsTheClipboardLater() {
        launch()
        click(R.id.generate)
        val pw = text(R.id.pwInput)
        // Four groups of six non-hyphen characters joined by hyphens.
        assertTrue(pw, pw.matches(Regex("[^-]{6}(-[^-]{6}){3}")))
        assertEquals(pw, text(R.id.confirmInput))
        val c = clip().primaryClip!!
        assertEquals(pw, c.getItemAt(0).text)
        // The clip carries the sensitive flag in its description extras.
        assertTrue(c.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // Advances the looper's clock 46 seconds; by then the copied password must be gone.
        looper.idleFor(Duration.ofSeconds(46))
        assertFalse(clip().hasPrimaryClip())
        // Something copied since is left alone.
        click(R.id.generate)
        // Replaces the app's clip before its clearing runs.
        clip().setPrimaryClip(android.content.ClipData.newPlainText("t", "mine"))
        looper.idleFor(Duration.ofSeconds(46))
        assertEquals("mine", clip().primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun keyfileIsNeededToDecrypt() {
        launch()
        val chip = v<Chip>(R.id.encKeyfile)
        // An empty keyfile is refused with a snackbar, and the chip shows no close icon.
        click(R.id.encKeyfile); answer(Docs.put("empty.key", ByteArray(0)))
        snack("That keyfile is empty")
        assertFalse(chip.isCloseIconVisible)
        click(R.id.encKeyfile); answer(Docs.put("my.key", byteArrayOf(1, 2, 3)))
        assertEquals("my.key", chip.text); assertTrue(chip.isCloseIconVisible)
        val png = sealText("keyed").readBytes()
        assertTrue(text(R.id.encMeta).endsWith("\nNeeds keyfile my.key"))
        open(png)
        // The Decrypt page has no keyfile yet, so the right password alone is denied.
        assertTrue(screen().contains("ACCESS DENIED"))
        // Docs.uri points at the my.key bytes stored earlier in this test.
        click(R.id.decKeyfile); answer(Docs.uri("my.key"))
        assertEquals("my.key", v<Chip>(R.id.decKeyfile).text)
        // Retries with the image and password still set from open.
        click(R.id.decryptBtn)
        waitFor("the decrypt to end") { v<View>(R.id.decryptBtn).isEnabled }
        revealed("keyed")
        // The close icon drops the keyfile and puts back the chip's default label.
        v<Chip>(R.id.decKeyfile).performCloseIconClick(); looper.idle()
        assertEquals(a.getString(R.string.add_keyfile), v<Chip>(R.id.decKeyfile).text)
        assertFalse(v<Chip>(R.id.decKeyfile).isCloseIconVisible)
    }

    @Test
    fun saveSealedImage() {
        launch()
        val png = sealText("to save")
        click(R.id.encSave)
        // answer returns the create-document request that Save started.
        val req = answer(Docs.uri("out.png"))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.action)
        assertEquals("image/png", req.type)
        assertEquals(png.name, req.getStringExtra(Intent.EXTRA_TITLE))
        // The saved copy equals the PNG in the share directory byte for byte.
        assertArrayEquals(png.readBytes(), Docs.bytes("out.png"))
        snack("Saved out.png")
    }

    @Test
    fun shareSealedImageThroughShareProvider() {
        launch()
        val png = sealText("to share")
        click(R.id.encShare)
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser intent
        // does.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action); assertEquals("image/png", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // ShareProvider authority followed by the sealed file's name.
        assertEquals("content://com.ixsanex.app.share/${png.name}", uri.toString())
        val cr = a.contentResolver
        cr.query(uri, null, null, null, null)!!.use {
            // Column 0 is the display name, column 1 the size in bytes.
            it.moveToFirst(); assertEquals(png.name, it.getString(0)); assertEquals(png.length(), it.getLong(1))
        }
        assertEquals("image/png", cr.getType(uri))
        assertArrayEquals(png.readBytes(), cr.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun pickImageToDecrypt() {
        launch(); click(R.id.nav_decrypt)
        click(R.id.decryptBtn)
        snack("Choose the encrypted image first")
        click(R.id.imageCard); answer(Docs.put("blue.png", png(Color.BLUE)))
        assertEquals("blue.png", text(R.id.imgName))
        // The size line arrives later; 40 × 30 comes from png().
        waitFor("the size") { text(R.id.imgMeta).matches(Regex("40 × 30 px · \\d+ B")) }
        waitFor("the thumbnail") { v<ImageView>(R.id.imgThumb).drawable is android.graphics.drawable.BitmapDrawable }
        click(R.id.imageCard); answer(Docs.put("blue.jpg", png(Color.BLUE, Bitmap.CompressFormat.JPEG)))
        // Choosing a JPEG gives a warning.
        snack("This is a JPEG. Converted copies usually can't be decrypted.")
    }

    @Test
    fun decryptRevealsTextAfterTheConsole() {
        launch()
        val png = sealText("the hidden words").readBytes()
        // inJustDecodeBounds reads only the width and height, which the console must report.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(png, 0, png.size, o)
        val lines = open(png)
        assertTrue(lines.toString(), "> open image .......... ${o.outWidth}x${o.outHeight}" in lines)
        // Pixels times 3 channels, grouped by the default locale; 512 × 512 would give 786,432.
        assertTrue("> scan channels ....... " + "%,d".format(o.outWidth * o.outHeight * 3L) in lines)
        assertTrue("ACCESS GRANTED" in lines)
        assertEquals(a.getString(R.string.hidden_text), text(R.id.decLabel))
        revealed("the hidden words")
        assertTrue(shown(R.id.decCopy)); assertFalse(shown(R.id.decImage))
    }

    @Test
    fun decryptRevealsAFileWithItsPreview() {
        launch()
        val data = png(Color.GREEN)
        // pw "" decrypts a file that was sealed with blank password fields.
        val lines = open(sealFile("green.png", data), pw = "")
        assertTrue("ACCESS GRANTED" in lines)
        assertEquals(a.getString(R.string.hidden_file), text(R.id.decLabel))
        // A revealed file shows its name and byte count.
        revealed("green.png\n${data.size} B")
        assertTrue(shown(R.id.decImage)); assertFalse(shown(R.id.decCopy))
    }

    @Test
    fun decryptRefusesWrongPasswordAndEmptyImages() {
        launch()
        val lines = open(sealText("x", "right").readBytes(), pw = "wrong")
        assertTrue("ACCESS DENIED" in lines); assertFalse("ACCESS GRANTED" in lines)
        snack("Wrong password or keyfile, or the image was changed (resized or recompressed).")
        // A denied decrypt leaves the result card hidden.
        assertFalse(shown(R.id.decResult))
        // A plain image with nothing embedded is also denied, with a message starting "This is not
        // a ".
        assertTrue("ACCESS DENIED" in open(png(Color.RED), name = "plain.png"))
        snack("This is not a ")
    }

    @Test
    fun copyRevealedText() {
        launch()
        open(sealText("copy me").readBytes())
        revealed("copy me")
        click(R.id.decCopy)
        assertEquals("copy me", clip().primaryClip!!.getItemAt(0).text.toString())
        snack("Copied")
    }

    @Test
    fun saveRevealedTextAndFile() {
        launch()
        open(sealText("save me").readBytes())
        click(R.id.decSave)
        var req = answer(Docs.uri("got.txt"))
        assertEquals("decrypted.txt", req.getStringExtra(Intent.EXTRA_TITLE)); assertEquals("text/plain", req.type)
        // String(bytes) decodes with the platform's default charset.
        assertEquals("save me", String(Docs.bytes("got.txt")))
        snack("Saved got.txt")
        val data = png(Color.CYAN)
        click(R.id.nav_encrypt)
        // Returns to Encrypt first, since sealFile's controls sit on that page.
        open(sealFile("cyan.png", data))
        click(R.id.decSave)
        req = answer(Docs.uri("got.png"))
        // A file offers its stored name and a type derived from it as the suggested save.
        assertEquals("cyan.png", req.getStringExtra(Intent.EXTRA_TITLE)); assertEquals("image/png", req.type)
        assertArrayEquals(data, Docs.bytes("got.png"))
    }

    @Test
    fun shareRevealedTextAndFile() {
        launch()
        open(sealText("share me").readBytes())
        click(R.id.decShare)
        var send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Text is shared inline through EXTRA_TEXT, not as a stream.
        assertEquals("text/plain", send.type); assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT))
        val data = "a,b\n1,2".toByteArray()
        click(R.id.nav_encrypt)
        open(sealFile("table.csv", data))
        click(R.id.decShare)
        send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.ixsanex.app.share/table.csv", uri.toString())
        // The send type must agree with what the provider reports for that Uri.
        assertEquals(send.type, a.contentResolver.getType(uri))
        assertArrayEquals(data, a.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun aboutShowsTheVersion() {
        launch()
        v<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_about, 0); looper.idle()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        val title = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()
        // The About title must end with a space and the installed versionName.
        assertTrue(title, title.endsWith(" " + a.packageManager.getPackageInfo(a.packageName, 0).versionName))
    }

    @Test
    fun incomingSharesOpenTheRightPage() {
        val pm = RuntimeEnvironment.getApplication().packageManager
        val text = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
        // The manifest must route a plain-text share to MainActivity.
        assertEquals(MainActivity::class.java.name, pm.resolveActivity(text, 0)!!.activityInfo.name)
        launch(text)
        assertTrue(shown(R.id.pageEncrypt)); assertTrue(shown(R.id.textLayout))
        assertEquals("shared words", text(R.id.textInput))
        val image = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Docs.put("in.png", png(Color.YELLOW)))
        assertEquals(MainActivity::class.java.name, pm.resolveActivity(image, 0)!!.activityInfo.name)
        // newIntent delivers the image share to the running instance, which switches to Decrypt.
        ctl.newIntent(image); looper.idle()
        assertTrue(shown(R.id.pageDecrypt)); assertEquals("in.png", text(R.id.imgName))
        click(R.id.modeFile)
        // A text share arriving while file mode is selected must switch back to text mode.
        ctl.newIntent(text); looper.idle()
        assertTrue(shown(R.id.pageEncrypt)); assertTrue(shown(R.id.textLayout))
        // A fresh launch with the image share behaves like the delivered one.
        launch(image)
        assertTrue(shown(R.id.pageDecrypt)); assertEquals("in.png", text(R.id.imgName))
    }

    @Test
    fun storedFileNameLosesItsFolders() {
        launch()
        val data = "%PDF-1".toByteArray()
        // Seals a file whose stored name carries backslash folders and "..", then embeds it by
        // hand.
        val blob = Coded7Core.seal(Coded7Core.KIND_FILE, "..\\docs\\notes.pdf", data, "pw", null)
        // A square side large enough for the blob; the pixels start out gray.
        val h = Coded7Core.sideFor(blob.size)
        val px = IntArray(h * h) { Color.GRAY }
        Coded7Core.embed(px, h, h, blob)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the low bits holding the blob survive the round trip.
        Bitmap.createBitmap(px, h, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        open(out.toByteArray())
        revealed("notes.pdf\n6 B")
        click(R.id.decShare)
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The type follows the .pdf extension of the name that is left.
        assertEquals("application/pdf", send.type)
        assertArrayEquals(data, File(ShareProvider.dir(a), "notes.pdf").readBytes())
    }

    @Test
    fun shareProviderServesOnlyItsDirectory() {
        launch()
        val cr = a.contentResolver
        File(ShareProvider.dir(a), "plain").writeText("x")
        assertEquals("application/octet-stream", cr.getType(ShareProvider.uriFor("plain")))
        // An encoded path that climbs upward still opens "plain" inside the share directory.
        assertEquals("x", cr.openInputStream(Uri.parse("content://${ShareProvider.AUTHORITY}/a/..%2F..%2Fplain"))!!.reader().readText())
        File(a.cacheDir, "outside.txt").writeText("secret")
        // A missing file and one outside the directory both throw FileNotFoundException.
        for (u in listOf(ShareProvider.uriFor("missing.png"), ShareProvider.uriFor("..%2Foutside.txt")))
            assertThrows(java.io.FileNotFoundException::class.java) { cr.openInputStream(u) }
    }
}
