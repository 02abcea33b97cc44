package stubs;

import com.sun.net.httpserver.HttpServer;

final class HiveStub {
    private HiveStub() {}

    static void register(HttpServer https) {}
}
