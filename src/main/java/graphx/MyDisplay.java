/*
 * Paints a random collage: a dark central rectangle, translucent rounded boxes, scaled copies of a
 * logo, and the message in a loaded font at random sizes and colors. createImage builds a fresh
 * off-screen image at the panel's current size, and paint only copies that image. updateImage
 * pairs that rebuild with a repaint. The Graphix timer, mouse clicks and resizes all call
 * updateImage.
 */
package graphx;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

class MyDisplay extends Panel {
    
    Image image;
    BufferedImage logo;
    Font messagefont;
    String message;
    int messageCount, boxCount, logoCount;
    
    
    public MyDisplay(String message, int messageCount, int boxCount, int logoCount) {
        this.message = message;
        this.messageCount = messageCount;
        this.boxCount = boxCount;
        this.logoCount = logoCount;
        // The panel still has zero size at this point, so this call builds no image; the first
        // image comes from a later resize event.
        createImage();
        addMouseListener(new CustomMouseListener());
        addComponentListener(new CustomComponentListener());
        
        try (InputStream rsc = MyDisplay.class.getResourceAsStream("fonts/CabinSketch-Bold.ttf")) {
            messagefont = Font.createFont(Font.TRUETYPE_FONT, rsc);
        } catch (FontFormatException ex) {
            // Size 1 does not matter here, because createImage always derives a sized font from
            // messagefont.
            messagefont =  new Font("Times New Roman", Font.BOLD, 1);
        } catch (IOException ex2) {
            messagefont =  new Font("Times New Roman", Font.BOLD, 1);
        }
        
        // A missing logo resource, or one that no ImageIO reader matches, also gets the placeholder.
        try (InputStream rsc = MyDisplay.class.getResourceAsStream("img/Tux.png")) {
            logo = (rsc == null) ? null : ImageIO.read(rsc);
            if (logo == null) {
                throw new IOException("img/Tux.png is missing or unreadable");
            }
            System.out.println(logo.getWidth() + "x" + logo.getHeight());
        } catch (IOException ex) {
            // A 1x1 placeholder lets createImage skip null checks; scaled by 0.5 or less, it
            // rounds to a zero-size draw.
            logo = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            System.err.println("Image load fail");
        }
    }
    
    public void updateImage() {
        createImage();
        repaint();
    }
    
    @Override
    public void update(Graphics g) {
        paint(g);
    }
    
    @Override
    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }
    
    private void createImage() {
        final int width = getWidth(), height = getHeight();
        
        // render off-screen first, then show the finished image
        if((width > 0) && (height > 0)) {
            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D ig2 = bi.createGraphics();
            ig2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            ig2.setBackground(new Color((int)(64 * Math.random()), (int)(96 * Math.random()), (int)(128 * Math.random())));
            // Only the middle is filled. At 800x600 the rectangle spans x 100 to 700 and y 40 to
            // 560, and the border keeps the image's initial black.
            ig2.clearRect(width / 8, 40, 3 * width / 4, height - 80);
            for(int i = 0; i < boxCount; i++) {
                ig2.setPaint(new Color((int)(255 * Math.random()), (int)(255 * Math.random()), (int)(255 * Math.random()), 64));
                // Box origins stay below width-150 and height-90, just past the largest box of 149
                // by 89, so each box fits once the panel is at least that big. Alpha 64 lets
                // earlier layers show through.
                ig2.fillRoundRect((int)(Math.random() * (width - 150)), (int)(Math.random() * (height - 90)), 50 + (int)(Math.random() * 100), 30 + (int)(Math.random() * 60), 10, 10);
            }
            for(int i = 0; i < logoCount; i++) {
                // Logos are drawn at 5% to 50% of their size. For a 200x240 logo, scale 0.3 gives
                // 60x72, and it is placed so that it fits inside the image.
                double scale = (Math.random() * 0.45) + 0.05;
                int w = (int)(logo.getWidth() * scale), h = (int)(logo.getHeight() * scale);
                ig2.drawImage(logo, (int) (Math.random() * (width - w)), (int) (Math.random() * (height - h)), w, h, null);
            }
            for(int i = 0; i < messageCount; i++) {
                ig2.setPaint(new Color((int)(255 * Math.random()), (int)(255 * Math.random()), (int)(255 * Math.random()), 255));
                Font font = messagefont.deriveFont(Font.BOLD, 20 + (int)(80 * Math.random()));
                ig2.setFont(font);
                FontMetrics fontMetrics = ig2.getFontMetrics(font);
                int stringWidth = fontMetrics.stringWidth(message);
                int stringHeight = fontMetrics.getAscent();
                // Text is drawn last so it sits on top. The baseline falls between the ascent and
                // the bottom edge: with ascent 60 and height 600 it lands in [60, 600), so the
                // tops of the letters stay visible.
                ig2.drawString(message, (int) (Math.random() * (width - stringWidth)), (int) (Math.random() * (height - stringHeight) + stringHeight));
            }
            
            image = bi;
        }
    }
    
    class CustomMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A click rebuilds the collage at once, apart from the timer schedule.
            updateImage();
        }
        @Override
        public void mousePressed(MouseEvent e) {}
        @Override
        public void mouseReleased(MouseEvent e) {}
        @Override
        public void mouseEntered(MouseEvent e) {}
        @Override
        public void mouseExited(MouseEvent e) {}
    }
    
    class CustomComponentListener implements ComponentListener {
        @Override
        public void componentResized(ComponentEvent e) {
            // This rebuilds the image at the new size, so the panel is not left with a cropped
            // picture or an unpainted strip after the window changes size.
            updateImage();
        }
        @Override
        public void componentMoved(ComponentEvent e) {}
        @Override
        public void componentHidden(ComponentEvent e) {}
        @Override
        public void componentShown(ComponentEvent e) {}
    }
    
}
