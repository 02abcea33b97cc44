/*
 * Returns typeName of the first argument as a Str value.
 */
package jin.lang

internal object TypeBuiltin : (List<JVal>, Int) -> JVal {
    override fun invoke(args: List<JVal>, line: Int): JVal = JVal.Str(typeName(args[0]))
}
