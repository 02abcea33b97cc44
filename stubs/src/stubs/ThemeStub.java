package stubs;

import com.sun.net.httpserver.HttpServer;

final class ThemeStub {
    private ThemeStub() {}

    static void register(HttpServer https) {}
}
