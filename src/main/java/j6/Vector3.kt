package j6

/** A vector (x, y, z) whose values() is its backing array, so writing to it changes the vector. */
class Vector3(x: Float, y: Float, z: Float) {
    private val data: FloatArray = floatArrayOf(x, y, z)

    fun values(): FloatArray = data
}
