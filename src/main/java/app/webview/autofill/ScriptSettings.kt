/*
 * Process-wide inputs for building the script, and the selector map is one shared HashMap whose
 * entries persist for every caller.
 */
package app.webview.autofill

/**
 * Values the autofill script is built from: the reference number, the biller, and the biller's
 * field selectors keyed by biller name plus a suffix.
 */
object ScriptSettings {
    @JvmField var refNo: String = ""
    @JvmField var billerName: String = ""
    @JvmField val selectors: MutableMap<String, String> = HashMap()
}
