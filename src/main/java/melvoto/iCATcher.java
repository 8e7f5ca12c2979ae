/*
 * MIDlet entry point: a URL text box whose commands open the channel list, clear the URL, or load
 * from and save to a record store of three URL slots. Operate trims the URL, makes it end in "/",
 * shows a new chForm and starts its thread. Load and Save share one implicit list;
 * MemoryOperation, set by whichever command opened the list, decides what selecting an entry does.
 * Records store each char as two big-endian bytes, and record 1 is also written by chForm and
 * preloaded into the text box at startup.
 */
package melvoto;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class iCATcher extends MIDlet implements CommandListener
{
    Display myDisplay;

    // Commands definition
    Command operateCmd; // Operate the channel control
    Command loadCmd; // Load URL from RMS
    Command saveCmd; // Save URL to RMS
    Command newCmd; // Redefine URL
    Command rtmCmd; // Return Action

    RecordStore rsURLs;
    TextBox inputURL; // live view URL
    String hostURL;
    List listURL; // URL List
    chForm myChForm; // channel form
    /**
     * Set to MEM_LOAD or MEM_UPDATE just before the list is shown; read when the list reports a
     * selection.
     */
    private int MemoryOperation;
    /**
     * Number of URL slots kept in the store; slot numbers are record IDs 1 to this value.
     */
    private int MemorySize = 3;
    
    static final String    MEM_NAME = "Last Visited";
    /**
     * Marks an unused slot; it is written in place of a deleted URL so slot IDs never shift.
     */
    static final String    MEM_EMPTY = "<empty>";  //Default value of each record
    static final int       DefaultTimeout = 2000;
    
    // Memory Operation flag
    static final int MEM_LOAD = 0;
    static final int MEM_UPDATE = 1;


    public iCATcher()
    {
        myDisplay = Display.getDisplay(this);
        
        rtmCmd = new Command("Return", Command.BACK, 1);

        listURL = new List("URL List", Choice.IMPLICIT);
        listURL.addCommand(rtmCmd);
        listURL.setCommandListener(this);
                

        operateCmd = new Command("Operate", Command.SCREEN, 1);
        newCmd = new Command("New", Command.SCREEN, 2);
        loadCmd = new Command("Load URL", Command.SCREEN, 3);
        saveCmd = new Command("Save URL", Command.SCREEN, 4);

        inputURL = new TextBox("iCATcher URL","http://",100,TextField.URL);
        inputURL.addCommand(new Command("Exit", Command.EXIT, 1));

        inputURL.addCommand( operateCmd );
        inputURL.addCommand( newCmd );
        inputURL.addCommand( loadCmd );
        inputURL.addCommand( saveCmd );
        
        inputURL.setCommandListener(this);
                  
        // Open record storage,create one if not exist
        try
        {
            // Passing true creates the store on first run.
            rsURLs = RecordStore.openRecordStore(MEM_NAME, true);

            // Initialize the memory space
            int length = rsURLs.getNumRecords();
            // Tops the store up to MemorySize slots: a store with one record gets records 2 and 3
            // added as placeholders, and a new store gets all three.
            if (length < MemorySize) {
                for (int i=(length+1); i<=MemorySize; i++) {
                    addRecord(MEM_EMPTY);
                }
            }

            String firstRecord = readRecord(1);
            if(!firstRecord.equals(MEM_EMPTY)&&!firstRecord.equals("")) {
                inputURL.setString(firstRecord);
            }

        }
        catch (RecordStoreException rse)
        {
            // Cannot open the record
        }
    }

    /**
     * Rebuilds the list from record IDs 1 upward, so list index i always shows record i+1, which
     * the save branch relies on.
     */
    private void initURLList() {

        listURL.deleteAll();

        try
        {            
            if (rsURLs.getNumRecords() > 0 ) // Nothing to list if RMS is empty
            {
                for (int i = 1; i <= rsURLs.getNumRecords(); i++)
                {
                    listURL.append(readRecord(i), null);
                }
            }else {
                return;
            }
        }catch (RecordStoreException rse)
        {
            err("Cannot open Data!", myDisplay);
        }

    }

    public void startApp()
    {
        myDisplay.setCurrent(inputURL);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void quitApp()
    {
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == operateCmd) {
            hostURL = inputURL.getString().trim();
            if(hostURL.length()==0) {
                Alert warmAlert = new Alert("Warning Message");
                warmAlert.setTimeout(DefaultTimeout);
                warmAlert.setString("Please input iCATcher URL");
                myDisplay.setCurrent(warmAlert);
            } else {
                // Callers build paths by plain concatenation, such as "param@ChannelNum", so the
                // base must end in a slash.
                if(!hostURL.endsWith("/"))
                    hostURL = hostURL + "/";

                // Call Channel List in another thread
                myChForm = new chForm(this,inputURL,hostURL);
                // The form is made current before its thread starts; run then switches to the
                // download animation until the channel count arrives.
                myDisplay.setCurrent(myChForm);
                myChForm.t.start();
            }
        } else if (c.getCommandType() == Command.EXIT) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == newCmd) {
            inputURL.setString("http://");
        } else if (c == loadCmd) {
            MemoryOperation = MEM_LOAD;
            initURLList();
            myDisplay.setCurrent(listURL);
        } else if (c == saveCmd) {
            MemoryOperation = MEM_UPDATE;
            initURLList();
            myDisplay.setCurrent(listURL);
        } else if (c == rtmCmd) {
            myDisplay.setCurrent(inputURL);
        } else if (c == List.SELECT_COMMAND) {
            switch (MemoryOperation)
            {
            case MEM_LOAD: // Load
                // Copies the chosen slot's text, placeholder included, into the URL box and
                // returns to it.
                inputURL.setString(listURL.getString(listURL.getSelectedIndex()));
                myDisplay.setCurrent(inputURL);
                break;
            case MEM_UPDATE: // Update
                // Overwrites the chosen slot with the untrimmed box text, then rebuilds the list
                // so the new value shows while the list stays on screen.
                updateRecord(listURL.getSelectedIndex()+1,inputURL.getString());
                initURLList();
                break;
            default:
                break;
            }
        }
    }


    // Error message box with default timeout
    public static void err(String message, Display displayTo)
    {msg("Error Message", message, DefaultTimeout, displayTo);}

    // Message box with custom timeout
    public static void msg(String title, String message, int timeout, Display displayTo)
    {
        Alert tmpAlt = new Alert(title);
        tmpAlt.setString(message);
        tmpAlt.setTimeout(timeout);
        displayTo.setCurrent(tmpAlt);
    }

    // RMS operate sections

    protected void addRecord(String dataToWrite)
    {
        byte[] data = stringToBytes(dataToWrite);
        try
        {
            rsURLs.addRecord(data, 0, data.length);
        }
        catch (RecordStoreException rse)
        {
            err("Access Denied: Abort Inserting.", myDisplay);
        }
    }

    protected void updateRecord(int recordId, String dataToWrite)
    {
        byte[] data = stringToBytes(dataToWrite);
        try
        {
            // Opens the store to write access from any MIDlet suite before each write.
            rsURLs.setMode(RecordStore.AUTHMODE_ANY, true);
            rsURLs.setRecord(recordId, data, 0, data.length);
        }
        catch (RecordStoreException rse)
        {
            err("Access Denied: Storing Abort.", myDisplay);
        }
    }

    /**
     * Splits each char into its high and low byte: 'h' (0x0068) becomes 0x00, 0x68, so a string of
     * n chars takes 2n bytes and an empty string gives an empty array.
     */
    private byte[] stringToBytes(String dataToWrite)
    {
        char[] tmpData = dataToWrite.toCharArray();
        byte[] data = new byte[2*tmpData.length];
        for (int i = 0; i < tmpData.length; i++)
        {
            data[2*i] = (byte) ( ( tmpData[i] >> 8 ) & 0xff );
            data[2*i+1] = (byte) ( tmpData[i] & 0xff );
        }
        return data;
    }
    
    protected String readRecord(int recordId)
    {
        String name = "";
        try
        {
            byte[] data = rsURLs.getRecord(recordId);
            for (int i=0; i<(data.length/2);i++) {
                // Casting to char keeps only the low 16 bits, so a sign-extended high byte still
                // restores the original char; the low byte is masked to 0 to 255. 0x00, 0x68 gives
                // 'h', and an odd last byte is ignored.
                name = name + (char)( (data[2*i]<<8) + (data[2*i+1] & 0xff) );
            }
            return name;
        }
        catch (RecordStoreException rse)
        {
            err("Access Denied: Loading abort.", myDisplay);}
        
        // On a store error the empty string is returned after the alert.
        return name;
    }

    /**
     * Resets the slot to the placeholder instead of removing it, keeping record IDs 1 to
     * MemorySize in place.
     */
    protected void deleteRecord(int recordId)
    {
        updateRecord(recordId,MEM_EMPTY);
    }
}
