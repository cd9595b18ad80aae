/*
 * Stand-in for the servers the app talks to, which can't be had here. Run with the JDK alone:
 *
 *     java stubs/PartnerServer.java 8089
 *
 * - /pro?code=...   stands in for the licence server: it always refuses, whatever the code
 *                   ({"result": false}).
 * - /banner?lang=.. stands in for the partner banner service (an ad service): it answers a
 *                   targetURL and an imageURL pointing at /banner.png on this server.
 * - /banner.png     a plain placeholder banner image.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class PartnerServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/pro", exchange -> send(exchange, "application/json",
                "{\"result\": false}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/banner", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/banner.png")) {
                send(exchange, "image/png", bannerImage());
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            send(exchange, "application/json", ("{\"targetURL\": \"" + base + "/partner\", "
                    + "\"imageURL\": \"" + base + "/banner.png\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("PartnerServer listening on port " + port);
    }

    private static byte[] bannerImage() throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 320, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
