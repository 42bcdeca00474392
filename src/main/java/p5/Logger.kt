/*
 * Writes info messages to standard output, one line each.
 */
package p5

object Logger {
    fun i(message: String) {
        println(message)
    }
}
