/*
 * Holds an immutable 2D point; coords returns a new array each call.
 */
package j6

data class Vector2(val x: Float, val y: Float) {
    fun coords(): FloatArray = floatArrayOf(x, y)
}
