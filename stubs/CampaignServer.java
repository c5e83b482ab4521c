// Stand-in for the campaign server (an ad service, not rebuilt here). A single-file program, kept
// out of the compiled stubs: java stubs/CampaignServer.java PORT CAMPAIGNS_FILE
// It listens on 127.0.0.1:PORT. For each POST it prints the User-Agent and the request JSON that
// it gets back from the body (Base64, then gunzip), and answers 200 with the file's bytes as they
// are now, or 404 when the file is missing. It makes up no answer of its own.
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class CampaignServer {
   public static void main(String[] args) throws Exception {
      Path campaigns = Paths.get(args[1]);
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
      server.createContext("/", exchange -> {
         byte[] body = exchange.getRequestBody().readAllBytes();
         if ("POST".equals(exchange.getRequestMethod())) {
            byte[] request = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(body))).readAllBytes();
            System.out.println("User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent"));
            System.out.println("request: " + new String(request, StandardCharsets.UTF_8));
         }
         if (!Files.exists(campaigns)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
         }
         byte[] answer = Files.readAllBytes(campaigns);
         exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
         }
      });
      server.start();
      System.out.println("campaign server on http://127.0.0.1:" + args[0] + "/ serving " + campaigns);
   }
}
