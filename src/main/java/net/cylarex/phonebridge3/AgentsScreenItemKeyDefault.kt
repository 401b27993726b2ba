/*
 * Key function that returns null for every item, whatever it is given.
 */
package net.cylarex.phonebridge3

internal object AgentsScreenItemKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
