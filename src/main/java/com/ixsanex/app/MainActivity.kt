/*
 * Seals text or a file into a generated PNG and recovers it again, on two pages swapped by the
 * bottom navigation. Encrypt reads its inputs on the main thread. On the worker it then seals the
 * bytes, renders art, embeds the payload in its pixels, writes a PNG and re-extracts it to confirm
 * the payload survived; the file can then be saved or shared. Decrypt decodes the image to raw
 * pixels, then extracts and unseals the payload while Fx animates a console, and finally reveals
 * text or a file. All background work passes through runInBackground, and the shared busy flag
 * allows one operation at a time.
 */
package com.ixsanex.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.color.DynamicColors
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.min
import kotlin.random.Random

/**
 * Holds every view in a lateinit field, so bindViews must run in onCreate before any setup,
 * listener or intent handling touches them.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var root: View
    private lateinit var nav: BottomNavigationView
    private lateinit var scroll: NestedScrollView

    // Encrypt page
    private lateinit var mode: MaterialButtonToggleGroup
    private lateinit var textLayout: TextInputLayout
    private lateinit var textInput: TextInputEditText
    private lateinit var fileCard: MaterialCardView
    private lateinit var fileThumb: ImageView
    private lateinit var fileName: TextView
    private lateinit var fileMeta: TextView
    private lateinit var pwInput: TextInputEditText
    private lateinit var confirmLayout: TextInputLayout
    private lateinit var confirmInput: TextInputEditText
    private lateinit var strengthRow: View
    private lateinit var strength: LinearProgressIndicator
    private lateinit var strengthText: TextView
    private lateinit var encKeyfileChip: Chip
    private lateinit var styleInput: AutoCompleteTextView
    private lateinit var encryptBtn: Button
    private lateinit var encProgress: LinearProgressIndicator
    private lateinit var encResult: MaterialCardView
    private lateinit var encImage: ImageView
    private lateinit var encTitle: TextView
    private lateinit var encMeta: TextView

    // Decrypt page
    private lateinit var imgThumb: ImageView
    private lateinit var imgName: TextView
    private lateinit var imgMeta: TextView
    private lateinit var decPwInput: TextInputEditText
    private lateinit var decKeyfileChip: Chip
    lateinit var decryptBtn: Button
    lateinit var consoleCard: MaterialCardView
    lateinit var console: TextView
    private lateinit var decResult: MaterialCardView
    private lateinit var decImage: ImageView
    private lateinit var decLabel: TextView
    private lateinit var decText: TextView
    private lateinit var decCopy: Button

    // State
    private var encKeyfile: Pair<String, ByteArray>? = null
    private var decKeyfile: Pair<String, ByteArray>? = null
    /**
     * The document picked for file mode; it is only read when encrypt runs, so a later pick simply
     * replaces it.
     */
    private var encFile: Uri? = null
    private var decImageUri: Uri? = null
    /**
     * The last PNG written by encrypt inside the share directory; save and share both use this
     * file and do nothing while it is null.
     */
    private var sealedFile: File? = null
    /**
     * The last unsealed payload; kind 0 is treated as UTF-8 text and any other kind as a file
     * named by its name field.
     */
    private var decoded: Coded7Core.Payload? = null
    /**
     * Position in Art.STYLES picked from the dropdown; it starts at 0 to match the text preset in
     * setupEncrypt.
     */
    private var styleIndex = 0

    /**
     * Shared by both pages, so a running encrypt blocks a decrypt and the reverse until it
     * finishes.
     */
    var busy = false
    /**
     * Carries worker results, both animations and the clipboard timer on the main thread;
     * onDestroy clears all of them at once.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so background jobs run strictly in submission order; the two jobs queued by
     * setDecImage therefore finish before a later decrypt starts.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * The current reveal animation, kept so a new reveal can cancel the old one before both write
     * to decText.
     */
    private var scrambleRun: Runnable? = null

    // Launchers
    private val pickEncFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()) { uri -> uri?.let(::setEncFile) }
    private val pickDecImage = registerForActivityResult(
        ActivityResultContracts.OpenDocument()) { uri -> uri?.let(::setDecImage) }
    private val pickKeyfile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()) { uri -> uri?.let(::setKeyfile) }
    /**
     * Set just before pickKeyfile launches, so setKeyfile knows which slot and chip the picked
     * document belongs to.
     */
    private var keyfileTarget = 0 // 0 encrypt, 1 decrypt
    private val saveSealed = registerForActivityResult(
        CreateDoc()) { uri -> uri?.let(::writeSealed) }
    private val saveDecoded = registerForActivityResult(
        CreateDoc()) { uri -> uri?.let(::writeDecoded) }
    /**
     * The console animation for decrypt; it also owns restoring busy and the decrypt button once
     * its verdict has been shown.
     */
    private val fx = Fx()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the dynamic colour overlay is already part of the theme
        // when the layout inflates.
        DynamicColors.applyToActivityIfAvailable(this)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Keys and plaintext should never be screenshotted or show up in
        // the recents preview. Debug builds stay capturable.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContentView(R.layout.activity_main)
        // Must come before the setup calls and handleIntent, since they all use the lateinit view
        // fields.
        bindViews()
        setupEncrypt()
        setupDecrypt()

        findViewById<MaterialToolbar>(R.id.toolbar).setOnMenuItemClickListener {
            // Every menu item is reported as handled, but only the about item does anything.
            if (it.itemId == R.id.action_about) about(); true
        }

        // Both pages live in one scroll view and are swapped by visibility, so the scroll resets
        // to the top on each switch; handleIntent also lands here by setting selectedItemId.
        nav.setOnItemSelectedListener {
            val enc = it.itemId == R.id.nav_encrypt
            findViewById<View>(R.id.pageEncrypt).visibility = if (enc) View.VISIBLE else View.GONE
            findViewById<View>(R.id.pageDecrypt).visibility = if (enc) View.GONE else View.VISIBLE
            scroll.scrollTo(0, 0)
            true
        }

        // Covers a share that launched the activity; shares arriving while it is running come
        // through onNewIntent instead.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running job, and clearing the handler drops queued results, the
        // reveal animation, the console loop and the pending 45-second clipboard clear.
        worker.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun bindViews() {
        root = findViewById(R.id.root)
        nav = findViewById(R.id.nav)
        scroll = findViewById(R.id.scroll)
        mode = findViewById(R.id.mode)
        textLayout = findViewById(R.id.textLayout)
        textInput = findViewById(R.id.textInput)
        fileCard = findViewById(R.id.fileCard)
        fileThumb = findViewById(R.id.fileThumb)
        fileName = findViewById(R.id.fileName)
        fileMeta = findViewById(R.id.fileMeta)
        pwInput = findViewById(R.id.pwInput)
        confirmLayout = findViewById(R.id.confirmLayout)
        confirmInput = findViewById(R.id.confirmInput)
        strengthRow = findViewById(R.id.strengthRow)
        strength = findViewById(R.id.strength)
        strengthText = findViewById(R.id.strengthText)
        encKeyfileChip = findViewById(R.id.encKeyfile)
        styleInput = findViewById(R.id.styleInput)
        encryptBtn = findViewById(R.id.encryptBtn)
        encProgress = findViewById(R.id.encProgress)
        encResult = findViewById(R.id.encResult)
        encImage = findViewById(R.id.encImage)
        encTitle = findViewById(R.id.encTitle)
        encMeta = findViewById(R.id.encMeta)
        imgThumb = findViewById(R.id.imgThumb)
        imgName = findViewById(R.id.imgName)
        imgMeta = findViewById(R.id.imgMeta)
        decPwInput = findViewById(R.id.decPwInput)
        decKeyfileChip = findViewById(R.id.decKeyfile)
        decryptBtn = findViewById(R.id.decryptBtn)
        consoleCard = findViewById(R.id.consoleCard)
        console = findViewById(R.id.console)
        decResult = findViewById(R.id.decResult)
        decImage = findViewById(R.id.decImage)
        decLabel = findViewById(R.id.decLabel)
        decText = findViewById(R.id.decText)
        decCopy = findViewById(R.id.decCopy)
    }

    // --- Encrypt page ---

    private fun setupEncrypt() {
        // Toggle groups also report the button that became unchecked, so only the checked event
        // switches between the text field and the file card.
        mode.addOnButtonCheckedListener { _, id, checked ->
            if (!checked) return@addOnButtonCheckedListener
            val text = id == R.id.modeText
            textLayout.visibility = if (text) View.VISIBLE else View.GONE
            fileCard.visibility = if (text) View.GONE else View.VISIBLE
        }
        fileCard.setOnClickListener { pickEncFile.launch(arrayOf("*/*")) }

        pwInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            // Every edit of the password re-evaluates its strength and whether the confirm field
            // is needed.
            override fun afterTextChanged(s: Editable?) = updateStrength()
        })

        findViewById<Button>(R.id.generate).setOnClickListener { generatePassword() }

        encKeyfileChip.setOnClickListener { keyfileTarget = 0; pickKeyfile.launch(arrayOf("*/*")) }
        encKeyfileChip.setOnCloseIconClickListener {
            encKeyfile = null
            showKeyfile(encKeyfileChip, null)
        }

        styleInput.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, Art.STYLES))
        // Passing false stops the dropdown from filtering its list down to the preset text, so all
        // styles stay selectable.
        styleInput.setText(Art.STYLES[0], false)
        styleInput.setOnItemClickListener { _, _, pos, _ -> styleIndex = pos }

        encryptBtn.setOnClickListener { encrypt() }

        findViewById<Button>(R.id.encSave).setOnClickListener {
            // Passes the suggested file name and MIME type as a pair to the create-document
            // launcher; writeSealed then copies the file to the picked location.
            sealedFile?.let { saveSealed.launch(it.name to "image/png") }
        }
        findViewById<Button>(R.id.encShare).setOnClickListener {
            sealedFile?.let { share(it, "image/png") }
        }
    }

    /**
     * Shows the confirm field and meter only while a password is typed; an empty password is
     * allowed and means no password. Colour and label use different cut-offs: 45 bits reads Weak
     * in the error colour, 55 bits reads Weak in amber, and 85 bits reads Strong in green. The bar
     * value is capped at 120, so 150 bits draws the same as 120.
     */
    private fun updateStrength() {
        val pw = pwInput.text?.toString() ?: ""
        val empty = pw.isEmpty()
        findViewById<TextInputLayout>(R.id.pwLayout).helperText =
            if (empty) getString(R.string.password_helper) else null
        confirmLayout.visibility = if (empty) View.GONE else View.VISIBLE
        strengthRow.visibility = if (empty) View.GONE else View.VISIBLE
        // Clears the hidden confirm field so an old value doesn't linger for the next password;
        // encrypt skips the match check when the password is empty.
        if (empty) { confirmInput.setText(""); return }
        val bits = Coded7Core.passwordBits(pw)
        val color = when {
            bits < 50 -> MaterialColors.getColor(strength, androidx.appcompat.R.attr.colorError)
            bits < 80 -> Color.rgb(0xE0, 0xA0, 0x00)
            else -> Color.rgb(0x2E, 0xA0, 0x5A)
        }
        strength.setIndicatorColor(color)
        strength.setProgressCompat(bits.toInt().coerceAtMost(120), true)
        strengthText.text = when {
            bits < 40 -> "Very weak"
            bits < 60 -> "Weak"
            bits < 80 -> "Fair"
            bits < 110 -> "Strong"
            else -> "Excellent"
        }
    }

    /**
     * Fills both fields with the same value so the confirm check passes, then puts the password on
     * the clipboard.
     */
    private fun generatePassword() {
        val pw = Coded7Core.generatePassword()
        pwInput.setText(pw)
        confirmInput.setText(pw)
        // Marked sensitive so previews hide it; cleared after 45 s if still on the clipboard.
        val clip = ClipData.newPlainText("password", pw)
        // The sensitive flag exists from API 33 on; older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= 33) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        clipboard().setPrimaryClip(clip)
        // Clears only if the clipboard still holds this password, so anything copied since then is
        // left alone.
        mainHandler.postDelayed({
            val c = clipboard().primaryClip?.getItemAt(0)?.text
            if (c == pw) clearClipboard()
        }, 45_000)
        snack("Password copied. Keep it somewhere safe; it can't be recovered.")
    }

    /**
     * Name and size come from the provider right away, while the thumbnail decodes on the worker;
     * a non-image falls back to the attach icon with 14 dp of padding.
     */
    private fun setEncFile(uri: Uri) {
        encFile = uri
        val (name, size) = meta(uri)
        fileName.text = name
        fileMeta.text = "${fmtSize(size)} · tap to change"
        runInBackground({ thumbnail(uri, 160) }, { bmp ->
            if (bmp != null) { fileThumb.setPadding(0, 0, 0, 0); fileThumb.setImageBitmap(bmp) }
            else { val p = dp(14); fileThumb.setPadding(p, p, p, p); fileThumb.setImageResource(R.drawable.ic_attach) }
        })
    }

    /**
     * All view values are read here on the main thread and captured, since the worker block must
     * not touch views. The checks run in order: password confirmation (only when a password is
     * set), non-blank text in text mode, then a chosen file in file mode. Each failure shows its
     * message and returns before busy is set.
     */
    private fun encrypt() {
        if (busy) return
        val pw = pwInput.text?.toString() ?: ""
        if (pw.isNotEmpty() && pw != confirmInput.text?.toString()) {
            confirmLayout.error = "Passwords don't match"; return
        }
        confirmLayout.error = null
        val isText = mode.checkedButtonId == R.id.modeText
        val text = textInput.text?.toString() ?: ""
        val file = encFile
        if (isText && text.isBlank()) { textLayout.error = "Type something first"; return }
        textLayout.error = null
        if (!isText && file == null) { snack("Choose a file first"); return }
        val keyfile = encKeyfile?.second
        val keyfileName = encKeyfile?.first
        val styleIdx = styleIndex

        hideKeyboard()
        setBusy(true, encProgress, encryptBtn)
        runInBackground({
            val type: Int; val name: String; val data: ByteArray
            // Type 0 is text, with an empty name and UTF-8 bytes; type 1 carries the file's
            // display name and its full contents.
            if (isText) { type = Coded7Core.KIND_TEXT; name = ""; data = text.toByteArray(Charsets.UTF_8) }
            else { type = Coded7Core.KIND_FILE; name = meta(file!!).first; data = readAll(file) }
            val payload = Coded7Core.seal(type, name, data, pw, keyfile)
            // The height is the side length for the payload size, and the width adds a random 0 to
            // g/4 extra columns: for g = 400, w is 400 to 500 and h stays 400.
            val g = Coded7Core.sideFor(payload.size)
            val w = g + Random.nextInt(g / 4 + 1)
            val h = g
            val bmp = Art.render(styleIdx, w, h)
            // The pixels go out as an ARGB int array, are changed in place by embed, and are
            // written back to the bitmap before compressing.
            val pixels = IntArray(w * h)
            bmp.getPixels(pixels, 0, w, 0, 0, w, h)
            Coded7Core.embed(pixels, w, h, payload)
            bmp.setPixels(pixels, 0, w, 0, 0, w, h)
            // Re-read the saved PNG and make sure the payload comes back intact.
            ShareProvider.dir(this).listFiles()?.forEach { it.delete() }
            val out = File(ShareProvider.dir(this), "coded7_" + System.currentTimeMillis() / 1000 + ".png")
            // PNG is lossless, so the reloaded pixels should match exactly; the extract comparison
            // below confirms this before the file is offered.
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val (reloaded, back) = loadPixels(out.readBytes())
            if (!Coded7Core.extract(back, reloaded.width, reloaded.height)
                    .contentEquals(payload)
            ) throw Coded7Exception("Self-check failed while saving. Try again.")
            // The third value labels the content: a character count for text, or the file's name.
            Triple(bmp, out, if (isText) "${text.length} characters of text" else name)
        }, { (bmp, out, content) ->
            setBusy(false, encProgress, encryptBtn)
            sealedFile = out
            encImage.setImageBitmap(scaled(bmp, 1080))
            encTitle.text = "Encrypted"
            encMeta.text = buildString {
                append("${bmp.width} × ${bmp.height} px · ${fmtSize(out.length())}\n")
                append("Contains $content")
                if (pw.isEmpty()) append("\nNo password")
                if (keyfileName != null) append("\nNeeds keyfile $keyfileName")
            }
            encResult.visibility = View.VISIBLE
            // Posted so that layout has placed the card and its top is valid before scrolling.
            encResult.post { scroll.smoothScrollTo(0, encResult.top) }
            root.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        }, { e ->
            setBusy(false, encProgress, encryptBtn)
            snack(e)
        })
    }

    /**
     * Copies the sealed PNG byte for byte into the document the user created. A failed write shows
     * the error and skips the success message, which looks up the saved name from the provider.
     */
    private fun writeSealed(uri: Uri) {
        val src = sealedFile ?: return
        try {
            contentResolver.openOutputStream(uri)?.use { out ->
                src.inputStream().use { it.copyTo(out) }
            }
        } catch (e: Exception) { snack(e.message ?: "Couldn't save"); return }
        try {
            snack("Saved ${meta(uri).first}")
        } catch (e: Exception) { snack(e.message ?: "Couldn't save") }
    }

    // --- Decrypt page ---

    private fun setupDecrypt() {
        findViewById<MaterialCardView>(R.id.imageCard).setOnClickListener {
            pickDecImage.launch(arrayOf("image/*"))
        }
        decKeyfileChip.setOnClickListener { keyfileTarget = 1; pickKeyfile.launch(arrayOf("*/*")) }
        decKeyfileChip.setOnCloseIconClickListener {
            decKeyfile = null
            showKeyfile(decKeyfileChip, null)
        }
        decryptBtn.setOnClickListener { decrypt() }
        // Any editor action on the password field starts decryption.
        decPwInput.setOnEditorActionListener { _, _, _ -> decrypt(); true }

        decCopy.setOnClickListener {
            val p = decoded ?: return@setOnClickListener
            clipboard().setPrimaryClip(ClipData.newPlainText("text", String(p.data, Charsets.UTF_8)))
            snack("Copied")
        }
        findViewById<Button>(R.id.decSave).setOnClickListener {
            val p = decoded ?: return@setOnClickListener
            // Text payloads save as decrypted.txt; files keep their stored name without directory
            // parts, with a MIME type taken from its extension.
            if (p.kind == Coded7Core.KIND_TEXT) saveDecoded.launch("decrypted.txt" to "text/plain")
            else saveDecoded.launch(safeName(p.name) to mimeFor(p.name))
        }
        findViewById<Button>(R.id.decShare).setOnClickListener {
            val p = decoded ?: return@setOnClickListener
            // Text is shared inline as an extra rather than as a file.
            if (p.kind == Coded7Core.KIND_TEXT) {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, String(p.data, Charsets.UTF_8)), null))
            } else {
                // Files are written into the share directory first, because share builds its URI
                // from a name inside that directory; safeName drops any directory parts from the
                // stored name.
                val f = File(ShareProvider.dir(this), safeName(p.name))
                f.writeBytes(p.data)
                share(f, mimeFor(p.name))
            }
        }
    }

    /**
     * Queues two worker jobs: a 200 px thumbnail, then a bounds-only decode for dimensions and
     * type. A failed thumbnail leaves the previous one in place.
     */
    private fun setDecImage(uri: Uri) {
        decImageUri = uri
        val (name, size) = meta(uri)
        imgName.text = name
        imgMeta.text = fmtSize(size)
        runInBackground({ thumbnail(uri, 200) }, { bmp ->
            if (bmp != null) { imgThumb.setPadding(0, 0, 0, 0); imgThumb.setImageBitmap(bmp) }
        })
        // Read dimensions and type without decoding the whole image.
        runInBackground({
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
            Triple(o.outWidth, o.outHeight, o.outMimeType)
        }, { (w, h, mime) ->
            imgMeta.text = "$w × $h px · ${fmtSize(size)}"
            // A null type means the bounds decode found no image, and then no warning is shown.
            if (mime != null && mime != "image/png") {
                // Anything but PNG is most likely a converted copy.
                val kind = mime.substringAfter('/').uppercase()
                snack("This is a $kind. Converted copies usually can't be decrypted.")
            }
        })
    }

    /**
     * Sets busy and disables the button directly instead of through setBusy, since Fx resets both
     * only after its verdict animation ends. Success and failure both go through fx.finish, which
     * holds back the result or error until the console has shown it.
     */
    private fun decrypt() {
        if (busy) return
        val uri = decImageUri ?: run { snack("Choose the encrypted image first"); return }
        val pw = decPwInput.text?.toString() ?: ""
        val keyfile = decKeyfile?.second
        hideKeyboard()
        busy = true; decryptBtn.isEnabled = false; decResult.visibility = View.GONE
        // Tells the console which key parts to list; master is listed every time.
        fx.start(pw.isNotEmpty(), keyfile != null)
        runInBackground({
            val (bmp, pixels) = loadPixels(readAll(uri))
            // Set right after decoding, before extract and unseal run, so the console can show the
            // dimensions early.
            fx.size = bmp.width to bmp.height
            val payload = Coded7Core.extract(pixels, bmp.width, bmp.height)
            val p = Coded7Core.unseal(payload, pw, keyfile)
            // Only file payloads get a preview, decoded at half width and height; bytes that
            // aren't an image give null, and then no preview is shown.
            val preview = if (p.kind == Coded7Core.KIND_FILE) {
                BitmapFactory.decodeByteArray(p.data, 0, p.data.size,
                    BitmapFactory.Options().apply { inSampleSize = 2 })
            } else null
            p to preview
        }, { (p, preview) ->
            fx.finish(true) { showDecoded(p, preview) }
        }, { e ->
            fx.finish(false) { snack(e) }
        })
    }

    /**
     * Stores the payload for save and share, then reveals either the text or the file's name and
     * size through scramble; a preview is capped at 1080 px on its longer side.
     */
    private fun showDecoded(p: Coded7Core.Payload, preview: Bitmap?) {
        decoded = p
        decResult.visibility = View.VISIBLE
        if (p.kind == Coded7Core.KIND_TEXT) {
            val text = String(p.data, Charsets.UTF_8)
            decLabel.text = getString(R.string.hidden_text)
            decImage.visibility = View.GONE
            decCopy.visibility = View.VISIBLE
            scramble(text) { decText.text = it }
        } else {
            decLabel.text = getString(R.string.hidden_file)
            decCopy.visibility = View.GONE
            if (preview != null) { decImage.setImageBitmap(scaled(preview, 1080)); decImage.visibility = View.VISIBLE }
            else decImage.visibility = View.GONE
            val tail = fmtSize(p.data.size.toLong())
            scramble(safeName(p.name)) { decText.text = "$it\n$tail" }
        }
        // Scrolls to 16 dp above the card once layout has placed it.
        decResult.post { scroll.smoothScrollTo(0, decResult.top - dp(16)) }
    }

    /**
     * Writes the raw payload bytes unchanged, so text payloads are saved as their UTF-8 bytes.
     */
    private fun writeDecoded(uri: Uri) {
        val p = decoded ?: return
        try { contentResolver.openOutputStream(uri)?.use { it.write(p.data) } }
        catch (e: Exception) { snack(e.message ?: "Couldn't save"); return }
        try {
            snack("Saved ${meta(uri).first}")
        } catch (e: Exception) { snack(e.message ?: "Couldn't save") }
    }

    // Reveals the text step by step, with random glyphs standing in for the
    // part not shown yet. The animation covers at most 2500 characters.
    private fun scramble(full: String, set: (String) -> Unit) {
        // Cancels any reveal still running, so two animations never write to the same view.
        scrambleRun?.let(mainHandler::removeCallbacks)
        val total = minOf(full.length, 2500)
        // Gives about 45 frames at 28 ms each, so a reveal takes roughly 1.3 s whatever the
        // length: 1000 characters gives step 22 and 46 frames, the last showing the full text. An
        // empty string is shown at once.
        val step = maxOf(1, total / 45)
        val glyphs = "ABCDEF0123456789#\$%&@*+=<>/\\|{}[]?!"
        var i = 0
        scrambleRun = object : Runnable {
            override fun run() {
                i = minOf(total, i + step)
                if (i < total) {
                    // The noise fills exactly the unrevealed part, so the shown text keeps length
                    // total; past 2500 characters, the full text appears only on the last frame.
                    val noise = CharArray(total - i) { glyphs[Random.nextInt(glyphs.length)] }
                    set(full.substring(0, i) + String(noise))
                    mainHandler.postDelayed(this, 28)
                } else set(full)
            }
        }
        scrambleRun = ScrambleRunnable(step, total, set, full, glyphs, this)
        mainHandler.post(scrambleRun!!)
    }

    // --- Share intents ---

    private fun handleIntent(i: Intent?) {
        // Only ACTION_SEND is handled. Text shares open the encrypt page in text mode with the
        // text filled in; any other type is treated as an image to decrypt.
        if (i == null || i.action != Intent.ACTION_SEND) return
        if (i.type?.startsWith("text/") == true) {
            i.getStringExtra(Intent.EXTRA_TEXT)?.let {
                nav.selectedItemId = R.id.nav_encrypt
                mode.check(R.id.modeText)
                textInput.setText(it)
            }
        } else {
            // The typed getParcelableExtra exists from API 33 on; older versions use the
            // deprecated form.
            val uri = if (Build.VERSION.SDK_INT >= 33)
                i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else @Suppress("DEPRECATION") i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (uri != null) { nav.selectedItemId = R.id.nav_decrypt; setDecImage(uri) }
        }
        // Replaces the stored intent, so later reads of intent in this instance find nothing to
        // handle.
        intent = Intent()
    }

    // --- Helpers ---

    private fun setKeyfile(uri: Uri) {
        try {
            val data = readAll(uri)
            if (data.isEmpty()) throw Coded7Exception("That keyfile is empty")
            val name = meta(uri).first
            if (keyfileTarget == 0) {
                encKeyfile = name to data; showKeyfile(encKeyfileChip, name)
            } else {
                decKeyfile = name to data; showKeyfile(decKeyfileChip, name)
            }
        } catch (e: Exception) { snack(e.message ?: "Couldn't read keyfile") }
    }

    /**
     * A null name restores the add label and hides the close icon used to remove the keyfile.
     */
    private fun showKeyfile(chip: Chip, name: String?) {
        chip.text = name ?: getString(R.string.add_keyfile)
        chip.isCloseIconVisible = name != null
    }

    private fun about() {
        val v = packageManager.getPackageInfo(packageName, 0).versionName
        MaterialAlertDialogBuilder(this)
            .setTitle("CODED7 $v")
            .setMessage(
                "Hides text and files inside PNG images.\n\n"
                        + "Key: Argon2id (128 MiB, 4 passes) over the password, " +
                        "optional keyfile and a built-in key.\n"
                        + "Cipher: ChaCha20-Poly1305 inside AES-256-GCM.\n"
                        + "Images: data spread over the 2 low bits of each " +
                        "colour channel in a keyed order.\n\n"
                        + "Without a password, anyone with CODED7 can open an " +
                        "image. A lost password can't be recovered.\n\n"
                        + "Works with the CODED7 desktop app."
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The read grant lets the receiving app open the content URI; uriFor takes only the file name,
     * so the file must sit in ShareProvider.dir.
     */
    private fun share(f: File, mime: String) {
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, ShareProvider.uriFor(f.name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            null
        ))
    }

    /**
     * Used by encrypt at both start and end; the button stays disabled while busy.
     */
    private fun setBusy(on: Boolean, bar: LinearProgressIndicator, btn: Button) {
        busy = on
        btn.isEnabled = !on
        if (on) bar.show() else bar.hide()
    }

    /**
     * Runs work on the worker thread, catching any Throwable, and posts the outcome to the main
     * thread. Results arriving after the activity is destroyed are dropped. Coded7Exception
     * messages are shown as written, OutOfMemoryError gets a fixed message, and other errors use
     * their message or their string form. With no fail callback, the message goes to a snackbar.
     */
    private fun <T> runInBackground(
        work: () -> T,
        done: (T) -> Unit,
        fail: ((String) -> Unit)? = null
    ) {
        worker.execute {
            runCatching(work).also { r ->
                mainHandler.post {
                    if (isDestroyed) return@post
                    r.onSuccess(done)
                    r.onFailure { e ->
                        val msg = when (e) {
                            is Coded7Exception -> e.message ?: "Error"
                            is OutOfMemoryError -> "Not enough memory for this file"
                            else -> e.message ?: e.toString()
                        }
                        if (fail != null) fail(msg) else snack(msg)
                    }
                }
            }
        }
    }

    /**
     * Anchored to the bottom navigation so the snackbar sits above it.
     */
    private fun snack(msg: String) =
        Snackbar.make(root, msg, Snackbar.LENGTH_LONG)
            .setAnchorView(nav).show()

    private fun clipboard() =
        getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

    private fun clearClipboard() {
        // clearPrimaryClip exists from API 28 on; below that, nothing is cleared.
        if (Build.VERSION.SDK_INT >= 28)
            clipboard().clearPrimaryClip()
    }

    /**
     * Truncates the result: 14 dp at density 2.75 gives 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun hideKeyboard() {
        currentFocus?.let {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Queries the display name and size. A missing name becomes file and a null size becomes 0; a
     * failed query or an empty cursor gives file to 0.
     */
    private fun meta(uri: Uri): Pair<String, Long> {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null)?.use {
            if (it.moveToFirst())
                return (it.getString(0) ?: "file") to if (it.isNull(1)) 0L else it.getLong(1)
        }
        return "file" to 0L
    }

    /**
     * Loads the whole stream into memory; a provider that returns no stream raises
     * Coded7Exception.
     */
    private fun readAll(uri: Uri) =
        contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw Coded7Exception("Can't read that file")

    /**
     * Decodes to 8-bit ARGB without density scaling, alpha premultiplication or colour conversion
     * away from sRGB, so the int array holds the channel values as stored; extract reads the
     * payload from those values. Bytes that can't be decoded raise Coded7Exception.
     */
    private fun loadPixels(bytes: ByteArray): Pair<Bitmap, IntArray> {
        val o = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
            inPremultiplied = false
            inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        }
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
            ?: throw Coded7Exception("That isn't an image")
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return bmp to px
    }

    /**
     * Reads the bounds first, then picks the largest power-of-two sample size that keeps both
     * sides at or above max. For 4000 × 3000 and max 160, the loop stops at s = 16, giving about
     * 250 × 187. Non-images and errors return null.
     */
    private fun thumbnail(uri: Uri, max: Int): Bitmap? = try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        if (o.outWidth <= 0) null else {
            var s = 1
            while (o.outWidth / (s * 2) >= max && o.outHeight / (s * 2) >= max) s *= 2
            contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null,
                    BitmapFactory.Options().apply { inSampleSize = s })
            }
        }
    } catch (_: Exception) { null }

    /**
     * Only ever shrinks: for 2000 × 1000 and max 1080, f = 0.54 gives 1080 × 540, while a bitmap
     * already within max is returned as is.
     */
    private fun scaled(b: Bitmap, max: Int): Bitmap {
        val f = min(1f, max.toFloat() / maxOf(b.width, b.height))
        return if (f < 1f) Bitmap.createScaledBitmap(b, (b.width * f).toInt(), (b.height * f).toInt(), true) else b
    }

    /**
     * Backslashes become slashes so File.name takes the last segment in both path styles:
     * ..\docs\notes.pdf gives notes.pdf. A blank result becomes decrypted.bin.
     */
    private fun safeName(n: String): String {
        val f = File(n.replace('\\', '/')).name
        return f.ifBlank { "decrypted.bin" }
    }

    /**
     * Looks up the lowercased text after the last dot, so report.PDF maps through pdf; an unknown
     * or missing extension falls back to application/octet-stream.
     */
    private fun mimeFor(n: String) = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(n.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"

    /**
     * 1023 gives 1023 B, 1536 gives 1.5 KB, and from 1048576 bytes on it switches to MB.
     */
    private fun fmtSize(n: Long) = when {
        n < 1024 -> "$n B"
        n < 1 shl 20 -> "%.1f KB".format(n / 1024.0)
        else -> "%.1f MB".format(n / (1 shl 20).toDouble())
    }

    /**
     * A mock terminal shown while decrypting, driven by FxLoopRunnable every 40 ms on the main
     * handler. It prints hex lines with the scripted lines in pre between them, then, once finish
     * stores a result, the cipher trace and verdict. After a short hold it restores busy and the
     * button and runs the stored callback. loop below is the shorter form of the same animation.
     */
    inner class Fx {
        /**
         * The last 22 styled lines; the whole list is rebuilt into the console text on each add.
         */
        private val lines = ArrayList<CharSequence>()
        var pre = ArrayList<String>()
        var post: ArrayList<String>? = null
        /**
         * The offset printed at the start of each hex line; it advances by 8 per line.
         */
        private var addr = 0L
        var tick = 0
        /**
         * Ticks counted after the verdict; counting starts only once the scripted lines are done
         * and a result exists.
         */
        var hold = 0
        var t0 = 0L
        /**
         * Set by finish on the main thread and read by loop once per tick, so a fast decrypt still
         * waits for the scripted lines.
         */
        var result: Pair<Boolean, () -> Unit>? = null
        /**
         * Volatile because the worker thread writes it while loop reads it on the main thread.
         */
        @Volatile var size: Pair<Int, Int>? = null
        private val fxLoop = FxLoopRunnable(this, this@MainActivity)

        val green = Color.rgb(0x3D, 0xDC, 0x84)
        private val dim = Color.rgb(0x2F, 0x6B, 0x47)
        val bright = Color.rgb(0xE6, 0xFF, 0xE9)
        val red = Color.rgb(0xFF, 0x5C, 0x5C)

        fun start(hasPw: Boolean, hasKf: Boolean) {
            // Removing any queued loop first means a restart never runs two loops at once.
            mainHandler.removeCallbacks(fxLoop); lines.clear(); tick = 0; hold = 0
            post = null; result = null; size = null
            // A multiple of 16 below 2^24, which hexLine prints as seven hex digits.
            addr = Random.nextLong(0, 1L shl 20) shl 4
            t0 = System.currentTimeMillis()
            pre = arrayListOf(
                "#open", "#scan",
                "> keyed permutation ... feistel x6",
                "> read header ......... salt[32] len[4]",
                "> key material ........ " +
                        (if (hasPw) "pw+" else "") + (if (hasKf) "keyfile+" else "") + "master",
                "> argon2id ............ m=128MiB t=4"
            )
            add("coded7 // session " + Integer.toHexString(Random.nextInt()).padStart(8, '0'), dim)
            consoleCard.visibility = View.VISIBLE
            consoleCard.post { scroll.smoothScrollTo(0, consoleCard.top - dp(16)) }
            mainHandler.post(fxLoop)
        }

        // Stored for the loop to pick up at its own pace.
        fun finish(ok: Boolean, then: () -> Unit) { result = ok to then }

        fun add(text: CharSequence, color: Int, bold: Boolean = false, big: Boolean = false) {
            val s = SpannableStringBuilder(text)
            if (text !is Spanned) {
                if (bold) {
                    s.setSpan(ForegroundColorSpan(color), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    s.setSpan(ForegroundColorSpan(color), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            } else if (bold) {
                s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (big) s.setSpan(RelativeSizeSpan(1.9f), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            lines.add(s)
            while (lines.size > 22) lines.removeAt(0)
            console.text = SpannableStringBuilder().apply {
                lines.forEachIndexed { i, line -> if (i > 0) append('\n'); append(line) }
            }
        }

        fun hexLine(): CharSequence {
            // Eight random bytes per line: the offset, the bytes in hex, then an ASCII column
            // where only values 33 to 126 show as characters and all others, including negative
            // signed bytes, become dots.
            val bytes = Random.nextBytes(8)
            return SpannableStringBuilder().apply {
                part("%07x ".format(addr), dim)
                addr += 8
                part(bytes.joinToString(" ") { "%02x".format(it) } + " ", green)
                part(bytes.map { if (it in 33..126) it.toInt().toChar() else '.' }.joinToString(""), dim)
            }
        }

        /**
         * Colours only the text just appended, from the old length to the new one.
         */
        private fun SpannableStringBuilder.part(t: String, color: Int) {
            val s = length
            append(t)
            setSpan(ForegroundColorSpan(color), s, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        /**
         * Each run handles one case, in order. During ticks 1 to pre.size it prints the scripted
         * line, turning a # entry such as #open into > open plus the image size if already known.
         * Next come hex lines while result is null. The first tick with a result prints the
         * verdict. hold then rises each tick, ticks with hold 1 to 6 print nothing, and at hold 7
         * the UI is reset and the callback runs without rescheduling.
         */
        val loop: Runnable = object : Runnable {
            override fun run() {
                tick++
                val r = result
                when {
                    // Scripted lines first, one per tick; "#" entries are step markers.
                    tick <= pre.size -> {
                        val line = pre[tick - 1]
                        if (line.startsWith("#")) {
                            val dims = size?.let { " ${it.first}x${it.second}" } ?: ""
                            add("> " + line.substring(1) + dims, green)
                        } else add(line, green)
                    }
                    // Random keystream lines until the worker reports back.
                    r == null -> add(hexLine(), green)
                    // Show the verdict once, then hand over after a short pause.
                    hold == 0 -> {
                        val ms = System.currentTimeMillis() - t0
                        add(if (r.first) "OK  ${ms}ms" else "FAILED  ${ms}ms",
                            if (r.first) bright else red, bold = true, big = true)
                    }
                    hold > 6 -> {
                        busy = false
                        decryptBtn.isEnabled = true
                        consoleCard.visibility = View.GONE
                        r.second()
                        return
                    }
                }
                // hold only advances after the scripted lines, so the verdict can never appear
                // before them.
                if (r != null && tick > pre.size) hold++
                mainHandler.postDelayed(this, 95)
            }
        }
    }
}
