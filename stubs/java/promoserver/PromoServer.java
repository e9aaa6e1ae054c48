// Stand-in for the cross-promotion server, which can't be had here: a small HTTP server on
// 127.0.0.1 that serves the files of the folder it is given, with 404 for what it lacks.
// CrossPromotionUtil is pointed at it by the system property "crosspromo.url".
// Run alone: java -cp target/classes promoserver.PromoServer <folder> <port>
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PromoServer
{
    private final HttpServer mServer;

    public PromoServer(File folder, int port) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", new FolderHandler(folder));
    }

    public void start()
    {
        mServer.start();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    static class FolderHandler implements HttpHandler
    {
        private final File mFolder;

        FolderHandler(File folder)
        {
            mFolder = folder;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException
        {
            File file = new File(mFolder, exchange.getRequestURI().getPath());
            if (file.isFile())
            {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException
    {
        new PromoServer(new File(args[0]), Integer.parseInt(args[1])).start();
    }
}
