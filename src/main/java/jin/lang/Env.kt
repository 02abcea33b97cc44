package jin.lang

/** A lexical scope. Undeclared reads/writes climb the parent chain. */
class Env(val parent: Env? = null) {
    private val vars = LinkedHashMap<String, JVal>()

    /** Declare in this scope; redefining in the same scope is an error. */
    fun define(name: String, value: JVal, line: Int) {
        if (name in vars) throw JinError(line, "variable '$name' is already defined")
        vars[name] = value
    }

    /** Assigns to the nearest scope that already has [name], or defines it in this scope. */
    fun defineOrSet(name: String, value: JVal) {
        var e: Env? = this
        while (e != null) {
            if (name in e.vars) {
                e.vars[name] = value
                return
            }
            e = e.parent
        }
        // Reached only when no scope in the chain has [name], so the new variable lands in this
        // innermost scope.
        vars[name] = value
    }

    /**
     * Unlike defineOrSet, assigning a name that no scope has is an error, not an implicit
     * declaration.
     */
    fun set(name: String, value: JVal, line: Int) {
        var e: Env? = this
        while (e != null) {
            if (name in e.vars) {
                e.vars[name] = value
                return
            }
            e = e.parent
        }
        throw JinError(line, "undefined variable '$name'")
    }

    fun get(name: String, line: Int): JVal {
        return getIfPresent(name) ?: throw JinError(line, "undefined variable '$name'")
    }

    fun getIfPresent(name: String): JVal? {
        var e: Env? = this
        while (e != null) {
            // The nearest scope wins, so an inner definition shadows an outer one of the same
            // name.
            e.vars[name]?.let { return it }
            e = e.parent
        }
        return null
    }
}
