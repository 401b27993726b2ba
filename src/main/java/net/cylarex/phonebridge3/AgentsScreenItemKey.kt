/*
 * Turns a per-item key function into a lookup by list index.
 */
package net.cylarex.phonebridge3

internal class AgentsScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
