package jin.lang

// Function forms of the Value.kt extensions (a separate file, so their JVM names do not clash).
fun display(v: JVal): String = v.display()
fun typeName(v: JVal): String = v.typeName()
fun isTruthy(v: JVal): Boolean = v.isTruthy()
