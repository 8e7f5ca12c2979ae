/*
 * Builds the channel picker for one host URL and hands a chosen channel to showForm. The caller
 * starts t after showing this form; run then shows a dlCanvas animation, asks the host for its
 * channel count at hostURL plus "param@ChannelNum", and either shows an alert and returns to the
 * previous screen, or fills an exclusive choice group and shows this form. commandAction reads
 * that choice group, so Operate relies on run having built it first. Operate also saves the host
 * URL into record 1 through the MIDlet.
 */
package melvoto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class chForm extends Form implements CommandListener,Runnable {

    private String hostURL; // iCATcher host URL
    private String[] chName; // Channel name
    private Display myDisplay; // Display object
    private dlCanvas myDlCanvas; // Downloading Canvas
    private Displayable preDisplayable; // Previous screen
    /**
     * Parsed from the host's reply; -1 means the reply was not HTTP OK or could not be read or
     * parsed.
     */
    private int myChannelNum; // Channel number;
    private boolean isError; // error flag
    private ChoiceGroup exclusive; //ChoiceGroup object
    private Command backCmd; // back to previous screen
    private Command operateCmd; //operate channel command
    private showForm myShowForm; // showForm object
    private iCATcher myMIDlet;
    public Thread t; //worker thread;


    public chForm(iCATcher _myMIDlet,Displayable _preDisplayable,String _url) {
        super("Channel List");
        myMIDlet = _myMIDlet;
        myDisplay = myMIDlet.myDisplay;
        preDisplayable = _preDisplayable;
        hostURL = _url;
        operateCmd = new Command("Operate", Command.SCREEN, 1);
        backCmd = new Command("Back", Command.BACK, 1);
        addCommand(backCmd);
        addCommand(operateCmd);
        setCommandListener(this);
        // Created but not started here; the caller starts it after making this form current.
        t = new Thread(this);        
    }

    public void commandAction(Command command, Displayable displayable) {
        if( command == operateCmd ) {
            int selectedIdx = exclusive.getSelectedIndex() + 1;
            String imgURL = String.valueOf(selectedIdx);
            if(imgURL.length()<2)
                imgURL = "0" + imgURL;
            imgURL = hostURL + "param@CH" + imgURL +".mobile";
            myShowForm = new showForm(myDisplay, this,imgURL);
            // Record 1 is read back by iCATcher's constructor, so the host last used here fills
            // the URL box on the next start.
            myMIDlet.updateRecord(1, hostURL);
            myDisplay.setCurrent(myShowForm);
            // The image thread starts only after its form is current, so its first image lands on
            // a visible screen.
            myShowForm.t.start();
        }
        if( command == backCmd ) {
            myDisplay.setCurrent(preDisplayable);
        }
    }

    public void run() {
        myDlCanvas = new dlCanvas();
        myDisplay.setCurrent(myDlCanvas);
        myDlCanvas.t.start();
        
        // Defaults apply if the request throws before any value is returned.
        myChannelNum = 0;
        isError = false;
        try {
            // get channel number
            myChannelNum = getChannelNumber(hostURL+"param@ChannelNum");
        } catch (Exception e) {
            // Only errors from Connector.open reach here; getChannelNumber turns other failures
            // into -1.
            isError = true;
        }


        // Both failure signals share one error path; stop ends the animation loop so it no longer
        // repaints behind the alert.
        if(isError || myChannelNum == -1 ) {
            Alert warmAlert = new Alert("Error Message");
            warmAlert.setTimeout(iCATcher.DefaultTimeout);
            warmAlert.setString("Getting Channel Number Error!");
            myDisplay.setCurrent(warmAlert);
            myDlCanvas.stop();
            try {
                // Waits out the alert timeout so the alert is seen before the previous
                // screen returns.
                Thread.sleep(iCATcher.DefaultTimeout);
                myDisplay.setCurrent(preDisplayable);
            } catch (Exception _e) {}
            return;
        } else if( myChannelNum == 0 ) {
            Alert warmAlert = new Alert("Warning Message");
            warmAlert.setTimeout(iCATcher.DefaultTimeout);
            warmAlert.setString("No channel can be viewed!");
            myDisplay.setCurrent(warmAlert);
            myDlCanvas.stop();
            try {
                Thread.sleep(iCATcher.DefaultTimeout);
                myDisplay.setCurrent(preDisplayable);
            } catch (Exception _e) {}
            return;
        } else {
            // A count of 3 gives CH01, CH02 and CH03; counts of 10 or more need no padding, so 12
            // gives CH12.
            exclusive = new ChoiceGroup("",Choice.EXCLUSIVE);
            for (int i=0; i<myChannelNum; i++) {
                String chTitle = String.valueOf(i+1);
                if(chTitle.length()<2)
                    chTitle = "0" + chTitle;
                exclusive.append("CH"+chTitle,null);
            }
            append(exclusive);
            // The form is made current before the animation stops, so the screen never falls back
            // to the spinner.
            myDisplay.setCurrent(this);
            myDlCanvas.stop();

        }

    }

    /**
     * Reads the whole body as text and parses it as a decimal integer, so the body must hold only
     * digits; surrounding whitespace makes parseInt fail and the result is -1.
     */
    private int getChannelNumber(String url) throws Exception {
        int channelNumber = -1;
        HttpConnection con = (HttpConnection) Connector.open(url);
        InputStream ins = null;
        try {            
            con.setRequestMethod("GET");
            if (con.getResponseCode() != HttpConnection.HTTP_OK) {
                // The finally block still closes the connection on this early return.
                return -1;
            }
            ins = con.openInputStream();
            int data = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();            
            while ((data = ins.read()) != -1) {
                baos.write(data);
            }
            channelNumber = Integer.parseInt(baos.toString());
            baos.close();
            return channelNumber;
        } catch (Exception e) {
            // Any read or parse error returns the initial -1.
            return channelNumber;
        } finally {
            if (ins != null)
                ins.close();
            if (con != null)
                con.close();
        }
    }
}
