/*
 * Checks both what CampaignManager sends and how it maps answers to callbacks, against an
 * in-process HttpServer on a free local port. The handler records the method, headers and decoded
 * request, then replies with the status and body that load set.
 */
package com.pelderix.campaign;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CampaignManager against a campaign server on 127.0.0.1 inside the test. */
@RunWith(RobolectricTestRunner.class)
public class CampaignManagerTest {
   private HttpServer server;
   private int status;
   private String answer;
   private String contentType;
   private String userAgent;
   private String request;

   @Before
   public void setUp() throws Exception {
      // Port 0 picks a free port; load reads it back through getAddress.
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      this.server.createContext("/", exchange -> {
         byte[] body = exchange.getRequestBody().readAllBytes();
         this.contentType = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type");
         this.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
         // Undoes the client's encoding in reverse: Base64 decode, then gunzip, then UTF-8.
         this.request = new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(body))).readAllBytes(), StandardCharsets.UTF_8);
         byte[] bytes = this.answer.getBytes(StandardCharsets.UTF_8);
         // -1 tells HttpServer that no body follows; the client reads that as empty and reports
         // "empty body".
         exchange.sendResponseHeaders(this.status, bytes.length == 0 ? -1 : bytes.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
         }
      });
      this.server.start();
   }

   @After
   public void tearDown() {
      this.server.stop(0);
   }

   private String load(int status, String answer) throws Exception {
      this.status = status;
      this.answer = answer;
      return CampaignExample.load("http://127.0.0.1:" + this.server.getAddress().getPort() + "/", "{\"placement\":\"main\"}", "TestAgent/1.0");
   }

   @Test
   public void firstCampaignOfTheAnswerGoesToTheCallback() throws Exception {
      // c2 is dropped, because only the head of the answer goes to the callback.
      assertEquals("campaign: {\"id\":\"c1\"}", load(200, "{\"campaigns\":[{\"id\":\"c1\"},{\"id\":\"c2\"}]}"));
      assertEquals("POST application/octet-stream", this.contentType);
      assertEquals("TestAgent/1.0", this.userAgent);
      // The round trip proves that the encoded body decodes to exactly the JSON that was sent.
      assertEquals("{\"placement\":\"main\"}", this.request);
   }

   @Test
   public void answersWithNoCampaignGiveTheirErrors() throws Exception {
      assertEquals("error: empty body", load(200, ""));
      assertEquals("error: empty campaign", load(200, "{\"campaigns\":[]}"));
      // A 500 whose body holds a valid campaign still gives "empty campaign", because non-200
      // bodies are not read.
      assertEquals("error: empty campaign", load(500, "{\"campaigns\":[{\"id\":\"c1\"}]}"));
      // Text that is not JSON makes parseCampaigns return null, which ends the same way.
      assertEquals("error: empty campaign", load(200, "not json"));
   }
}
