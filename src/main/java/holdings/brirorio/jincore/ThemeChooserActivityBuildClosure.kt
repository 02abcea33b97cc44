package holdings.brirorio.jincore

internal object ThemeChooserActivityBuildClosure : (String) -> String {
    override fun invoke(id: String) = ThemeCatalog.theme(id).name
}
