package jin.lang

internal object BuiltinsInstallBuiltinsClosure4 : (List<JVal>, Int) -> JVal {
    override fun invoke(args: List<JVal>, line: Int): JVal = JVal.Bool(isTruthy(args[0]))
}
