/*
 * Hosts a local HTML time-tracking page in a WebView and gives its JavaScript access to Android
 * file, print and share features through a bridge object. For saving, a bridge call stores the
 * text in a pending field and opens a system document picker. The matching result callback then
 * takes that text, clears the field and writes it to the chosen URI. For loading, the picked file
 * is read and handed back to the page through a global JavaScript function. For PDF sharing, the
 * rendered page is captured, cut into fixed-size pages in the cache directory and offered to a
 * share chooser.
 */
package de.daldalor.zeiterfassung

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import org.json.JSONObject
import android.print.PrintManager

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. Bridge calls and picker callbacks all use it, so none may run before
     * onCreate.
     */
    private lateinit var webView: WebView

    // Temporärer Speicher für den zuletzt gesicherten JSON-Text, bis Android den Zielort gewählt hat.
    private var pendingBackupText: String? = null
    /**
     * Works like pendingBackupText: saveCsv sets it just before the picker opens, and the
     * createCsvFile callback reads it once.
     */
    private var pendingCsvText: String? = null

    /**
     * Launchers are registered as field initializers because AndroidX requires registration before
     * the activity is started.
     */
    private val createBackupFile = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        val backupText = pendingBackupText
        // Cleared before the uri check, so a cancelled picker does not leave stale text behind for
        // a later save.
        pendingBackupText = null

        if (uri == null) {
            return@registerForActivityResult
        }

        if (backupText == null) {
            Toast.makeText(this, "Keine Backup-Daten vorhanden.", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }

        try {
            // `use` yields Unit, so the elvis throws only when openOutputStream returns null. The
            // catch below then reports it as a toast.
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(backupText.toByteArray(Charsets.UTF_8))
            } ?: throw IllegalStateException("Datei konnte nicht geöffnet werden.")

            Toast.makeText(this, "Backup wurde gespeichert.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Backup konnte nicht gespeichert werden: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private val openBackupFile = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) {
            return@registerForActivityResult
        }

        try {
            val json = contentResolver.openInputStream(uri)?.use { inputStream ->
                inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } ?: throw IllegalStateException("Datei konnte nicht gelesen werden.")

            // Turns the file contents into a quoted, escaped string literal so it can be embedded
            // in the script. For example, a"b becomes "a\"b".
            val quoted = JSONObject.quote(json)
            // The page must define window.receiveAndroidBackup. Otherwise the call fails inside
            // the page, and nothing reports it here.
            webView.evaluateJavascript("window.receiveAndroidBackup($quoted);", null)
        } catch (e: Exception) {
            Toast.makeText(this, "Backup konnte nicht geladen werden: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private val createCsvFile = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        val csvText = pendingCsvText
        pendingCsvText = null

        if (uri == null) {
            return@registerForActivityResult
        }

        if (csvText == null) {
            Toast.makeText(this, "Keine CSV-Daten vorhanden.", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }

        try {
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(csvText.toByteArray(Charsets.UTF_8))
            } ?: throw IllegalStateException("Datei konnte nicht geöffnet werden.")

            Toast.makeText(this, "CSV wurde gespeichert.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "CSV konnte nicht gespeichert werden: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The WebView calls these methods on a background thread. Every method that touches the UI,
     * the launchers or the pending fields therefore posts its work with runOnUiThread.
     */
    inner class AndroidBridge {

        @JavascriptInterface
        @Throws(PackageManager.NameNotFoundException::class)
        fun getAppVersionName(): String {
            // Returns an empty string when the package has no version name.
            return packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        }

        @JavascriptInterface
        fun saveBackup(filename: String, json: String) {
            runOnUiThread {
                // The pending text is set in the same UI-thread block as the launch, so the result
                // callback sees exactly this json.
                pendingBackupText = json
                createBackupFile.launch(filename)
            }
        }

        @JavascriptInterface
        fun loadBackup() {
            runOnUiThread {
                // The picker accepts files typed as any of these three MIME types.
                openBackupFile.launch(
                    arrayOf("application/json", "text/json", "text/plain")
                )
            }
        }

        @JavascriptInterface
        fun saveCsv(filename: String, csv: String) {
            runOnUiThread {
                pendingCsvText = csv
                createCsvFile.launch(filename)
            }
        }

        @JavascriptInterface
        fun printDocument() {
            runOnUiThread {
                // preparePrint runs first. The print job starts only in the evaluation callback,
                // after the script has finished.
                webView.evaluateJavascript("preparePrint();") {
                    startPrintJob()
                }
            }
        }

        @JavascriptInterface
        fun sharePdf(filename: String, contentHeightPx: Int) {
            runOnUiThread {
                createAndSharePdf(filename, contentHeightPx)
            }
        }

        @JavascriptInterface
        fun shareText(text: String) {
            runOnUiThread {
                try {
                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Zeiterfassung Plus")
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    // If no app can handle the intent or the launch fails, the catch shows a
                    // toast.
                    startActivity(Intent.createChooser(sendIntent, "Zeiterfassung Plus teilen"))
                } catch (e: Exception) {
                    Toast.makeText(
                        this@MainActivity,
                        "Teilen konnte nicht geöffnet werden: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun startPrintJob() {
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // The adapter prints what the WebView currently shows, including any changes made by
        // preparePrint.
        val adapter = webView.createPrintDocumentAdapter("Zeiterfassung Plus")
        printManager.print("Zeiterfassung Plus", adapter, null)
    }

    private fun createAndSharePdf(requestedFilename: String, contentHeightPx: Int) {
        // A blank name falls back to the default. The characters \ / : * ? " < > | become
        // underscores, and ".pdf" is added unless the name already ends with it in any case. For
        // example, "Mai/Juni" becomes "Mai_Juni.pdf".
        val filename = requestedFilename
            .ifBlank { "Zeiterfassung_Plus.pdf" }
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .let { if (it.endsWith(".pdf", ignoreCase = true)) it else "$it.pdf" }

        try {
            // Captures the whole document, not just the visible part. This depends on
            // enableSlowWholeDocumentDraw in onCreate. The page is told to finish straight after
            // the capture, and the catch tells it again, so finishPdfShare can run twice on
            // failure.
            val picture = webView.capturePicture()
            webView.evaluateJavascript("window.finishPdfShare();", null)

            if (picture.width <= 0 || picture.height <= 0) {
                throw IllegalStateException("Die PDF-Ansicht konnte nicht erfasst werden.")
            }

            // Files go into a cache subfolder. A repeated share with the same name overwrites the
            // earlier file.
            val shareDir = File(cacheDir, "shared_pdfs").apply { mkdirs() }
            val outputFile = File(shareDir, filename)
            val sourceWidth = picture.width.toFloat()
            // The height is the smaller of the picture height and contentHeightPx, with
            // contentHeightPx raised to at least 1.
            val sourceHeight = picture.height.toFloat().coerceAtMost(contentHeightPx.coerceAtLeast(1).toFloat())
            val pageWidth = 595
            val pageHeight = 842
            val margin = 36
            val contentWidth = pageWidth - margin * 2
            val contentHeight = pageHeight - margin * 2
            // The scale maps the source width onto the 523-unit content width. For example, 1046
            // px gives a scale of 0.5.
            val scale = contentWidth / sourceWidth
            // Each page holds 770 units of scaled content. With a height of 3000 px and a scale of
            // 0.5, 1500 / 770 ≈ 1.95, so 2 pages.
            val pageCount = ceil(sourceHeight * scale / contentHeight).toInt().coerceAtLeast(1)
            val pdfDocument = PdfDocument()

            try {
                for (index in 0 until pageCount) {
                    val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create()
                    val page = pdfDocument.startPage(pageInfo)
                    val canvas = page.canvas
                    canvas.drawColor(Color.WHITE)
                    canvas.save()
                    // Clipping to the content box stops the parts of the picture above and below
                    // this page's slice from drawing into the margins.
                    canvas.clipRect(
                        margin.toFloat(),
                        margin.toFloat(),
                        (margin + contentWidth).toFloat(),
                        (margin + contentHeight).toFloat()
                    )
                    canvas.translate(margin.toFloat(), margin.toFloat())
                    canvas.scale(scale, scale)
                    // The translate is applied after the scale, so it is in source pixels. On page
                    // index 1 at scale 0.5, the picture shifts up by 1540 px, which is 770 units
                    // on the page.
                    canvas.translate(0f, -(index * contentHeight.toFloat() / scale))
                    picture.draw(canvas)
                    // Restores the clip and transform saved above before the page is finished.
                    canvas.restore()
                    pdfDocument.finishPage(page)
                }

                FileOutputStream(outputFile).use { outputStream ->
                    pdfDocument.writeTo(outputStream)
                }
            } finally {
                // Closes the document in a finally block, so its resources are released even when
                // writing the file fails.
                pdfDocument.close()
            }

            sharePdfFile(outputFile)
        } catch (e: Exception) {
            webView.evaluateJavascript("window.finishPdfShare();", null)
            Toast.makeText(this, "PDF konnte nicht erstellt werden: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun sharePdfFile(file: File) {
        try {
            // Converts the cache file into a content URI that the receiving app can open.
            val pdfUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_SUBJECT, "Zeiterfassung Plus")
                putExtra(Intent.EXTRA_TEXT, "Zeiterfassung Plus – PDF-Stundennachweis")
                putExtra(Intent.EXTRA_STREAM, pdfUri)
                // The ClipData, together with FLAG_GRANT_READ_URI_PERMISSION, carries the read
                // grant for the URI through the chooser to the app the user picks.
                clipData = ClipData.newRawUri("Zeiterfassung Plus PDF", pdfUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(sendIntent, "PDF teilen"))
        } catch (e: Exception) {
            Toast.makeText(this, "PDF konnte nicht geteilt werden: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be called before any WebView is created, so it comes before setContentView
        // inflates the layout.
        WebView.enableSlowWholeDocumentDraw()
        setContentView(R.layout.activity_main)

        val rootLayout = findViewById<View>(R.id.root)
        webView = findViewById<WebView>(R.id.main)

        // ===== Edge-to-Edge: Systemleisten abrufen =====
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the root by the system bar sizes so the WebView is not drawn under them. The
            // insets are returned unconsumed.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // ===== WebView konfigurieren =====
        webView.settings.apply {
            javaScriptEnabled = true
            // Lets the page use localStorage and sessionStorage.
            domStorageEnabled = true
        }

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Without a request URL, returning false lets the WebView handle the load itself.
                val uri = request?.url ?: return false
                val uriText = uri.toString()

                // Lokale App-Dateien normal in der App anzeigen.
                if (uriText.startsWith("file:///android_asset/")) {
                    return false
                }

                // Externe Links bewusst auslagern, statt sie in der App-WebView zu öffnen.
                try {
                    // If no app can open the link, the exception is swallowed and the click does
                    // nothing. Either way, returning true keeps external pages out of this
                    // WebView.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) {
                }
                return true
            }
        }

        // ===== JavaScript-Interface für Android-/Datei-Funktionen =====
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        // ===== HTML aus /assets/ aufrufen =====
        webView.loadUrl("file:///android_asset/zeiterfassung.html")
    }

    override fun onDestroy() {
        // The bridge is removed and the WebView destroyed before super.onDestroy, so the page can
        // no longer call into this activity once it is torn down.
        webView.removeJavascriptInterface("AndroidBridge")
        webView.destroy()
        super.onDestroy()
    }
}
