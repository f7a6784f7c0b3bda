/*
 * Tests drive the program through Graphix.main and the Graphix constructor, then find the showing
 * frame and take its first component as the MyDisplay whose fields they inspect. Because the
 * display's image appears asynchronously, display() and waitFor poll with deadlines rather than
 * reading at once. System properties set by a test are cleared and every frame is disposed after
 * each test, so no test sees another's settings or window. Resource fallbacks are checked through
 * a separate class loader, and the exit on window close is checked in a child JVM so the test
 * runner itself keeps running.
 */
package graphx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;

public class GraphixTest {

    /**
     * Property names the tests set; closeWindows clears each one after every test.
     */
    private static final String[] PROPERTIES = {"messagecount", "boxcount", "logocount", "delay"};

    @After
    public void closeWindows() {
        for (String p : PROPERTIES) {
            System.clearProperty(p);
        }
        // Disposed frames stop showing, so display() in the next test finds only the new window.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
    }

    @Test
    public void mainOpensTheWindowWithAPicture() throws Exception {
        Graphix.main(new String[0]);
        MyDisplay md = display();
        Frame f = (Frame) md.getParent();
        assertEquals("MyGraphix", f.getTitle());
        assertEquals(800, f.getWidth());
        assertEquals(600, f.getHeight());
        // The picture is drawn at exactly the component's size.
        assertEquals(md.getWidth(), md.image.getWidth(null));
        assertEquals(md.getHeight(), md.image.getHeight(null));
        assertEquals("CabinSketch Bold", md.messagefont.getFontName());
    }

    @Test
    public void missingOrUnreadableResourcesFallBack() throws Exception {
        // Directory or jar holding the compiled classes, used as the only URL of the isolated
        // loader below.
        URL classes = MyDisplay.class.getProtectionDomain().getCodeSource().getLocation();
        // hidden: both resources absent; swapped: the font served as the logo and the logo as the font
        for (UnaryOperator<String> served : List.<UnaryOperator<String>>of(name -> null,
                name -> name.endsWith(".png") ? "graphx/fonts/CabinSketch-Bold.ttf" : "graphx/img/Tux.png")) {
            // With a null parent only the bootstrap loader is consulted first, so MyDisplay is
            // loaded afresh from the classes URL and its resource lookups reach this findResource.
            ClassLoader loader = new URLClassLoader(new URL[] {classes}, null) {
                @Override
                public URL findResource(String name) {
                    String to = served.apply(name);
                    // Null stands for a missing resource; otherwise the real file at the
                    // substituted name is served.
                    return to == null ? null : super.findResource(to);
                }
            };
            // Reflection is needed because this class is a distinct type from the MyDisplay the
            // test sees, so a cast would fail.
            Constructor<?> c = loader.loadClass(MyDisplay.class.getName())
                    .getConstructor(String.class, int.class, int.class, int.class);
            c.setAccessible(true);
            Object md = c.newInstance("Hi", 1, 1, 1);
            // In both cases the font falls back to Times New Roman and the logo to a
            // one-pixel-wide image.
            assertEquals("Times New Roman", ((Font) field(md, "messagefont")).getName());
            assertEquals(1, ((BufferedImage) field(md, "logo")).getWidth());
        }
    }

    @Test
    public void argumentAndPropertiesReachTheDisplay() throws Exception {
        System.setProperty("boxcount", "many");
        // A non-numeric boxcount makes main throw before any frame is shown.
        assertThrows(NumberFormatException.class, () -> Graphix.main(new String[] {"Hi"}));
        for (Frame f : Frame.getFrames()) {
            assertFalse(f.isShowing());
        }

        System.setProperty("messagecount", "3");
        System.setProperty("boxcount", "4");
        System.setProperty("logocount", "5");
        // A one-minute delay keeps the timer from redrawing while the counts are checked.
        System.setProperty("delay", "60000");
        Graphix.main(new String[] {"Hi", "ignored"});
        MyDisplay md = display();
        assertEquals("Hi", md.message);
        assertEquals(3, md.messageCount);
        assertEquals(4, md.boxCount);
        assertEquals(5, md.logoCount);
    }

    @Test
    public void timerRedrawsAfterTheDelay() throws Exception {
        System.setProperty("delay", "200");
        Graphix.main(new String[0]);
        MyDisplay md = display();
        Image first = md.image;
        // The image reference changes once the 200 ms timer fires; three seconds allows for slow
        // startup.
        waitFor(() -> md.image != first, 3000);
    }

    @Test
    public void clickRedraws() throws Exception {
        // The 60000 ms delay keeps the timer quiet, so only the click can replace the image.
        new Graphix("Hi", 1, 1, 1, 60000);
        MyDisplay md = display();
        Image first = md.image;
        // invokeAndWait runs the dispatch on the event thread and returns after the click handler
        // has finished, so the assertion sees its result.
        EventQueue.invokeAndWait(() -> md.dispatchEvent(
                new MouseEvent(md, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false)));
        assertNotSame(first, md.image);
    }

    @Test
    public void resizeRedrawsAtTheNewSize() throws Exception {
        new Graphix("Hi", 1, 1, 1, 60000);
        MyDisplay md = display();
        ((Frame) md.getParent()).setSize(640, 480);
        // Resizing is asynchronous, so poll until the component has shrunk and the image matches
        // its new size.
        waitFor(() -> md.getWidth() < 800 && md.image.getWidth(null) == md.getWidth()
                && md.image.getHeight(null) == md.getHeight(), 10000);
    }

    @Test
    public void closingTheWindowExitsWithZero() throws Exception {
        // Launcher of the running JVM; the child reuses the test classpath.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                CloseAfterStart.class.getName()).inheritIO().start();
        try {
            assertTrue("child did not exit", child.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // Kills the child if it is still running; harmless once it has exited.
            child.destroyForcibly();
        }
    }

    /** Runs in a child JVM: starts the program, then closes its window. */
    public static class CloseAfterStart {
        public static void main(String[] args) {
            Graphix.main(new String[0]);
            // The closing event goes through the queue like a user's close; the child's only frame
            // is at index 0.
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                    new WindowEvent(Frame.getFrames()[0], WindowEvent.WINDOW_CLOSING));
        }
    }

    @Test
    public void marginsStayBlackAndLogosAndMessagesShow() throws Exception {
        // Zero counts leave only the background and the black margins.
        new Graphix("Hi", 0, 0, 0, 60000);
        MyDisplay md = display();
        md.updateImage();
        BufferedImage bi = (BufferedImage) md.image;
        // For w = 800, x0 = 100 and x1 = 700, so the inside band is the middle three quarters
        // across and 40 pixels short of the top and bottom.
        int w = bi.getWidth(), h = bi.getHeight(), x0 = w / 8, x1 = x0 + 3 * w / 4;
        int centre = bi.getRGB(x0, 40);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                boolean inside = x >= x0 && x < x1 && y >= 40 && y < h - 40;
                // Every inside pixel must match the reference colour and every outside pixel must
                // be opaque black; the message gives the failing coordinates.
                assertEquals(x + "," + y, inside ? centre : 0xff000000, bi.getRGB(x, y));
            }
        }
        // A black inside would make the margin check prove nothing.
        assertTrue(centre != 0xff000000);

        md.logoCount = 10;
        md.updateImage();
        // Logos are detected by the presence of opaque white pixels.
        assertTrue("no logo", count((BufferedImage) md.image, 0xffffffff) > 0);

        md.logoCount = 0;
        md.messageCount = 10;
        md.updateImage();
        bi = (BufferedImage) md.image;
        // Message pixels are those that are neither the background colour nor black.
        assertTrue("no message", w * h - count(bi, bi.getRGB(x0, 40)) - count(bi, 0xff000000) > 0);
    }

    private static int count(BufferedImage bi, int rgb) {
        int n = 0;
        for (int x = 0; x < bi.getWidth(); x++) {
            for (int y = 0; y < bi.getHeight(); y++) {
                // Counts only exact ARGB matches, alpha included.
                n += bi.getRGB(x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    private static Object field(Object o, String name) throws Exception {
        // Uses the object's own class, so it also reads fields of the copy loaded by the isolated
        // loader.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static MyDisplay display() throws Exception {
        Frame f = null;
        for (Frame each : Frame.getFrames()) {
            // The last showing frame wins; disposed frames from earlier tests are not showing.
            f = each.isShowing() ? each : f;
        }
        assertTrue("no window", f != null);
        MyDisplay md = (MyDisplay) f.getComponent(0);
        waitFor(() -> md.image != null, 10000);
        return md;
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Fails once the deadline passes; otherwise checks again every 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
