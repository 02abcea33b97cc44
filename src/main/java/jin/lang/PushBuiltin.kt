/*
 * Appends the second argument to the list in place and returns the same list object.
 */
package jin.lang

internal object PushBuiltin : (List<JVal>, Int) -> JVal {
    override fun invoke(args: List<JVal>, line: Int): JVal {
        val l = args[0] as? JVal.JList
            ?: throw JinError(line, "push() expects a list")
        l.items.add(args[1])
        return l
    }
}
