package holdings.brirorio.jincore;

public final class R {
    private R() {}
}
