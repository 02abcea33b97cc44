package holdings.brirorio.jincore

object JinScreenActivityEffectiveChoiceClosure : (String) -> Boolean {
    override fun invoke(id: String): Boolean = ThemeCatalog.all().any { it.id == id }
}
