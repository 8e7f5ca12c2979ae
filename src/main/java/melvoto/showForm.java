/*
 * Shows a repeatedly refreshed image from one channel URL. The caller makes the form current and
 * starts t; run downloads the URL, replaces the form's single item with the new image and repeats
 * until Back sets isStop and returns to the previous screen. download fetches the whole body and
 * decodes it as an image.
 */
package melvoto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class showForm extends Form implements CommandListener,Runnable  {

    private String imgURL; // Image URL
    private Displayable preDisplayable; // Previous screen
    private Display myDisplay; // Display object
    private Command backCmd; //Command for returning to the previous screen
    /**
     * Volatile so the flag set by commandAction on the UI thread is seen by the download loop.
     */
    private volatile boolean isStop;    
    public Thread t; //image download thread

    public showForm(Display _myDisplay, Displayable _preDisplayable, String _imgURL ) {
        super("Channel Image");
        myDisplay = _myDisplay;
        preDisplayable = _preDisplayable;
        imgURL = _imgURL;
        backCmd = new Command("Back", Command.BACK, 1);
        addCommand(backCmd);
        setCommandListener(this);
        isStop = false;
        t = new Thread(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if( command == backCmd ) {
            // The loop checks the flag only after the current download finishes, so one more image
            // may still be appended after leaving.
            isStop = true;
            myDisplay.setCurrent(preDisplayable);
        }
    }

    public void run() {
        do {
            try {
                Image myImage = download(imgURL);
                if (myImage != null) {
                    // Clearing first keeps exactly one image on the form instead of adding one per
                    // refresh.
                    deleteAll();
                    append(myImage);                    
                    // The 50 ms pause follows only a decoded image; failed downloads or exceptions
                    // loop again at once.
                    Thread.sleep(50);
                }
            } catch (Exception _e) {
            }
            
        } while (!isStop);

    }

   

    /**
     * Reads the whole response and decodes it as an image. Returns null if opening the stream,
     * reading or decoding fails. Errors from Connector.open propagate to the caller.
     */
    Image download(String url) throws Exception {
    HttpConnection con = (HttpConnection) Connector.open(url);
    InputStream ins = null;
    Image image = null;
    try {            
        con.setRequestMethod("GET");
        // The response code is not checked; any body that decodes as an image is shown.
        ins = con.openDataInputStream();
        int data = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((data = ins.read()) != -1) {
            baos.write(data);
        }
        byte[] imageData = baos.toByteArray();
        baos.close();
        image = Image.createImage(imageData, 0, imageData.length);
        return image;
    } catch (Exception _e) {
        return image;
    } finally {
        if (ins != null)
            ins.close();
        if (con != null)
            con.close();
    }
}
    
}
