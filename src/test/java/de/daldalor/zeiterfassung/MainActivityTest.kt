/*
 * Robolectric tests drive MainActivity through its JavaScript bridge and WebView client, standing
 * in both for the user at the system document picker and for the page. Each test calls a bridge
 * method, and pick() then answers the picker request that call started. The assertions check the
 * picker intent, the written file, the toasts, or the JavaScript evaluated in the WebView. The
 * fields build a fully set-up activity for each test instance, so every test starts with the page
 * loaded and the bridge registered.
 */
package de.daldalor.zeiterfassung

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume, so the WebView has already
     * loaded its page and registered the bridge before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity.findViewById<WebView>(R.id.main))
    /**
     * The cast fails while the test instance is built if the page is given some other object under
     * this name.
     */
    private val bridge = webView.getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    /**
     * Picker answers point at this file, and the cancel test relies on it not existing yet.
     */
    private val file = File(activity.filesDir, "picked")

    /** Answers the document picker that the bridge started with [uri], or cancels it without one. */
    private fun pick(uri: Uri?): Intent {
        // Takes the request the bridge has just started and throws if there is none, so each test
        // must call a bridge method first.
        val started = shadowOf(activity).nextStartedActivityForResult
        val result = uri?.let { Intent().setData(it) }
        // A null uri gives RESULT_CANCELED with no data intent, so pick(null) models the user
        // backing out; any other uri gives RESULT_OK carrying it as data.
        shadowOf(activity).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return started.intent
    }

    /**
     * Only the URL varies; the other fields describe an ordinary main-frame GET that the user
     * tapped.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsThePageWithTheBridge() {
        assertEquals("file:///android_asset/zeiterfassung.html", webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("AndroidBridge") is MainActivity.AndroidBridge)
    }

    @Test
    fun appVersionIsTheManifestsVersionName() {
        assertEquals("1.0", bridge.getAppVersionName())
    }

    @Test
    fun saveBackupWritesTheJsonToThePickedFile() {
        bridge.saveBackup("backup.json", "[{\"note\":\"ä\"}]")
        val intent = pick(Uri.fromFile(file))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.action)
        assertEquals("application/json", intent.type)
        assertEquals("backup.json", intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("[{\"note\":\"ä\"}]", file.readText())
        assertEquals("Backup wurde gespeichert.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveBackupWritesNothingWhenCancelledAndToastsWhenTheFileFails() {
        bridge.saveBackup("backup.json", "[]")
        pick(null)
        assertFalse(file.exists())
        assertNull(ShadowToast.getLatestToast())

        bridge.saveBackup("backup.json", "[]")
        // The path lies beneath a plain file that is not a directory, so opening it for writing
        // fails and the error toast is expected.
        pick(Uri.fromFile(File(file, "missing/backup.json")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backup konnte nicht gespeichert werden"))
    }

    @Test
    fun loadBackupHandsTheFileToThePageAsOneString() {
        file.writeText("[\"a\"]\n")
        bridge.loadBackup()
        val intent = pick(Uri.fromFile(file))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertEquals(listOf("application/json", "text/json", "text/plain"), intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        // The file content, trailing newline included, must arrive escaped as a single JavaScript
        // string literal, so quotes become \" and the newline becomes \n.
        assertEquals("window.receiveAndroidBackup(\"[\\\"a\\\"]\\n\");", webView.lastEvaluatedJavascript)
    }

    @Test
    fun saveCsvWritesTheCsvToThePickedFile() {
        bridge.saveCsv("zeiterfassung-2024-05.csv", "Datum;Stunden\n01.05.2024;8,00")
        val intent = pick(Uri.fromFile(file))
        assertEquals("text/csv", intent.type)
        assertEquals("Datum;Stunden\n01.05.2024;8,00", file.readText())
        assertEquals("CSV wurde gespeichert.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printDocumentPrintsOnlyAfterPreparePrint() {
        // Log entries under this tag serve as the sign that a print job was started.
        val printLogs = { ShadowLog.getLogsForTag("PrintManager").size }
        bridge.printDocument()
        assertEquals("preparePrint();", webView.lastEvaluatedJavascript)
        assertEquals(0, printLogs())
        // Invoking the stored callback plays the page finishing preparePrint(); the zero count
        // before it shows that printing must wait for this.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(1, printLogs())
    }

    @Test
    fun shareTextStartsAChooserWithTheText() {
        bridge.shareText("Stundennachweis Mai/2024")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Stundennachweis Mai/2024", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sharePdfLeavesThePdfLayoutWhenNoSnapshotIsTaken() {
        // Robolectric draws nothing, so no snapshot exists and the bridge must restore the page
        // layout and report the failure.
        bridge.sharePdf("Mai/2024", 1000)
        assertEquals("window.finishPdfShare();", webView.lastEvaluatedJavascript)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PDF konnte nicht erstellt werden"))
    }

    @Test
    fun sharedPdfsGetAUriFromTheFileProvider() {
        val pdf = File(activity.cacheDir, "shared_pdfs/Mai_2024.pdf")
        val uri = androidx.core.content.FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", pdf)
        // The cache subfolder shared_pdfs appears as the path under an authority made of the
        // package name plus .fileprovider.
        assertEquals("content://de.daldalor.zeiterfassung.fileprovider/shared_pdfs/Mai_2024.pdf", uri.toString())
    }

    @Test
    fun linksOutsideTheAssetsGoToOtherApps() {
        val client = webView.webViewClient
        // Asset pages stay in the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(null, request("file:///android_asset/zeiterfassung.html")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://example.org/")))
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).nextStartedActivity.data)
        // From here on, starting an activity that no app handles throws, yet the client must still
        // consume the link without crashing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(null, request("https://example.org/")))
    }
}
