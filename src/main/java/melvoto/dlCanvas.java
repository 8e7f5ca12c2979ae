/*
 * Shows an animated "Download" message while another thread works. run calls repaint in a loop
 * until stop sets the flag from another thread; each paint adds a dot, cycling through one to ten,
 * and then sleeps 100 ms.
 */
package melvoto;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class dlCanvas extends Canvas implements Runnable{

    /**
     * Volatile so that a stop call from another thread ends the loop in run.
     */
    private volatile boolean isStop;
    private int dotCount;
    public Thread t;

    public dlCanvas() {
        isStop = false;
        dotCount = 0;
        t = new Thread(this);
    }

    public void  run() {
        do {
            try {
                repaint();
            } catch (Exception _e) { }
        } while (!isStop);
    }
    
    protected void paint(Graphics g) {
            int startX = 20;
            int startY = this.getHeight()/2 - 2;            
            String dotStr = "";
            dotCount++;
            // Wraps after ten dots, so the text cycles from "Download." to "Download.........."
            // and starts again.
            if(dotCount>10)
                dotCount = 1;
            for(int i=1; i<=dotCount; i++)
                dotStr += ".";
            
            g.setColor(0xffffff); // use white color to paint the background
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0x000000);
            g.drawString("Download"+dotStr, startX, startY - 20, Graphics.TOP| Graphics.LEFT);
            try {
                // Sleeps after drawing, which slows the rate at which new frames appear.
                Thread.sleep(100);
            } catch (Exception _e) {}
        
    }

    public void stop() {
        isStop = true;
    }
    
}
