/*
 * Stand-in for the program's website, which can't be reached here: a small HTTP server that
 * serves the files under stubs/site/ by their path, to a request for any host, and answers 404
 * for a file it doesn't have. Run it from the project's root with
 *     java stubs/ReleaseSite.java PORT
 * and start the program with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT, so that its
 * requests for the website reach this server.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

class ReleaseSite
{
    /**
     * Start the server.
     * 
     * @param   args    the port to listen on
     * @throws  IOException if the server can't start
     */
    public static void main(final String[] args) throws IOException
    {
        final Path site = Paths.get("stubs", "site");
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            // A proxy request names the whole URL; only its path picks the file.
            final Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
            final boolean found = Files.isRegularFile(file);
            final byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try(OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + site.toAbsolutePath() + " on port " + args[0]);
    } // main
    
} // ReleaseSite

// end of file
