/*
 * Stand-in for the browser that shows SoftVer on the managed device's page: it gives the applet
 * its page URL (args[0]) and size, shows it in a window and calls init, start, stop and destroy.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletHost {
   public static void main(String[] args) throws Exception {
      URL page = new URL(args[0]);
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
      Frame frame = new Frame();
      frame.add(applet);
      frame.setSize(405, 231);
      frame.addWindowListener(new WindowAdapter() {
         public void windowIconified(WindowEvent e) { applet.stop(); }
         public void windowDeiconified(WindowEvent e) { applet.start(); }
         public void windowClosing(WindowEvent e) {
            applet.stop();
            applet.destroy();
            System.exit(0);
         }
      });
      frame.setVisible(true);
      applet.start();
   }
}
