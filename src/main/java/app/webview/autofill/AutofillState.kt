/*
 * Process-wide autofill request held in plain mutable fields with no synchronization, so every
 * reader and writer shares one copy and each test must set the flags afresh.
 */
package app.webview.autofill

/**
 * What the client is asked to fill: the biller whose form is on the page and the customer's
 * reference number. Off and empty until the caller turns autofill on.
 */
object AutofillState {
    @JvmField var active: Boolean = false
    @JvmField var pending: Boolean = false
    @JvmField var clickSubmit: Boolean = false
    @JvmField var refNo: String = ""
    @JvmField var billerName: String = ""
}
