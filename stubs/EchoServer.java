/*
 * Stand-in for the web service under test, which is not part of this project.
 * Run as: java stubs/EchoServer.java PORT
 * Listens on 127.0.0.1:PORT and answers a request with status 200 and its body sent back as
 * text/xml; an empty body gets 400.
 */

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

class EchoServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = 200;
            if (body.length == 0) {
                status = 400;
                body = "empty request body".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        System.out.println("EchoServer listening on 127.0.0.1:" + port);
    }

}
