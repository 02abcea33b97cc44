/*
 * Each constant bundles one app's release id, Android applicationId, URL scheme, display label and
 * the route names it answers, all fixed at compile time. The routes are a Set, so a repeated name
 * collapses to one entry and a lookup is a membership test on that entry's own set. Nothing here
 * checks that schemes or packages are unique across entries.
 */
package holdings.brirorio.jincore

/**
 * The registry of Jin apps and the deep-link routes each one answers.
 *
 * The scheme is normally the app name, `jin`-prefixed and lowercased
 * (`Social` → `jinsocial`).
 */
enum class JinApp(
    /** Release id of the app (e.g. `jin-browser-android`). */
    val releaseId: String,
    /** The app's Android `applicationId`. */
    val pkg: String,
    /** The URL scheme this app answers on. */
    val scheme: String,
    /** Human label for picker/log surfaces. */
    val label: String,
    /** The routes this app answers. */
    val routes: Set<String>,
) {
    /**
     * When the label already starts with "Jin", the prefix is not doubled: "Jin Browser" gives
     * jinbrowser, not jinjinbrowser. This is the only entry whose routes leave out "home".
     */
    BROWSER("jin-browser-android", "holdings.brirorio.jinbrowser", "jinbrowser", "Jin Browser",
        setOf("jin-apps", "signin")),
    CAPSA("jin-capsa-android", "holdings.brirorio.capsa", "jincapsa", "Capsa",
        setOf("home", "receive")),
    SCHOOL("jin-school-android", "holdings.brirorio.school", "jinschool", "School",
        setOf("home", "family", "subject", "lesson")),
    SEARCH("jin-search-android", "holdings.brirorio.search", "jinsearch", "Search",
        setOf("home")),
    SOCIAL("jin-social-android", "holdings.brirorio.social", "jinsocial", "Social",
        setOf("home", "following", "groups")),
    MESSENGER("jin-messenger-android", "holdings.brirorio.messenger", "jinmessenger", "Messenger",
        setOf("home", "new")),
    DASHEDGE("jin-dashedge-android", "holdings.brirorio.dashedge", "jindashedge", "DashEdge",
        setOf("home")),
    /**
     * Forestry, Mill and Logging list the same three routes, but each entry owns its own set, so
     * editing one leaves the others unchanged.
     */
    FORESTRY("jin-forestry-android", "holdings.brirorio.forestry", "jinforestry", "Forestry",
        setOf("home", "learning", "production")),
    MILL("jin-mill-android", "holdings.brirorio.mill", "jinmill", "Mill",
        setOf("home", "learning", "production")),
    LOGGING("jin-logging-android", "holdings.brirorio.logging", "jinlogging", "Logging",
        setOf("home", "learning", "production")),
    AGENTS("jin-agents-android", "brirorio.holdings.agents", "jinagents", "Agents",
        setOf("home")),
    SHELL("jin-shell-android", "holdings.brirorio.jinos", "jinshell", "Jin Shell",
        setOf("home")),
    /**
     * Spaces in a multi-word label are dropped from the scheme: "Jin Hive Node" gives jinhivenode.
     */
    HIVENODE("jin-hive-node-android", "holdings.brirorio.hivenode", "jinhivenode", "Jin Hive Node",
        setOf("home")),
    JINCODE("jin-code-android", "holdings.brirorio.jincode", "jincode", "Jin Code",
        setOf("home")),
    /**
     * "pack" also appears under DESIGN. Because routes belong to their entry, the same route on
     * two schemes names two separate targets.
     */
    FOUNDATIONS("jin-foundations-android", "holdings.brirorio.foundations", "jinfoundations", "Foundations",
        setOf("home", "design-packs", "pack", "jinos", "work", "money", "body",
            "reading-course", "reading-lesson", "phone-vision")),
    /**
     * "folders" and "folder" are distinct strings, so each has to be listed for the app to answer
     * it.
     */
    MAIL("jin-mail-android", "holdings.brirorio.jinmail", "jinmail", "Jin Mail",
        setOf("home", "inbox", "message", "compose", "folders", "folder", "search",
            "setup", "settings", "import")),
    JINSTACK("jin-stack-android", "holdings.brirorio.jinstack", "jinstack", "Jin Stack",
        setOf("home")),
    SHOP("jin-shop-android", "holdings.brirorio.shop", "jinshop", "Jin Shop",
        setOf("home", "category", "item", "checkout", "orders", "settings")),
    DESIGN("jin-design-android", "holdings.brirorio.design", "jindesign", "Jin Design",
        setOf("home", "gallery", "pack", "builder", "icons", "shelf", "help")),
    JINFINANCES("jin-finances-android", "holdings.brirorio.jinfinances", "jinfinances", "Jin Finances",
        setOf("home")),
    /**
     * The semicolon ends the constant list, so any new app entry belongs before it.
     */
    JINPOS("jin-pos-android", "holdings.brirorio.jinpos", "jinpos", "Jin POS",
        setOf("home"));
}
