// Stands in for the Ixtario APM ingestion service on 127.0.0.1: takes POST /v1/logs, answers 401
// to a wrong X-API-Key, else prints the body and answers 200. Run: java stubs/IngestionServer.java <port> <apiKey>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class IngestionServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/logs", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            boolean allowed = args[1].equals(exchange.getRequestHeaders().getFirst("X-API-Key"));
            System.out.println(allowed ? body : "answered 401");
            exchange.sendResponseHeaders(allowed ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
    }
}
