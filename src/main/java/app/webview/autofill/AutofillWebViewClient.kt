/*
 * Fills a biller's web form after each page load by injecting JavaScript into the WebView, and
 * shows a progress bar while a page loads. When a page finishes and the shared AutofillState flags
 * ask for it, the biller name and reference are copied into ScriptSettings. A JavaScript selector
 * expression for each form element is then registered under a key made from the biller name. From
 * those expressions a script is built that focuses and fills the inputs and may click submit. The
 * clickSubmit flag is reset once the click is added, so each request presses submit on at most one
 * load.
 */
package app.webview.autofill

import android.graphics.Bitmap
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/**
 * The progress bar is made visible in onPageStarted and hidden in onPageFinished.
 */
class AutofillWebViewClient(@JvmField val progressBar: ProgressBar) : WebViewClient() {

    /**
     * Injection runs only when autofill is active and either a fill is pending or a submit click
     * was requested. Otherwise the method only hides the progress bar.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        view?.requestFocus(View.FOCUS_DOWN)
        if (AutofillState.active && (AutofillState.pending || AutofillState.clickSubmit)){
            // A submit request clears pending, so loads after the submitted page are not filled
            // again unless pending is set once more.
            if (AutofillState.clickSubmit)
                AutofillState.pending = false
            // An empty reference skips the whole injection and leaves ScriptSettings unchanged.
            if (AutofillState.refNo.length > 0) {
                ScriptSettings.refNo = AutofillState.refNo
                ScriptSettings.billerName = AutofillState.billerName
                // Each key is the biller name plus a suffix, so for example "SSGC" stores
                // "SSGC_elRefNoInput" and "SSGC_elBtnSubmit". Writing into the shared map on every
                // load overwrites the same keys. Biller names not listed here add no entries.
                with (ScriptSettings.selectors) {
                    when (ScriptSettings.billerName) {
                        "LESCO" -> {
                            // Only LESCO registers batch and subdivision inputs, which the LESCO
                            // branch of the script below relies on.
                            this[ScriptSettings.billerName + "_elBatchInput"] = "document.forms['form1'].elements['txtBatchNo']"
                            this[ScriptSettings.billerName + "_elSdivInput"] = "document.forms['form1'].elements['txtSubDiv']"
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.forms['form1'].elements['txtRefNo']"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.forms['form1'].elements['btnViewBill']"
                        }
                        "SNGPL" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('consumer')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.querySelector('div.page.mm-page.mm-slideout section.page-content:nth-child(10) div.container div.row div.col-md-9 form:nth-child(3) div.form-btn.mb-3 > button.submit')"
                        }
                        "WASA HYDERABAD" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('consumer')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.getElementById('btnSend')"
                        }
                        "KWSB KARACHI" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('ctl00_ContentPlaceHolder1_Updatable1_ConsumerNumberFormInput_ConsumerNumberFormInput_Txt')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.getElementById('ctl00_ContentPlaceHolder1_Updatable1_DuplicateButton')"
                        }
                        "WASA LAHORE" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('ctl00_MainContent_txtAccountNo')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.getElementById('ctl00_MainContent_btnSubmit')"
                        }
                        "SSGC" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('b')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.querySelector(\"div > form > p > input[type='submit']\")"
                        }
                        "WSSP PESHAWAR" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('consumer_id')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.getElementById('btn_online_bill_print')"
                        }
                        "WASA RAWALPINDI" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('C_Code')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.querySelector('input[type=\"submit\"]')"
                        }
                        "WASA FAISALABAD" -> {
                            this[ScriptSettings.billerName + "_elRefNoInput"] = "document.getElementById('accountId')"
                            this[ScriptSettings.billerName + "_elBtnSubmit"] = "document.getElementById('BillDetail')"
                        }
                    }
                }
                // A reference made only of whitespace passes the length check above but yields an
                // empty script here.
                val javascript = if(ScriptSettings.refNo.isNotBlank() && ScriptSettings.refNo.length > 0) {
                    // The LESCO reference is split across three fields. For example,
                    // "12345671234567" gives batch "12", subdivision "34567" and reference
                    // "1234567". A shorter reference leaves the later fields short or empty, and
                    // characters after index 14 are ignored.
                    if (ScriptSettings.billerName == "LESCO") {
                        """
                javascript: (function(){
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elBatchInput"]}.focus();
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elBatchInput"]}.value='${jsEscape(ScriptSettings.refNo.take(2))}';
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elSdivInput"]}.focus();
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elSdivInput"]}.value='${jsEscape(ScriptSettings.refNo.drop(2).take(5))}';
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elRefNoInput"]}.focus();
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elRefNoInput"]}.value='${jsEscape(ScriptSettings.refNo.drop(7).take(7))}';
            """.trimIndent()
                    } else {
                        """
                javascript: (function(){
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elRefNoInput"]}.focus();
                    ${ScriptSettings.selectors[ScriptSettings.billerName + "_elRefNoInput"]}.value='${jsEscape(ScriptSettings.refNo)}';
            """.trimIndent()
                    }.run {
                        // Both templates leave the anonymous function open, so the optional click
                        // can be appended inside its body before it is closed.
                        var script = this
                        if (AutofillState.clickSubmit) {
                            // Resetting clickSubmit here means a later page finish fills the
                            // fields without clicking again.
                            AutofillState.clickSubmit = false
                            script += "${ScriptSettings.selectors[ScriptSettings.billerName + "_elBtnSubmit"]}.click();"
                        }
                        // Closes and invokes the function opened in the template. For example, a
                        // non-LESCO reference "123" without submit gives a body that focuses the
                        // input and sets its value to '123', followed by "})();".
                        script + "})();"
                    }
                }
                else ""
                // The script's return value is not used; EmptyValueCallback discards it.
                view!!.evaluateJavascript(javascript, EmptyValueCallback)
            }
        }
        // Hidden on every finished load, whether or not autofill ran, which pairs with the show in
        // onPageStarted.
        progressBar.visibility = View.GONE
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Each navigation shows the bar again until the matching onPageFinished.
        progressBar.visibility = View.VISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Errors are passed to the base class only, so the progress bar keeps whatever state it
        // has until a page finishes.
        super.onReceivedError(view, request, error)
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private fun jsEscape(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Shared stateless callback passed to evaluateJavascript that ignores the result string,
     * including null.
     */
    object EmptyValueCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
        }
    }
}
