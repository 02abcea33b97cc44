package stubs;

import com.sun.net.httpserver.HttpServer;

final class UpdateStub {
    private UpdateStub() {}

    static void register(HttpServer https, HttpServer http) {}
}
