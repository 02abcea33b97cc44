/*
 * Removes and returns the last item of a list, changing that list in place.
 */
package jin.lang

internal object PopBuiltin : (List<JVal>, Int) -> JVal {
    override fun invoke(args: List<JVal>, line: Int): JVal {
        val l = args[0] as? JVal.JList
            ?: throw JinError(line, "pop() expects a list")
        // Checked first so an empty list gives a JinError rather than removeAt's exception.
        if (l.items.isEmpty()) throw JinError(line, "pop() on an empty list")
        return l.items.removeAt(l.items.size - 1)
    }
}
