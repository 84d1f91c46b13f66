/*
 * An applet that fetches a module configuration text file from the web server it was loaded from
 * and shows it one line per entry in a list under a centered title. It builds hidden components in
 * init, and start launches a background thread that runs the read. While the read is pending or
 * after it fails, paint draws a bold status message instead. The thread records the outcome in
 * m_paintMessage, which paint reads to choose what to draw, and reveals the components only on
 * success.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.List;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

/**
 * This shows the module configuration information
 * read from the managed device.
 */
public class SoftVer
   extends Applet
   implements Runnable
{
   /**
    * Holds the reader thread; null means none is running, so start launches a new one.
    */
   private Thread poll;
   
   // paint message status
   public static final int MSG_NONE = 0;
   public static final int MSG_READ = 1;
   public static final int MSG_READERR = 2;
   
   // the current paint message
   private int m_paintMessage;
   
   /** Import the resource bundle so that it is easy to
       localize the applet. */   
   ResourceBundle rBundle;

   /**
    * Taken from the size the host gave before init calls setSize, and used for all component
    * bounds and painting.
    */
   private int appletW;
   private int appletH;
   
   List listStatus;
   Label labelStatus;

   public void init(){
      // Get our resource bundle
      try{
         // On failure rBundle stays null, so each later getString throws and its catch supplies
         // the English default text.
         rBundle = ResourceBundle.getBundle("CpmResources");
      }catch(Exception e){
         System.err.println("Error: Could not get CpmResources bundle, defaulting to English.");
      }
      
      // Get the size of the applet
      appletW = getSize().width;
      appletH = getSize().height;

      setLayout(null);
      setSize(405, 231);
      setBackground(new Color(0xc0c0c0));

      listStatus = new List(4);
      add(listStatus);
      // For a 405 by 231 applet this gives x 40, y 30, width 324, height 173, since each cast
      // truncates.
      listStatus.setBounds((int)(appletW * 0.10), (int)(appletH * 0.13),
                           (int)(appletW * 0.80), (int)(appletH * 0.75));
      listStatus.setBackground(new Color(0xc0c0c0));
      
      // labelStatus holds the Label for the status.
      String text;
      try {
         text = rBundle.getString("modinfo"); 
      }
      catch (Exception e) {
         text = "Module Configuration Information"; 
      }
      labelStatus = new Label(text, Label.CENTER);
      // The width is fixed rather than scaled; for a width of 405 the label starts at x 52.
      labelStatus.setBounds((appletW/2)-150, (int)(appletH * 0.06), 264, 24);
      add(labelStatus);

      // Set the paintMessage and hide the components
      m_paintMessage = MSG_READ;
      // The list and label stay hidden until run reports a successful read, so only the painted
      // status text shows meanwhile.
      showComponents(false);
   }
      
   /** This method is only used for the "Reading Information"
       part of the applet and any of the error messages. */
   public void paint(Graphics g){
      String text = "";
      boolean dopaint = false;

      // Draw a box around the applet
      g.drawRect(0, 0, appletW - 1, appletH - 1);
      
      // MSG_NONE leaves dopaint false, so only the border is drawn once the components are
      // visible.
      switch (m_paintMessage){
         case MSG_NONE:
            dopaint = false;
            break;
         case MSG_READ:
            dopaint = true;
            try {
               text = rBundle.getString("readmsg");
            }
            catch(Exception e) {
               text = "Reading Information, please wait...";
            }
            break;
         case MSG_READERR:
            dopaint = true;
            try {
               text = rBundle.getString("readerr"); 
            }
            catch (Exception e) {
               text = "Error: Could not read data.";
            }
            break;
         default:
      }
      if (dopaint){
         Font oldFont = g.getFont();
         Font newFont = new Font(oldFont.getName(), Font.BOLD, 14);
         g.setFont(newFont);
         // Text starts a tenth of the way across and at mid height.
         g.drawString(text, appletW/10, appletH/2);
         g.setFont(oldFont); 
      }
   }
   
   /** This method reads the "SOFTVER.CPM" file in the
       /CPMAGENT path and fills the list with each line
       until a line reading "EOF" is found. */
   public boolean readData(){
      boolean ret = false;
      try {
         // Read in the module information
         URL                    recv_url;
         URLConnection          connection;
         BufferedReader         read_data;
            
         // The path begins with a slash, so only the scheme and host of the document base are
         // kept.
         recv_url = new URL(getDocumentBase(), "/CPMAGENT/SOFTVER.CPM");
         connection = recv_url.openConnection();
                  
         read_data = new BufferedReader(new InputStreamReader(connection.getInputStream()));
         try {
            // A restart reads again, so the lines of an earlier read are dropped first.
            listStatus.removeAll();
            String inputLine = read_data.readLine();
            // Each line is compared after trimming, and the EOF line itself is not added to the list.
            while(!inputLine.trim().equals("EOF")) {
               listStatus.addItem(inputLine);
               inputLine = read_data.readLine();
            }
         }
         finally {
            read_data.close();
         }
         // Reached only after the EOF line is seen, so any exception leaves the result false.
         ret = true;
      }
      catch(Exception e) {
         System.err.println(e.toString());
      }
      return ret;
   }
   /** Runs in a thread to avoid blocking. */
   public void run() {
      if (readData()){
         m_paintMessage = MSG_NONE;
         // Repaint after changing the message so the status text is cleared or replaced.
         repaint();
         showComponents(true);
      }
      else{
         // On failure the components stay hidden and paint shows the read error text.
         m_paintMessage = MSG_READERR;
         repaint();
      }
   }
   
   /** Show our components */
   public void showComponents(boolean visible){
      listStatus.setVisible(visible);
      labelStatus.setVisible(visible);
   }
   
   public void start() {
      if(poll == null) {
         poll = new Thread(this);
         poll.start();
      }
   }
   
   public void stop() {
      if(poll != null) {
         poll.stop();
         poll = null;
      }
   }
}
