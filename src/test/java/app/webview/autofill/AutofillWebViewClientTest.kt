/*
 * Checks the autofill client's page callbacks through Robolectric, where each test sets the shared
 * AutofillState, loads a page, runs the main looper and inspects the last script the WebView
 * evaluated. setUp installs a fresh client and resets the three flags, because AutofillState is a
 * process-wide object that earlier tests may have changed. The cases cover the progress bar,
 * splitting a LESCO reference into three form fields, a one-time submit click, escaping for a
 * single-field biller, and the inputs that produce no script.
 */
package app.webview.autofill

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AutofillWebViewClientTest {
    private val progressBar = ProgressBar(RuntimeEnvironment.getApplication())
    private val webView = WebView(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        webView.webViewClient = AutofillWebViewClient(progressBar)
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        AutofillState.active = true
        AutofillState.pending = true
        AutofillState.clickSubmit = false
    }

    /**
     * Returns null when the client evaluated nothing during this load, which the last test relies
     * on.
     */
    private fun load(biller: String, refNo: String): String? {
        AutofillState.billerName = biller
        AutofillState.refNo = refNo
        webView.loadUrl("https://example.invalid/")
        ShadowLooper.idleMainLooper()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun progressBarShowsWhileLoadingAndHidesAfter() {
        webView.webViewClient.onPageStarted(webView, "https://example.invalid/", null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        AutofillState.active = false
        load("LESCO", "")
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun lescoReferenceIsSplitIntoBatchSubdivisionAndReference() {
        // The 15 digits split as 12 | 34567 | 1234567, giving two for the batch, five for the
        // subdivision and seven for the reference, so the final 9 lands in no field.
        val script = load("LESCO", "123456712345679")!!
        assertTrue(script.contains("elements['txtBatchNo'].value='12';"))
        assertTrue(script.contains("elements['txtSubDiv'].value='34567';"))
        assertTrue(script.contains("elements['txtRefNo'].value='1234567';"))
        assertTrue(script.endsWith("})();") && !script.contains("click()"))
        // A five-digit reference still fills the first two fields, as 12 and 345, and leaves the
        // reference empty.
        val short = load("LESCO", "12345")!!
        assertTrue(short.contains("txtSubDiv'].value='345';") && short.contains("txtRefNo'].value='';"))
    }

    @Test
    fun submitIsClickedOnceAfterFilling() {
        AutofillState.clickSubmit = true
        val script = load("LESCO", "12345671234567")!!
        assertTrue(script.endsWith("'1234567';document.forms['form1'].elements['btnViewBill'].click();})();"))
        // One fill with a click clears both pending and clickSubmit, so the click happens once.
        assertFalse(AutofillState.pending || AutofillState.clickSubmit)
        AutofillState.pending = true
        assertFalse(load("LESCO", "12345671234567")!!.contains("click()"))
    }

    @Test
    fun oneFieldBillerTakesWholeEscapedReference() {
        // In the script, the quote and the backslash of 12'34\5 are each preceded by a backslash.
        val script = load("SNGPL", "12'34\\5")!!
        assertTrue(script.contains("document.getElementById('consumer').value='12\\'34\\\\5';"))
    }

    @Test
    fun nothingIsEvaluatedWhenOffOrEmptyAndBlankGivesEmptyScript() {
        // Being off, an empty reference and not being pending each evaluate nothing, while a blank
        // reference evaluates an empty script.
        AutofillState.active = false
        assertNull(load("SSGC", "123"))
        AutofillState.active = true
        assertNull(load("SSGC", ""))
        AutofillState.pending = false
        assertNull(load("SSGC", "123"))
        AutofillState.pending = true
        assertEquals("", load("SSGC", "  "))
    }
}
