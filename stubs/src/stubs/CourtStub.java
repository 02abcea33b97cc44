package stubs;

import com.sun.net.httpserver.HttpServer;

final class CourtStub {
    private CourtStub() {}

    static void register(HttpServer https) {}
}
