/*
 * rrweb node type codes; code() returns value unchanged.
 */
package app.replay

/** rrweb serialized node types. */
enum class NodeType(val value: Int) {
    Document(0), DocumentType(1), Element(2), Text(3), CDATA(4), Comment(5);

    fun code(): Int = value
}
