/*
 * Lists a map's keys as a new JList of Str values, in the map's iteration order.
 */
package jin.lang

internal object KeysBuiltin : (List<JVal>, Int) -> JVal {
    override fun invoke(args: List<JVal>, line: Int): JVal {
        val m = args[0] as? JVal.JMap
            ?: throw JinError(line, "keys() expects a map")
        return JVal.JList(m.entries.keys.mapTo(ArrayList<JVal>()) { JVal.Str(it) })
    }
}
