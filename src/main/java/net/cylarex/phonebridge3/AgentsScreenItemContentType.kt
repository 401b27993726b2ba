/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package net.cylarex.phonebridge3

internal class AgentsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
