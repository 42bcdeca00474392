package xb

import j6.Vector2

/** The scene's walk graph: each node's position (x, z) on the ground plane. */
class Graph(positions: Map<Int, Vector2>) {
    class Node(private val position: Vector2) {
        fun getPosition(): Vector2 = position
    }

    private val nodes: Map<Int, Node> = positions.mapValues { Node(it.value) }

    fun getNode(id: Int): Node = nodes.getValue(id)
}
