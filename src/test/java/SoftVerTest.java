/*
 * Tests the SoftVer applet against a local HTTP server on a free port by pointing the applet's
 * document base at that server. Each test starts the applet through startApplet, then waits for
 * the applet's private poll thread, which it reaches by reflection. After that it checks the
 * status list, the visibility of the list and label, and m_paintMessage. The server and the
 * request counter are shared per test, and stopServer runs after each test.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;

public class SoftVerTest {
   /**
    * The second argument is a 1-based count of requests made so far in this test, so a handler can
    * act differently on the first request.
    */
   interface Handler { void handle(HttpExchange ex, int request) throws Exception; }

   private HttpServer server;
   private final AtomicInteger requests = new AtomicInteger();

   private SoftVer startApplet(Handler handler) throws Exception {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", ex -> {
         // Handler exceptions are swallowed and the exchange is closed regardless, so a failing
         // handler ends the request instead of leaving the applet's read hanging.
         try { handler.handle(ex, requests.incrementAndGet()); } catch (Exception e) { }
         ex.close();
      });
      server.start();
      URL page = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/index.html");
      SoftVer applet = new SoftVer();
      applet.setStub(new AppletStub() {
         public boolean isActive() { return true; }
         public URL getDocumentBase() { return page; }
         public URL getCodeBase() { return page; }
         public String getParameter(String name) { return null; }
         public AppletContext getAppletContext() { return null; }
         public void appletResize(int width, int height) { }
      });
      applet.setSize(405, 231);
      applet.init();
      applet.start();
      return applet;
   }

   private static void send(HttpExchange ex, int status, String body) throws Exception {
      byte[] bytes = body.getBytes("UTF-8");
      // A body length of 0, as with the empty 404 body, makes the server use chunked encoding,
      // which still sends an empty body.
      ex.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
   }

   private static Object field(SoftVer applet, String name) throws Exception {
      java.lang.reflect.Field f = SoftVer.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(applet);
   }

   private static void awaitReader(SoftVer applet) throws Exception {
      Thread reader = (Thread) field(applet, "poll");
      // If the reader is still alive after 10 seconds, the test fails instead of hanging.
      reader.join(10000);
      assertFalse(reader.isAlive());
   }

   @After
   public void stopServer() {
      server.stop(0);
   }

   @Test
   public void listsModuleLinesUpToEof() throws Exception {
      // The line " EOF " still ends the list despite its spaces, while " Net Rev 2 " keeps its
      // spaces and "after" is never listed.
      SoftVer applet = startApplet((ex, n) -> send(ex, 200, "Base Rev 1\n Net Rev 2 \nFan Rev 3\n EOF \nafter\n"));
      awaitReader(applet);
      assertArrayEquals(new String[] {"Base Rev 1", " Net Rev 2 ", "Fan Rev 3"}, applet.listStatus.getItems());
      assertTrue(applet.listStatus.isVisible());
      assertTrue(applet.labelStatus.isVisible());
      assertEquals(SoftVer.MSG_NONE, field(applet, "m_paintMessage"));
   }

   @Test
   public void missingFileOrEofShowsReadError() throws Exception {
      for (Handler handler : new Handler[] {
            (ex, n) -> send(ex, 404, "not found\n"),
            (ex, n) -> send(ex, 200, "Base Rev 1\nNet Rev 2\n")}) {
         SoftVer applet = startApplet(handler);
         awaitReader(applet);
         assertEquals(SoftVer.MSG_READERR, field(applet, "m_paintMessage"));
         assertFalse(applet.listStatus.isVisible());
         assertFalse(applet.labelStatus.isVisible());
         assertFalse(applet.readData());
         // Stops this iteration's server before startApplet replaces the field, and stopServer
         // stops the last one.
         server.stop(0);
      }
   }

   @Test
   public void stopEndsReaderAndStartReadsAgain() throws Exception {
      CountDownLatch arrived = new CountDownLatch(1);
      CountDownLatch release = new CountDownLatch(1);
      // The first request blocks until released, so stop can be called while a read is in
      // progress.
      SoftVer applet = startApplet((ex, n) -> {
         if (n == 1) {
            arrived.countDown();
            release.await(10, TimeUnit.SECONDS);
         }
         send(ex, 200, "Base Rev 1\nNet Rev 2\nFan Rev 3\nEOF\n");
      });
      assertTrue(arrived.await(10, TimeUnit.SECONDS));
      assertEquals(SoftVer.MSG_READ, field(applet, "m_paintMessage"));
      Thread first = (Thread) field(applet, "poll");
      applet.stop();
      assertNull(field(applet, "poll"));
      release.countDown();
      first.join(10000);
      assertFalse(first.isAlive());
      // Data that reaches the stopped first reader after release must not appear in the list.
      assertEquals(0, applet.listStatus.getItemCount());
      applet.start();
      awaitReader(applet);
      // Exactly two requests are made: the blocked first one and one from the restart.
      assertEquals(2, requests.get());
      assertEquals(3, applet.listStatus.getItemCount());
      assertTrue(applet.listStatus.isVisible());
      applet.stop();
      applet.start();
      awaitReader(applet);
      // A further restart still shows 3 items, not 6, so the list is refilled rather than
      // appended.
      assertEquals(3, applet.listStatus.getItemCount());
   }

   @Test
   public void titleComesFromBundle() throws Exception {
      SoftVer applet = startApplet((ex, n) -> send(ex, 404, ""));
      assertNotNull(applet.rBundle);
      assertEquals(ResourceBundle.getBundle("CpmResources").getString("modinfo"), applet.labelStatus.getText());
      // Lets the reader finish before stopServer shuts the server down.
      awaitReader(applet);
   }
}
