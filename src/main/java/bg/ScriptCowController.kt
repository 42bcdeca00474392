package bg

import p5.Debug
import p5.Logger

class ScriptCowController(private val subScript: Any?) {
    /** Why the script was stopped; null while it runs. */
    var abortReason: Int? = null
        private set

    fun getSubScript(): Any? = subScript

    fun abort(reason: Int) {
        abortReason = reason
        if (Debug.enabled) Logger.i("===script.abort($reason)")
    }
}
