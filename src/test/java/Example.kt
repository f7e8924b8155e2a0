/*
 * Prints the outcome of driving the autofill client, a context chain and the two ignorers with
 * inputs read from system properties, each of which has a default. The autofill test fills the
 * shared AutofillState before loading a page, lets the main looper run the page callbacks, and
 * then reads back the progress bar, the last evaluated script and the flags. The context test
 * builds a chain from a comma-separated list and exercises lookup, removal and order-independent
 * equality.
 */
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import app.webview.autofill.AutofillState
import app.webview.autofill.AutofillWebViewClient
import k.m.CombinedContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.ThrowableIgnorer
import kotlin.coroutines.CoroutineContext

/**
 * Runs the client, the context chain and the ignorers once on the values given with -D;
 * Robolectric stands in for Android's WebView.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun autofill() {
        val context = RuntimeEnvironment.getApplication()
        val progressBar = ProgressBar(context)
        val webView = WebView(context)
        webView.webViewClient = AutofillWebViewClient(progressBar)
        AutofillState.billerName = System.getProperty("biller", "LESCO")
        AutofillState.refNo = System.getProperty("refNo", "12345671234567")
        AutofillState.clickSubmit = System.getProperty("clickSubmit", "false").toBoolean()
        AutofillState.active = true
        AutofillState.pending = true
        // Makes Robolectric's shadow WebView call the client's page-load callbacks when a URL is
        // loaded, so loadUrl reaches the client.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(System.getProperty("url", "https://example.invalid/"))
        // Runs the queued main-thread work so that the callbacks have finished before the results
        // are read.
        ShadowLooper.idleMainLooper()
        println("progress bar: " + if (progressBar.visibility == View.GONE) "hidden" else "shown")
        println("script: " + shadowOf(webView).lastEvaluatedJavascript)
        println("pending: ${AutofillState.pending}, clickSubmit: ${AutofillState.clickSubmit}")
    }

    @Test
    fun context() {
        val names = System.getProperty("elements", "a,b,c").split(",")
        val chain = chain(names)
        // A single name yields a bare Named rather than a CombinedContext, so the size is printed
        // as 1.
        println("chain: $chain, size(): ${(chain as? CombinedContext)?.size() ?: 1}")
        println("lookup ${names.last()}: ${chain[Name(names.last())]}")
        val remove = System.getProperty("remove", names.first())
        println("minusKey $remove: ${chain.minusKey(Name(remove))}")
        // The reversed list nests the same elements differently, and equals compares by key, so
        // this prints true.
        println("equals reversed: ${chain == chain(names.reversed())}")
    }

    @Test
    fun ignore() {
        val error = RuntimeException(System.getProperty("message", "boom"))
        println("IGNORE_FIRST: " + ThrowableIgnorer.IGNORE_FIRST.invoke(error))
        println("IGNORE_SECOND: " + ThrowableIgnorer.IGNORE_SECOND.invoke(error))
    }

    /**
     * The first name becomes the leftmost element and each later name wraps the chain so far, so
     * a,b,c gives CombinedContext(CombinedContext(a, b), c).
     */
    private fun chain(names: List<String>): CoroutineContext =
        names.drop(1).fold<String, CoroutineContext>(Named(names[0])) { left, name -> CombinedContext(left, Named(name)) }

    data class Name(val name: String) : CoroutineContext.Key<Named>

    /** The caller's element: one per name, keyed by that name. */
    data class Named(val name: String) : CoroutineContext.Element {
        override val key get() = Name(name)
        override fun toString() = name
    }
}
