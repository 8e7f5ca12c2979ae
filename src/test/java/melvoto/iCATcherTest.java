/*
 * These tests start the iCATcher MIDlet in headless MicroEmulator, one fresh instance per check,
 * and drive it by calling commandAction with each screen's own Command objects. setUp writes one
 * PNG per colour and launches stubs/CameraServer.java on those files, as a child Java process that
 * serves them as channels. The waitFor helper polls shared emulator state, such as the current
 * Displayable, because screen changes and downloads happen on other threads. Each helper waits for
 * the screen that its step leads to, so later steps find the expected form in place.
 */
package melvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in headless MicroEmulator against the camera server stand-in of stubs/, and
 * drives it as key presses do: commandAction with each screen's own Command objects.
 */
public class iCATcherTest {

    /**
     * Pixel (0,0) of channel i's picture gets COLORS[i]; the server lists files in name order, so
     * ch0.png is CH01.
     */
    private static final int[] COLORS = {0xff0000, 0x00ff00, 0x0000ff}; // one picture a channel
    private static final List<Process> servers = new ArrayList<Process>();
    private static String host; // stand-in serving COLORS.length channels

    @BeforeClass
    public static void setUp() throws Exception {
        // Headless AWT lets BufferedImage and ImageIO run without a display.
        System.setProperty("java.awt.headless", "true");
        // A fresh home directory keeps data written under it from leaking between runs.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        File dir = Files.createTempDirectory("channels").toFile();
        for (int i = 0; i < COLORS.length; i++) {
            BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            // Only this pixel is checked later, so the rest of the image stays black.
            picture.setRGB(0, 0, COLORS[i]);
            ImageIO.write(picture, "png", new File(dir, "ch" + i + ".png"));
        }
        host = serve(dir);
    }

    @AfterClass
    public static void tearDown() {
        // This also stops servers that serve started during tests, because serve adds every
        // process to this list.
        for (Process server : servers) {
            server.destroy();
        }
    }

    /** Starts the stand-in as the README does, on a free port, and returns its URL. */
    private static String serve(File dir) throws Exception {
        // Port argument 0 makes the server bind any free port, and its first output line reports
        // the port. Merging stderr into stdout puts a startup error on the stream that is read
        // next.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/CameraServer.java", "0", dir.getPath()).redirectErrorStream(true).start();
        servers.add(server);
        // This blocks until the server prints its startup line; the substring drops the text
        // before the URL.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return line.substring(line.indexOf("http://"));
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s. The condition is checked before the clock, so a condition that
        // becomes true at the last poll still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Starts a fresh MIDlet as the emulator does and waits for its URL box. */
    private static iCATcher start(String rms) throws Exception {
        // A MIDlet left from an earlier test could otherwise satisfy the wait below.
        final Object before = MIDletBridge.getCurrentMIDlet();
        final String[] args = {"--rms", rms, "--appclassloader", "system", "melvoto.iCATcher"};
        // Headless.main runs on its own thread so that this thread can keep polling.
        new Thread(() -> Headless.main(args)).start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof iCATcher
                && MIDletBridge.getCurrentMIDlet() != before);
        iCATcher app = (iCATcher) MIDletBridge.getCurrentMIDlet();
        // The MIDlet exists before its first screen is current, so this waits a second time.
        waitFor("the URL box", () -> app.myDisplay.getCurrent() == app.inputURL);
        return app;
    }

    /** A private field of owner (null for a static one) of class type. */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField searches only type itself, not its superclasses, so type must declare
        // the field.
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A screen's own command, kept in a private field. */
    private static Command command(Object screen, String name) throws Exception {
        // The runtime class of screen must itself declare the field.
        return (Command) field(screen.getClass(), screen, name);
    }

    /** Operate on url; waits for the channel list and returns its choices. */
    private static ChoiceGroup operate(iCATcher app, String url) throws Exception {
        app.inputURL.setString(url);
        app.commandAction(app.operateCmd, app.inputURL);
        // The list fills only after the channel count is fetched. Waiting for one item means the
        // ChoiceGroup has been added.
        waitFor("the channel list", () -> app.myDisplay.getCurrent() == app.myChForm && app.myChForm.size() == 1);
        return (ChoiceGroup) app.myChForm.get(0);
    }

    /** Operate on channel index of the host's list; waits for its first frame. */
    private static showForm openChannel(iCATcher app, int index) throws Exception {
        // For example, index 1 selects CH02, which the server maps to ch1.png, whose pixel is
        // COLORS[1].
        operate(app, host).setSelectedIndex(index, true);
        app.myChForm.commandAction(command(app.myChForm, "operateCmd"), app.myChForm);
        // The form becomes current before its image arrives, so this also waits for its single
        // item.
        waitFor("a frame", () -> app.myDisplay.getCurrent() instanceof showForm
                && ((showForm) app.myDisplay.getCurrent()).size() == 1);
        return (showForm) app.myDisplay.getCurrent();
    }

    private static void expectScreen(iCATcher app, Displayable screen) throws InterruptedException {
        waitFor(screen.getTitle(), () -> app.myDisplay.getCurrent() == screen);
    }

    /**
     * Waits for the alert and presses its OK, as a user does. Left to its timeout, the emulator's
     * timer may go back to the screen under the alert after the app has already set its own.
     */
    private static void expectAlert(iCATcher app, String message) throws Exception {
        waitFor(message, () -> app.myDisplay.getCurrent() instanceof Alert
                && message.equals(((Alert) app.myDisplay.getCurrent()).getString()));
        // Alert keeps its default listener in a static field, so owner is null; sending
        // DISMISS_COMMAND to it acts like pressing OK.
        CommandListener dismiss = (CommandListener) field(Alert.class, null, "defaultListener");
        dismiss.commandAction(Alert.DISMISS_COMMAND, app.myDisplay.getCurrent());
    }

    @Test
    public void startShowsURLBoxAndThreeEmptySlots() throws Exception {
        iCATcher app = start("memory");
        assertEquals("iCATcher URL", app.inputURL.getTitle());
        assertEquals("http://", app.inputURL.getString());
        // Record IDs run from 1, so the three slots are records 1 to 3.
        assertEquals(3, app.rsURLs.getNumRecords());
        for (int i = 1; i <= 3; i++) {
            assertEquals(iCATcher.MEM_EMPTY, app.readRecord(i));
        }
    }

    @Test
    public void operateListsOneChannelPerImage() throws Exception {
        ChoiceGroup channels = operate(start("memory"), host);
        assertEquals(COLORS.length, channels.size());
        for (int i = 0; i < COLORS.length; i++) {
            // Names are two-digit and one-based: channel 0 is CH01. The "CH0" prefix works only
            // for fewer than ten channels.
            assertEquals("CH0" + (i + 1), channels.getString(i));
        }
    }

    @Test
    public void operateOnChannelShowsItsPictureAndRemembersHost() throws Exception {
        iCATcher app = start("file");
        showForm view = openChannel(app, 1);
        int[] pixel = new int[1];
        ((ImageItem) view.get(0)).getImage().getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte that getRGB returns, leaving 0xff0000-style RGB.
        assertEquals(COLORS[1], pixel[0] & 0xffffff);
        // After a channel opens, slot 1 holds the host with a trailing slash.
        assertEquals(host + "/", app.readRecord(1));
        view.commandAction(command(view, "backCmd"), view);
        // A second MIDlet on the same file store shows the remembered URL in its box.
        assertEquals(host + "/", start("file").inputURL.getString());
    }

    @Test
    public void backStopsDownloadsAndReturns() throws Exception {
        iCATcher app = start("memory");
        showForm view = openChannel(app, 0);
        view.commandAction(command(view, "backCmd"), view);
        expectScreen(app, app.myChForm);
        // Up to 5 s is given for the download thread to end after back.
        view.t.join(5000);
        assertFalse(view.t.isAlive());
        app.myChForm.commandAction(command(app.myChForm, "backCmd"), app.myChForm);
        expectScreen(app, app.inputURL);
    }

    @Test
    public void newResetsURLBox() throws Exception {
        iCATcher app = start("memory");
        app.inputURL.setString("http://example");
        app.commandAction(app.newCmd, app.inputURL);
        assertEquals("http://", app.inputURL.getString());
    }

    @Test
    public void saveURLStoresTextInChosenSlot() throws Exception {
        iCATcher app = start("memory");
        app.inputURL.setString("http://saved");
        app.commandAction(app.saveCmd, app.inputURL);
        expectScreen(app, app.listURL);
        // List index 1 is record 2; slot i is record i + 1.
        app.listURL.setSelectedIndex(1, true);
        app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, app.listURL);
        assertEquals("http://saved", app.readRecord(2));
        assertEquals("http://saved", app.listURL.getString(1));
        app.commandAction(app.rtmCmd, app.listURL);
        expectScreen(app, app.inputURL);
    }

    @Test
    public void loadURLPutsSlotInURLBox() throws Exception {
        iCATcher app = start("memory");
        app.updateRecord(3, "http://loaded");
        app.commandAction(app.loadCmd, app.inputURL);
        // Index 2 is the third slot, record 3, which was filled just above.
        app.listURL.setSelectedIndex(2, true);
        app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, app.listURL);
        assertEquals("http://loaded", app.inputURL.getString());
        expectScreen(app, app.inputURL);
    }

    @Test
    public void exitDestroysMIDlet() throws Exception {
        iCATcher app = start("memory");
        // The command is built here rather than read from the app, so only its type and label
        // match an Exit key.
        app.commandAction(new Command("Exit", Command.EXIT, 1), app.inputURL);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
    }

    @Test
    public void errorsAlertAndReturnToURLBox() throws Exception {
        // Binding port 0 and closing it again leaves a port that most likely refuses connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The cases are: a blank URL; a server on an empty directory, which reports 0 channels; a
        // base path under which the server knows nothing, so it answers 404; and a port nothing
        // listens on.
        String[][] cases = {
            {" ", "Please input iCATcher URL"},
            {serve(Files.createTempDirectory("none").toFile()), "No channel can be viewed!"},
            {host + "/missing", "Getting Channel Number Error!"},
            {"http://127.0.0.1:" + closed.getLocalPort(), "Getting Channel Number Error!"},
        };
        for (String[] c : cases) {
            // A fresh MIDlet each: the emulator's alert timeout closes whatever alert is current.
            iCATcher app = start("memory");
            app.inputURL.setString(c[0]);
            app.commandAction(app.operateCmd, app.inputURL);
            expectAlert(app, c[1]);
            // After OK, each error must lead back to the URL box.
            expectScreen(app, app.inputURL);
        }
    }
}
