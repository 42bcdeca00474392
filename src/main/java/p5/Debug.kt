package p5

/** Debug switch: off unless the start turns it on. */
object Debug {
    var enabled: Boolean = false
}
