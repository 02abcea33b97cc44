/*
 * Returns JVal.Bool of isTruthy on the first argument, ignoring any others.
 */
package jin.lang

internal object BoolBuiltin : (List<JVal>, Int) -> JVal {
    override fun invoke(args: List<JVal>, line: Int): JVal = JVal.Bool(isTruthy(args[0]))
}
