/*
 * Tests that run the JMS_Rain MIDlet inside MicroEmulator's Headless phone and drive it as a user
 * would. Each test calls start, which launches the MIDlet with a chosen MIDP profile and waits
 * until it shows a screen. The helpers then pick commands through the emulator's DisplayAccess and
 * poll with waitFor for the screen, thread or URL that should follow. A static message listener
 * collects every http URL the phone reports into the shared urls list, and start clears that list.
 * The @After method ends the MIDlet, stops any upload server and clears the system properties the
 * tests set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

/** Each job of JMS Rain, run in MicroEmulator's Headless phone as a user runs it. */
public class JMS_RainTest {

    /**
     * Shared by all tests through the static listener, which is registered once per class load; a
     * Vector's methods are synchronized, so the listener's adds and the tests' polling reads see
     * one consistent list.
     */
    static final List<String> urls = new Vector<String>();
    static {
        // the phone tells of each URL that a MIDlet hands to it with platformRequest
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Only the first http URL in a message is kept, and a message with none adds
                // nothing.
                Matcher url = Pattern.compile("http://\\S+").matcher(text);
                if (url.find()) {
                    urls.add(url.group());
                }
            }
        });
    }

    /**
     * Gives each test a fresh folder, deleted afterwards, for the camera picture, the upload
     * folder and the resources moved aside.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start; end uses it to decide whether this test's MIDlet still has to be destroyed.
     */
    JMS_Rain midlet;
    /**
     * Set only by the test that starts an upload server, so it stays null elsewhere and end skips
     * stopping it.
     */
    HttpServer server;

    /**
     * The profile string becomes microedition.profiles for the MIDlet; "MIDP-1.0" makes it show
     * the not-compatible form instead of the rain.
     */
    JMS_Rain start(String profile) throws Exception {
        urls.clear();
        System.setProperty("microedition.profiles", profile);
        // The system class loader makes the cast below and the tests' reads of JMS_Rain and
        // RainScreen statics refer to the same classes the MIDlet runs, and the JAD supplies its
        // properties.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/jad/JMS_Rain.jad", "JMS_Rain"});
        // The wait ends only once this MIDlet is current and has set a Displayable, so the first
        // assertions of a test see a started MIDlet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() instanceof JMS_Rain
                        && ((JMS_Rain) MIDletBridge.getCurrentMIDlet()).display.getCurrent() != null;
            }
        });
        return midlet = (JMS_Rain) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void end() throws Exception {
        // A test that ended the MIDlet itself, through exit or a handed-on URL, has already left
        // it no longer current, so it is not destroyed twice.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        if (server != null) {
            server.stop(0);
        }
        // These properties belong to the whole JVM, so clearing them keeps a photo or proxy
        // setting from reaching the next test.
        System.clearProperty("camera.image");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 20 ms sleep, so a condition that is already true
        // costs no wait; after 5 seconds fail throws and ends the loop.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    // picks a command on the screen that is shown, as the phone does for a soft key or menu
    void press(Command command) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The command goes to the current Displayable, which is why tests first wait with showing
        // for the screen that holds the command.
        access.commandAction(command, access.getCurrent());
    }

    void showing(final Object screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.display.getCurrent() == screen;
            }
        });
    }

    void ended() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // After the MIDlet has left, the canvas's stopped flag confirms that its rain thread was
        // told to stop.
        assertTrue(midlet.canvas.stopped);
    }

    String handedUrl() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return urls.size() > 0;
            }
        });
        // Exactly one URL must arrive; one that arrives after this check goes unseen, so some
        // tests sleep before checking that the list is empty.
        assertEquals(1, urls.size());
        return urls.get(0);
    }

    static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Every item is assumed to be a StringItem, and any other kind throws
            // ClassCastException. The texts are joined with no separator, so expected strings
            // carry the form's own "\r\n".
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    boolean framesDrawn() throws Exception {
        // textX changes only while frames are drawn, so any change within 300 ms shows the rain is
        // running.
        int x = RainScreen.textX;
        Thread.sleep(300);
        return RainScreen.textX != x;
    }

    // the settings that RainScreen.initSettings made of the stored indices, and frames drawn with them
    void assertRain(int textStep, int textColor, int textLine, int speedStep, int maxDrops) throws Exception {
        assertEquals(textStep, RainScreen.textStep);
        assertEquals(textColor, RainScreen.textColor);
        // textY puts the text's middle on the chosen line: with a line of 240 and a font 16 high,
        // 240 - (16 >> 1) gives 232.
        assertEquals(textLine - (RainScreen.font.getHeight() >> 1), RainScreen.textY);
        assertEquals(speedStep, RainScreen.speedStep);
        assertEquals(maxDrops, RainScreen.maxDrops);
        assertTrue(framesDrawn());
    }

    // --- start, pause and resume, exit

    @Test
    public void startShowsTheRainWithTheSettingsFromTheResources() throws Exception {
        start("MIDP-2.0");
        showing(midlet.canvas);
        assertEquals("JMS Rain", JMS_Rain.appName);
        assertEquals("0", JMS_Rain.referrer.toString());
        assertEquals("Insert your text ...", JMS_Rain.scrollText);
        // The stored indices give step 2, yellow, a line at three quarters of the height (320
        // high: 80 + 160 = 240), speed step 2 and 60 drops.
        assertRain(2, 0xffff00, (RainScreen.screenHeight >> 2) + (RainScreen.screenHeight >> 1), 2, 60);
    }

    @Test
    public void startFallsBackToTheDefaultsWhenSettingResourcesAreMissing() throws Exception {
        // Moving the resources out of target/classes leaves the MIDlet unable to read them, and
        // the finally block puts them back even when an assertion fails.
        File text = new File("target/classes/p_scrtext"), referrer = new File("target/classes/r.txt");
        File textAside = new File(folder.getRoot(), "p_scrtext"), referrerAside = new File(folder.getRoot(), "r.txt");
        assertTrue(text.renameTo(textAside) && referrer.renameTo(referrerAside));
        try {
            start("MIDP-2.0");
            showing(midlet.canvas);
            assertEquals("www.scrollsite.example", JMS_Rain.scrollText);
            assertEquals("", JMS_Rain.referrer.toString());
        } finally {
            textAside.renameTo(text);
            referrerAside.renameTo(referrer);
        }
    }

    @Test
    public void midp1PhoneGetsTheNotCompatibleFormWithExit() throws Exception {
        start("MIDP-1.0");
        Form form = (Form) midlet.display.getCurrent();
        assertEquals("Your phone is not compatible!", text(form));
        assertFalse(midlet.canvas.isShown());
        press(midlet.exitCommand);
        ended();
    }

    @Test
    public void rainGoesOnAfterPauseAndResume() throws Exception {
        start("MIDP-2.0");
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Pausing must end the canvas thread; framesDrawn then confirms that no frames are
                // drawn until startApp runs again.
                return !midlet.canvas.thread.isAlive();
            }
        });
        assertFalse(framesDrawn());
        MIDletBridge.getMIDletAccess(midlet).startApp();
        showing(midlet.canvas);
        assertTrue(framesDrawn());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start("MIDP-2.0");
        press(midlet.exitCommand);
        ended();
        // Exit hands no URL to the phone, unlike download and send.
        assertTrue(urls.isEmpty());
    }

    // --- the forms

    @Test
    public void editParametersShowsTheCurrentValuesAndAppliesTheEditedOnes() throws Exception {
        start("MIDP-2.0");
        press(midlet.editCommand);
        showing(midlet.editForm);
        assertEquals("JMS Rain", midlet.titleField.getString());
        assertEquals("Insert your text ...", midlet.scrollTextField.getString());
        // These selected indices are the stored settings that led to the values checked in the
        // start test.
        assertEquals(1, midlet.scrollSpeedChoice.getSelectedIndex());
        assertEquals(3, midlet.scrollColorChoice.getSelectedIndex());
        assertEquals(2, midlet.scrollPositionChoice.getSelectedIndex());
        assertEquals(1, midlet.raindropsChoice.getSelectedIndex());
        assertEquals(1, midlet.speedChoice.getSelectedIndex());

        midlet.titleField.setString("My Rain");
        midlet.scrollTextField.setString("Hello");
        midlet.scrollSpeedChoice.setSelectedIndex(2, true);
        midlet.scrollColorChoice.setSelectedIndex(1, true);
        midlet.scrollPositionChoice.setSelectedIndex(0, true);
        midlet.raindropsChoice.setSelectedIndex(2, true);
        midlet.speedChoice.setSelectedIndex(0, true);
        press(midlet.okCommand);
        showing(midlet.canvas);
        assertEquals("My Rain", JMS_Rain.appName);
        assertEquals("Hello", JMS_Rain.scrollText);
        // The new indices map as follows: scroll speed 2 gives step 4, colour 1 gives red,
        // position 0 gives a quarter of the height, raindrops 2 gives 90 drops and speed 0 gives
        // step 1.
        assertRain(4, 0xff0000, RainScreen.screenHeight >> 2, 1, 90);
    }

    @Test
    public void infoShowsTheInfoFormAndBackReturnsToTheRain() throws Exception {
        start("MIDP-2.0");
        press(midlet.infoCommand);
        showing(midlet.infoForm);
        assertTrue(text(midlet.infoForm).startsWith(midlet.infoMessage));
        press(midlet.infoBackCommand);
        showing(midlet.canvas);
    }

    @Test
    public void downloadBackReturnsAndOkHandsOnTheSiteWithTheReferrer() throws Exception {
        start("MIDP-2.0");
        press(midlet.downloadCommand);
        showing(midlet.downloadForm);
        press(midlet.downloadBackCommand);
        showing(midlet.canvas);
        assertTrue(urls.isEmpty());
        press(midlet.downloadCommand);
        showing(midlet.downloadForm);
        press(midlet.downloadOkCommand);
        // ref=0 is the referrer read from r.txt at start.
        assertEquals("http://www.samplestudio-net.example/wap.php?id=jms02&ref=0", handedUrl());
        ended();
    }

    // --- Send JMS

    @Test
    public void sendWithoutPhotoHandsOnTheCreateUrlWithANewCodeAndTheEncodedText() throws Exception {
        start("MIDP-2.0");
        // Reserved characters and a non-ASCII letter check the encoding: the URL must carry each
        // one as lower-case percent hex, with é as its two UTF-8 bytes %c3%a9.
        JMS_Rain.scrollText = "Rain & <love> 100% +1 #a?b=c \u00e9";
        press(midlet.sendCommand);
        String url = handedUrl();
        assertEquals("http://www.samplestudio-net.example/jms/rain/create.php?jms=" + midlet.randomCode
                + "&ref=0&name=JMS%20Rain&scrtext=Rain%20%26%20%3clove%3e%20100%25%20%2b1%20%23a%3fb%3dc%20%c3%a9"
                + "&scrspeed=1&scrcol=3&scrvpos=2&speed=1&hearts=1", url);
        // A new code of exactly 13 digits is made for each send.
        assertTrue(midlet.randomCode.matches("\\d{13}"));
        // Without a photo the send form lists only the create step.
        assertEquals("Create JMS\r\n", text(JMS_Rain.sendForm));
        ended();
    }

    // takes a photo and sends it, with the phone's HTTP going to this machine's port
    void sendPhotoThrough(int port) throws Exception {
        // The JVM's HTTP client sends every request to this proxy, so the phone's upload reaches
        // the local port whatever host its URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        takePhoto(picture(Color.RED, Color.BLUE));
        showing(midlet.canvas);
        press(midlet.sendCommand);
    }

    // the upload runs on its own thread, so the form's text is waited for
    void sendFormReads(final String expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(JMS_Rain.sendForm).equals(expected);
            }
        });
    }

    @Test
    public void sendWithPhotoUploadsItUnderTheCodeThenHandsOnTheCreateUrl() throws Exception {
        File uploads = folder.newFolder();
        // Port 0 lets the system choose a free port, which is then read back from the server.
        server = UploadServer.start(0, uploads);
        sendPhotoThrough(server.getAddress().getPort());
        String url = handedUrl();
        assertTrue(url, url.contains("create.php?jms=" + midlet.randomCode + "&"));
        assertEquals("Upload Photo\r\nCreate JMS\r\n", text(JMS_Rain.sendForm));
        // The server saved the uploaded part under the code plus ".jpg", and its bytes must equal
        // the photo the MIDlet holds.
        assertArrayEquals(midlet.photoData, Files.readAllBytes(new File(uploads, midlet.randomCode + ".jpg").toPath()));
        ended();
    }

    @Test
    public void sendWithPhotoAndNoServerShowsTheErrorAndHandsNothingOn() throws Exception {
        // Opening and then closing a socket yields a port that nothing listens on, so the upload's
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        sendPhotoThrough(closed.getLocalPort());
        showing(JMS_Rain.sendForm);
        sendFormReads("Upload Photo\r\nError ...");
        // The pause gives any late URL time to arrive before the test checks that none was handed
        // on.
        Thread.sleep(300);
        assertTrue(urls.isEmpty());
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
        press(midlet.backCommand);
        showing(midlet.canvas);
    }

    /**
     * The socket accepts connections but never answers, so the upload hangs while the form must
     * already show its first step.
     */
    @Test(timeout = 20000)
    public void sendWithPhotoReturnsToThePhoneWhileTheServerHasNotAnswered() throws Exception {
        ServerSocket silent = new ServerSocket(0);
        sendPhotoThrough(silent.getLocalPort());
        showing(JMS_Rain.sendForm);
        sendFormReads("Upload Photo\r\n");
        // accept blocks until the phone's connection comes in, and closing it ends the pending
        // upload; the 20-second timeout stops the test if no connection ever comes.
        silent.accept().close();
        silent.close();
    }

    // --- Capture Photo

    String picture(Color left, Color right) throws Exception {
        // 320x240 picture whose left half (x below 160) is one colour and whose right half is the
        // other.
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, (x < 160 ? left : right).getRGB());
            }
        }
        File file = folder.newFile("camera.png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    void takePhoto(String picture) throws Exception {
        if (picture != null) {
            // A null picture leaves camera.image unset, so the camera snapshot finds no picture.
            System.setProperty("camera.image", picture);
        }
        start("MIDP-2.0");
        press(midlet.captureCommand);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.display.getCurrent() instanceof VideoCaptureCanvas;
            }
        });
        // Key 5 on the capture canvas takes the photo.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
    }

    @Test
    public void capturedPhotoBecomesTheRainBackground() throws Exception {
        takePhoto(picture(Color.RED, Color.BLUE));
        showing(midlet.canvas);
        assertTrue(midlet.photoTaken);
        int[] pixel = new int[1];
        // Reads one pixel in the left quarter and one in the right, each on row 1. The loose
        // bounds (over 200 and under 60) allow for JPEG colour drift and scaling.
        RainScreen.logo.getRGB(pixel, 0, 1, RainScreen.screenWidth / 4, 1, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] >> 16 & 0xff) > 200 && (pixel[0] & 0xff) < 60);
        RainScreen.logo.getRGB(pixel, 0, 1, RainScreen.screenWidth * 3 / 4, 1, 1, 1);
        assertTrue(Integer.toHexString(pixel[0]), (pixel[0] & 0xff) > 200 && (pixel[0] >> 16 & 0xff) < 60);
    }

    @Test
    public void captureWithoutCameraPictureShowsTheCameraError() throws Exception {
        takePhoto(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.display.getCurrent() instanceof Alert;
            }
        });
        // Without a picture the capture ends in an Alert showing cameraErrorText, and no photo is
        // recorded.
        assertEquals(midlet.cameraErrorText, ((Alert) midlet.display.getCurrent()).getString());
        assertFalse(midlet.photoTaken);
    }
}
