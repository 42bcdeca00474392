package xb

/**
 * An actor's model in the scene: its name, its place on the ground plane, its script and the walk
 * graph it stands on. The skeleton stands in for the renderer's: loading it reads no model data, it
 * only marks the skeleton loaded for the variant and runs what waits in runWhenReady.
 */
class ActorModel(
    val name: String,
    val graph: Graph,
    var worldX: Float = 0f,
    var worldZ: Float = 0f,
    var script: Any? = null
) {
    class Skeleton {
        var isLoaded: Boolean = false
        var variant: Int = 0
    }

    private val skeleton: Skeleton = Skeleton()
    private val waiting: MutableList<() -> Unit> = mutableListOf()

    fun getSkeleton(): Skeleton = skeleton

    /** Runs block at once when the skeleton is loaded, else as soon as it loads. */
    fun runWhenReady(block: () -> Unit) {
        if (skeleton.isLoaded) block() else waiting.add(block)
    }

    fun loadSkeleton(variant: Int) {
        skeleton.variant = variant
        skeleton.isLoaded = true
        waiting.forEach { it() }
        waiting.clear()
    }
}
