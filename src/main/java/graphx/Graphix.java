/*
 * Opens an 800 by 600 AWT window that holds one MyDisplay panel and redraws that panel on a fixed
 * schedule. main takes the message from the first program argument and takes the counts and the
 * period from system properties. It passes them all to the constructor, which builds the window
 * and starts the timer. Closing the window ends the whole JVM.
 */
package graphx;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;

public class Graphix 
{
    private MyDisplay md;
    private Frame f;
    
    private final int WIDTH = 800, HEIGHT = 600;
    private Timer timer;
    
    public Graphix(String message, int messageCount, int boxCount, int logoCount, int delay) {
        md = new MyDisplay(message, messageCount, boxCount, logoCount);
        f = new Frame("MyGraphix");
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e){
                System.exit(0);
            }
        });
        f.setSize(WIDTH, HEIGHT);
        f.add(md);
        f.setVisible(true);
        
        // The timer thread is not a daemon, so it keeps the JVM running. The first redraw waits
        // one full delay, and a delay of zero or less makes scheduleAtFixedRate throw.
        timer = new Timer("timer", false);
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                md.updateImage();
            }
        }, delay, delay);
        
    }
    
    public static void main( String[] args )
    {
        String message = "Java";
        int messageCount = 15;
        int boxCount = 20;
        int logoCount = 10;
        int delay = 5000;
        
        if(args.length > 0) {
            message = args[0];
        }
        // Each property is read with Integer.parseInt, so a non-numeric value stops startup with a
        // NumberFormatException.
        if(System.getProperty("messagecount") != null) {
            System.err.println("Found messagecount");
            messageCount = Integer.parseInt(System.getProperty("messagecount"));
        }
        if(System.getProperty("boxcount") != null) {
            System.err.println("Found boxcount");
            boxCount = Integer.parseInt(System.getProperty("boxcount"));
        }
        if(System.getProperty("logocount") != null) {
            System.err.println("Found logocount");
            logoCount = Integer.parseInt(System.getProperty("logocount"));
        }
        if(System.getProperty("delay") != null) {
            System.err.println("Found delay");
            delay = Integer.parseInt(System.getProperty("delay"));
        }
        
        new Graphix(message, messageCount, boxCount, logoCount, delay);
        
    }
}
