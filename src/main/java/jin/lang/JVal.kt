/*
 * Defines the runtime values Jin code works with. Numbers, strings, booleans, lists and maps
 * compare by content and print through display. Functions, host objects and natives keep identity
 * equality.
 */
package jin.lang

/**
 * Runtime values for Jin. Numbers are Doubles.
 */
sealed class JVal {
    class Num(val v: Double) : JVal() { override fun equals(other: Any?) = other is Num && v == other.v; override fun hashCode() = v.hashCode(); override fun toString() = display(this) }
    class Str(val s: String) : JVal() { override fun equals(other: Any?) = other is Str && s == other.s; override fun hashCode() = s.hashCode(); override fun toString() = display(this) }
    class Bool(val b: Boolean) : JVal() { override fun equals(other: Any?) = other is Bool && b == other.b; override fun hashCode() = b.hashCode(); override fun toString() = display(this) }
    class JList(val items: MutableList<JVal>) : JVal() { override fun equals(other: Any?) = other is JList && items == other.items; override fun hashCode() = items.hashCode(); override fun toString() = display(this) }
    /**
     * Insertion order is kept for display, but map equality ignores order.
     */
    class JMap(val entries: LinkedHashMap<String, JVal>) : JVal() { override fun equals(other: Any?) = other is JMap && entries == other.entries; override fun hashCode() = entries.hashCode(); override fun toString() = display(this) }
    /**
     * The closure is the Env captured at definition, which the body runs against.
     */
    class Fn(val name: String, val params: List<String>, val body: List<Stmt>, val closure: Env) : JVal()
    class HostObj(val methods: Map<String, Native>) : JVal()
    class Native(val name: String, val arity: Int, val fn: (List<JVal>, Int) -> JVal) : JVal()
    /**
     * A single shared marker for no value; the backend call turns it into an empty text/plain 200
     * response.
     */
    object Missing : JVal() { override fun toString() = "missing" }
}
