// Stand-in for the app's remote server (the info file, the APKs and the patch zips that it names):
// a small static file server on 127.0.0.1 that serves the files under one folder and answers 404 for what it lacks.
// Start it alone with: java stubs/remote/RemoteServer.java FOLDER [PORT]
package remote;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RemoteServer
{
    private final HttpServer server;

    public RemoteServer(Path folder, int port) throws IOException
    {
        final Path root = folder.toAbsolutePath().normalize();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange ->
        {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();

            if(!file.startsWith(root) || !Files.isRegularFile(file))
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.sendResponseHeaders(200, Files.size(file));

                try(OutputStream body = exchange.getResponseBody())
                {
                    Files.copy(file, body);
                }
            }

            exchange.close();
        });
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        RemoteServer server = new RemoteServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + server.url(""));
    }
}
