/*
 * Runs a MIDP application that shows an animated canvas with a menu for taking a camera photo,
 * editing display settings, sending a message, showing info and opening a download page. The
 * constructor builds the commands and forms once, and startApp checks the profile, reads a
 * referrer string from a bundled resource and shows the canvas. commandAction switches screens,
 * giving each sub-form a fresh listener whose back or OK command calls RainScreen.initSettings and
 * returns to the canvas. Settings live in static fields that the edit form copies in and out, and
 * a captured snapshot is kept in photoData with photoTaken set. Sending builds a 13-digit random
 * code, uploads the photo as a multipart POST when one was taken, then opens a create URL carrying
 * the code and settings through platformRequest and exits.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

/**
 * Listens for the canvas menu and the incompatibility form; every sub-form gets its own anonymous
 * listener when it is opened.
 */
public class JMS_Rain extends MIDlet implements CommandListener {
    
    Display display;    
    RainScreen canvas;
    
    Command backCommand;
    Command okCommand;
    Command exitCommand;
    Command sendCommand;
    Command captureCommand;
    Command editCommand;
    Command infoCommand;
    Command downloadCommand;
    Command downloadOkCommand;
    Command downloadBackCommand;    
    Command infoBackCommand;

    //used for photo capture
    private Player player;
    /**
     * Set by startCapture and read by captureSnapshot, so a snapshot can only be taken after
     * startCapture has succeeded; cleared again once the snapshot is stored.
     */
    static VideoControl videoControl;    
    /**
     * Raw JPEG bytes of the last snapshot; createJms uploads these only while photoTaken is true.
     */
    byte[] photoData;    
    boolean photoTaken = false;
    Random random = new Random();
    /**
     * Filled from the /r.txt resource in startApp and appended unencoded to the download and
     * create URLs; stays empty when the resource is missing.
     */
    static StringBuffer referrer;
    
    //used for error alert
    String errorTitle = "Error";
    private Form notCompatibleForm;

    //used to display capture photo alert
    String title = "JMS Rain";
    static Form sendForm;
    String cameraErrorText = "Sorry you cannot change the photo because your phone does not support the camera capture.\r\n";

    //used for download form
    String downloadTitle = "Download";
    String downloadPrompt = "Do you want to connect to samplestudio.example mobile site to download other cool mobile contents?";

    //used for edit form
    String editFormTitle = "Edit Parameters:";
    String titleLabel = "Title:";
    String scrollTextLabel = "Scroll Text:";
    String scrollSpeedLabel = "Scroll Text Speed:";
    String scrollColorLabel = "Scroll Text Color:";
    String scrollPositionLabel = "Scroll Text Position:";
    String raindropsLabel = "Raindrops:";
    String speedLabel = "Speed:";
    
    /**
     * Caps the scroll text field, so the scrollText that is URL-encoded into the create URL is at
     * most 200 characters before encoding.
     */
    int maxTextLength = 200;

    //forms
    Form editForm;
    Form downloadForm;
    Form infoForm;  
    
    // Configuration options
    static String appName = "JMS_Rain";
    TextField titleField;
    static String scrollText = "Insert your text ...";
    TextField scrollTextField;
    /**
     * Each index points into the matching options array below, e.g. scrollColorIndex 3 selects
     * "Yellow" and raindropsIndex 1 selects "60"; the index, not the label, is what goes into the
     * create URL.
     */
    static int scrollSpeedIndex = 1;
    ChoiceGroup scrollSpeedChoice;
    ChoiceGroup scrollColorChoice;
    static int scrollColorIndex = 3;
    ChoiceGroup scrollPositionChoice;
    static int scrollPositionIndex = 2;
    ChoiceGroup raindropsChoice;
    static int raindropsIndex = 1;    
    ChoiceGroup speedChoice;
    static int speedIndex = 1;
    
    String[] scrollSpeedOptions = {
        "1",
        "2",
        "3"
    };
    
    String[] scrollColorOptions = {
        "Blue",
        "Red",
        "White",
        "Yellow",
        "Green"
    };
        
    String[] scrollPositionOptions = {
        "Up",
        "Center",
        "Down"
    };
        
    String[] raindropsOptions = {
        "30",
        "60",
        "90"
    };
    
    String[] speedOptions = {
        "1",
        "2",
        "3"
    };    
    
    String infoTitle = "Info";
    String infoMessage = "Send this JMS (java message) to your friend or loved one.";
    String poweredByText = "Powered by Sample Studio";
    String websiteText = "www.samplestudio.example";

    String capturePhotoLabel = "Capture Photo";
    String editLabel = "Edit Parameters";
    String sendLabel = "Send JMS";
    String infoLabel = "Info";
    String downloadLabel = "Download";
    String exitLabel = "Exit";
    String okLabel = "Ok";
    String backLabel = "Back";
    
    //used to create the JMS ID
    StringBuffer codeBuffer = new StringBuffer("0000000000000"); 
    /**
     * Copy of the 13 digits written into codeBuffer; its length must match the 13-character
     * placeholder in the create URL, which createJms overwrites character by character.
     */
    String randomCode;     
    
    /**
     * Builds all commands, forms and edit controls up front; only the canvas gets this object as
     * listener here, the sub-forms get theirs in commandAction.
     */
    public JMS_Rain() {
        exitCommand = new Command(exitLabel, Command.SCREEN, 0);
        sendCommand = new Command(sendLabel, Command.SCREEN, 0);
        captureCommand = new Command(capturePhotoLabel, Command.SCREEN, 0);
        editCommand = new Command(editLabel, Command.SCREEN, 0); 
        infoCommand = new Command(infoLabel, Command.SCREEN, 0); 
        downloadCommand = new Command(downloadLabel, Command.SCREEN, 0); 
        
        okCommand = new Command(okLabel, Command.SCREEN, 0);
        backCommand = new Command(backLabel, Command.SCREEN, 0);
        downloadOkCommand = new Command(okLabel, Command.SCREEN, 0);
        downloadBackCommand = new Command(backLabel, Command.SCREEN, 0);

        infoBackCommand = new Command(backLabel, Command.SCREEN, 0);
                
        display = Display.getDisplay(this);
        // The canvas receives both the display and this MIDlet.
        canvas = new RainScreen(display, this);
        //add commands
        canvas.addCommand(captureCommand);
        canvas.addCommand(editCommand);
        canvas.addCommand(sendCommand);
        canvas.addCommand(infoCommand);
        canvas.addCommand(downloadCommand);
        canvas.addCommand(exitCommand);
        
        // Reused for every send; createJms clears it with deleteAll before writing new status
        // lines.
        sendForm = new Form(title);
        sendForm.addCommand(backCommand);

        downloadForm = new Form(downloadTitle);
        downloadForm.append(downloadPrompt);
        downloadForm.addCommand(downloadOkCommand);
        downloadForm.addCommand(downloadBackCommand);

        infoForm = new Form(infoTitle);
        infoForm.append(infoMessage);
        infoForm.append(poweredByText);
        infoForm.append(websiteText);
        infoForm.addCommand(infoBackCommand);        
        
        // Edit form content
        appName = getAppProperty("MIDlet-Name");
        // The title is limited to 16 characters.
        titleField = new TextField(titleLabel, null, 16, TextField.ANY);
        scrollTextField = new TextField(scrollTextLabel, null, maxTextLength, TextField.ANY);
        scrollSpeedChoice = new ChoiceGroup(scrollSpeedLabel, Choice.EXCLUSIVE, scrollSpeedOptions, null);
        scrollColorChoice = new ChoiceGroup(scrollColorLabel, Choice.EXCLUSIVE, scrollColorOptions, null);
        scrollPositionChoice = new ChoiceGroup(scrollPositionLabel, Choice.EXCLUSIVE, scrollPositionOptions, null);
        raindropsChoice = new ChoiceGroup(raindropsLabel, Choice.EXCLUSIVE, raindropsOptions, null);
        speedChoice = new ChoiceGroup(speedLabel, Choice.EXCLUSIVE, speedOptions, null);

        editForm = new Form(editFormTitle);
        editForm.addCommand(okCommand);
        editForm.append(titleField);
        editForm.append(scrollTextField);
        editForm.append(scrollSpeedChoice);        
        editForm.append(scrollColorChoice);        
        editForm.append(scrollPositionChoice);        
        editForm.append(speedChoice);        
        editForm.append(raindropsChoice);

        canvas.setCommandListener(this);        
    }

    /**
     * Halts the canvas on pause; startApp restarts it on resume only if the canvas is still the
     * current screen.
     */
    public final void pauseApp() { canvas.halt(); }
    /**
     * Clears the screen and stops the canvas; exitApp and the exit command both go through here
     * before notifyDestroyed.
     */
    public final void destroyApp(boolean unconditional) { display.setCurrent(null); canvas.stop();  }

    /**
     * On the first start no screen is current, so the profile check, resource read and canvas
     * start happen once; later calls only restart the canvas if it was showing and re-show
     * whatever screen was current.
     */
    public final void startApp() {
        Displayable current;
        // Open the root form

        if ((current = Display.getDisplay(this).getCurrent()) == null) {
            // Let's check the phone's MIDP capabilities
            boolean midp2 = !((System.getProperty("microedition.profiles")).equals("MIDP-1.0"));
            // Only a profile string exactly equal to "MIDP-1.0" counts as incompatible; anything
            // else, including combined profile lists, proceeds.
            if (!(midp2)) {
                // The exit command is replaced by an EXIT-type command; since exitCommand itself
                // is reassigned, the equality check in commandAction still matches it.
                exitCommand = new Command(exitLabel, Command.EXIT, 0);
                // This midlet is not compatible with the phone's MIDP specifications
                notCompatibleForm    = new Form(errorTitle);
                notCompatibleForm.append("Your phone is not compatible!");
                notCompatibleForm.addCommand(exitCommand);
                notCompatibleForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(notCompatibleForm);
                return;
            } else {
                try {
                    // Reads the resource one byte at a time, turning each byte into a
                    // one-character String with the platform default encoding.
                    InputStream is = this.getClass().getResourceAsStream("/r.txt");
                    referrer = new StringBuffer();
                    // A missing resource is turned into an IOException so it lands in the catch
                    // below, leaving referrer as an empty buffer.
                    if (is == null) throw new IOException();
                    byte[] temp = new byte[1];
                    while (is.read(temp)!= -1) {
                        referrer.append(new String(temp));
                    }
                    is.close();

                } catch ( IOException e ) {
                    e.printStackTrace();
                }            
            }
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
            return;
        } else if (current == canvas) {
            // Resuming after pauseApp: the canvas was halted, so it is started again before being
            // shown.
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(current);
    }
    
    /**
     * Main menu dispatch; each branch except exit and capture installs a new listener on its form
     * every time it is opened, replacing the previous one.
     */
    public final void commandAction(Command command, Displayable screen) {
        // Main menu
        if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == infoCommand) {
            // Back from info refreshes the canvas settings before showing it.
            infoForm.setCommandListener(new CommandListener() {
                public final void commandAction(final Command command, final Displayable d) {
                    if (command == infoBackCommand) {                
                        RainScreen.initSettings();
                        display.setCurrent(canvas);
                    }
                }
            });
            display.setCurrent(infoForm);            
        } else if (command == captureCommand) {
            startCapture();
        } else if (command == sendCommand) {
            // Create JMS and open it in a temporary form; the upload runs off the event thread
            new Thread() {
                public final void run() {
                    createJms();
                }
            }.start();
            // The thread is already started, so the form may get its first status line before or
            // after it is shown; createJms also sets sendForm current itself.
            sendForm.setCommandListener(new CommandListener() {
                public final void commandAction(final Command command, final Displayable d) {
                    if (command == backCommand) {
                        RainScreen.initSettings();
                        display.setCurrent(canvas);
                    }
                }
            });
            display.setCurrent(sendForm);
        } else if (command == downloadCommand) {
            downloadForm.setCommandListener(new CommandListener() {
                public final void commandAction(final Command command, final Displayable d) {
                    if (command == downloadOkCommand) { 
                       // Opens the download page with the referrer attached; launchUrl also ends
                       // the application.
                       launchUrl("http://www.samplestudio-net.example/wap.php?id=jms02&ref=" + referrer);                                             
                    } else if (command == downloadBackCommand) {
                        RainScreen.initSettings();
                        display.setCurrent(canvas);
                    }
                }
            });
            display.setCurrent(downloadForm);
        } else if (command == editCommand) {
            // Loads the stored settings into the controls each time, so edits discarded by leaving
            // the form are not kept.
            titleField.setString(appName);
            scrollTextField.setString(scrollText);            
            scrollSpeedChoice.setSelectedIndex(scrollSpeedIndex, true);
            scrollColorChoice.setSelectedIndex(scrollColorIndex, true);
            scrollPositionChoice.setSelectedIndex(scrollPositionIndex, true);
            raindropsChoice.setSelectedIndex(raindropsIndex, true);
            speedChoice.setSelectedIndex(speedIndex, true);
            editForm.setCommandListener(new CommandListener() {
                public final void commandAction(final Command command, final Displayable d) {
                    if (command == okCommand) {                
                        // Copies every control back into the static settings only on OK, then lets
                        // the canvas pick them up through initSettings.
                        appName = titleField.getString();                
                        scrollText = scrollTextField.getString();
                        scrollSpeedIndex = scrollSpeedChoice.getSelectedIndex();                    
                        scrollColorIndex = scrollColorChoice.getSelectedIndex();
                        scrollPositionIndex = scrollPositionChoice.getSelectedIndex();
                        raindropsIndex = raindropsChoice.getSelectedIndex();
                        speedIndex = speedChoice.getSelectedIndex();
                        RainScreen.initSettings();
                        display.setCurrent(canvas);
                    }
                }
            });
            display.setCurrent(editForm);            
        }
    } // End commandAction()    
    
    // Initialize camera and start media capture
    final void startCapture() {
        try {
            // Any IOException or MediaException here, e.g. no camera, shows the camera error alert
            // and leaves the canvas menu unused.
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl)player.getControl("VideoControl");
            
            // The capture canvas receives this MIDlet and the video control, so it can call
            // captureSnapshot.
            VideoCaptureCanvas videoCanvas = new VideoCaptureCanvas(this, videoControl);
            display.setCurrent(videoCanvas);
     
            // The player starts only after its canvas is current.
            player.start();
            
        } catch (IOException ioe) {
            showError(ioe);
            return;
        } catch (MediaException mediaEx) {
            showError(mediaEx);
            return;
        }
    } // End startCapture()

    // Capture a snapshot and use it as the logo
    final void captureSnapshot() {
        try {        
            // Capture JPEG image
            photoData = videoControl.getSnapshot("encoding=jpeg&width=160&height=120");

            // Decodes the 160x120 JPEG, then scales it to the canvas width and height through
            // RainScreen.scaleImage.
            RainScreen.logoSource = Image.createImage(photoData, 0, photoData.length);
            RainScreen.logo = RainScreen.scaleImage(RainScreen.logoSource, RainScreen.screenWidth, RainScreen.screenHeight, 1);
          
            // Close video capture player
            player.close();
            // The player is closed and both references dropped so a later capture starts from a
            // new player.
            player = null;
            videoControl = null;

            // Marks the photo for upload by the next createJms.
            photoTaken = true;

            RainScreen.initSettings();
            display.setCurrent(canvas);
        } catch (MediaException mediaEx) {
            showError(mediaEx);
            return;
         }
    } // End captureSnapshot()
  
    /**
     * Always shows the same camera message with no timeout; the exception passed in is not
     * displayed.
     */
    private final void showError(Exception e) {
        Alert alert = new Alert(title, cameraErrorText, null, null);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }   

    /**
     * Runs on its own thread; writes progress into sendForm, optionally uploads the photo, then
     * hands the create URL to launchUrl, which exits the application.
     */
    final void createJms() {
        display.setCurrent(sendForm);
        sendForm.deleteAll();

        // Create random code
        for (int i=0;i<13;i++) {
            // Each character is '0' plus randomInt(10), i.e. a digit 0 to 9, giving a 13-digit
            // code such as 4071938265514.
            codeBuffer.setCharAt(i, (char) ('0' + randomInt(10)));
        }
        randomCode = codeBuffer.toString();
        // Without a captured photo the upload is skipped and only the create URL is opened.
        if (photoTaken) {
            sendForm.append("Upload Photo\r\n");
            HttpConnection c = null;
            OutputStream os = null;
            try {
                // With code 4071938265514 the body is "--pic", CRLF, the Content-Disposition line
                // naming field picture and file 4071938265514.jpg, the Content-Type line, a blank
                // line, the JPEG bytes, then CRLF "--pic--" CRLF.
                String twoHyphens = "--";
                String boundary =  "pic";
                String lineEnd = "\r\n";
                String param1 = "picture";
                String fileName1 = randomCode + ".jpg";
                String contentType = "Content-Type: image/jpg" + lineEnd;
                String postData = twoHyphens + boundary + lineEnd + "Content-Disposition: form-data; name=\"" +
                    param1 + "\"; filename=\"" + fileName1 + "\"" + lineEnd + contentType + lineEnd;
                String postFooter = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
                String url = "http://www.samplestudio-net.example/jms/rain/upload.php";
                c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                c.setRequestMethod(HttpConnection.POST);
                // The boundary here must equal the one written into postData and postFooter, or
                // the server cannot split the parts.
                c.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                os = c.openOutputStream();
                os.write(postData.getBytes());
                os.write(photoData);
                os.write(postFooter.getBytes());
                os.close();
                // Reading the response code makes the connection send the request and wait for the
                // reply; the code itself is not checked.
                c.getResponseCode();
                c.close();
            } catch (Exception e) {
                // Any failure closes what was opened, shows an error line, and returns without
                // opening the create URL.
                if (os != null) try { os.close(); } catch (IOException ioe) { }
                if (c != null) try { c.close(); } catch (IOException ioe) { }
                sendForm.append("Error ...");
                return;
            }
        }
        sendForm.append("Create JMS\r\n");
        // The settings go as option indices, and only the title and scroll text are passed through
        // urlEncode; raindropsIndex is sent under the name hearts.
        StringBuffer createUrl = new StringBuffer("http://www.samplestudio-net.example/jms/rain/create.php?jms=1234567890123&ref=" + referrer + "&name=" + urlEncode(appName) + "&scrtext=" + urlEncode(scrollText) + "&scrspeed=" + scrollSpeedIndex + "&scrcol=" + scrollColorIndex + "&scrvpos=" + scrollPositionIndex + "&speed=" + speedIndex + "&hearts=" + raindropsIndex);
        // replace the placeholder id after "?jms=" with the random code
        int codeOffset = createUrl.toString().indexOf("?jms=") + 5;
        // indexOf finds "?jms=" and adding its 5 characters lands on the first placeholder digit;
        // the 13 placeholder characters are then overwritten with randomCode.
        for (int i=0;i<13;i++) {
            createUrl.setCharAt(codeOffset+i, randomCode.charAt(i));
        }
        launchUrl(createUrl.toString());
    }

    /**
     * Builds the result by string concatenation, one character at a time; letters, digits and
     * other ASCII characters not listed pass through unchanged.
     */
    final String urlEncode(String input) {
        String temp = "";
        for (int i=0;i < input.length(); i++) {
            // Space, '>', '<', '&', '%' and '+' get fixed escapes, e.g. "a b" becomes "a%20b".
            if ((input.charAt(i) == 32) || (input.charAt(i) == 62) || (input.charAt(i) == 60) || (input.charAt(i) == 38) || (input.charAt(i) == 37) || (input.charAt(i) == 43))  {
                if (input.charAt(i) == 32) temp += "%20";
                else if (input.charAt(i) == 43) temp += "%2b";
                else if (input.charAt(i) == 38) temp += "%26";
                else if (input.charAt(i) == 37) temp += "%25";
                else if (input.charAt(i) == 62) temp += "%3e";
                else if (input.charAt(i) == 60) temp += "%3c";
            } else if ((input.charAt(i) == 35) || (input.charAt(i) == 61) || (input.charAt(i) == 63) || (input.charAt(i) > 127)) {
                // '#', '=', '?' and non-ASCII letters go as the %xx of their UTF-8 bytes
                try {
                    // Non-ASCII characters are encoded as their UTF-8 bytes, e.g. 'é' becomes the
                    // two bytes C3 A9 and so "%c3%a9".
                    byte[] utf8 = input.substring(i, i + 1).getBytes("UTF-8");
                    // OR-ing 0x100 forces three hex digits and substring(1) drops the leading 1,
                    // so byte 0x23 for '#' gives "123" then "%23", keeping a leading zero for
                    // small bytes.
                    for (int j = 0; j < utf8.length; j++) temp += "%" + Integer.toHexString((utf8[j] & 0xff) | 0x100).substring(1);
                } catch (IOException e) {
                    // If UTF-8 is not available the character is appended unescaped.
                    temp += input.charAt(i);
                }
            } else {
                // All remaining characters are copied as they are.
                temp += input.charAt(i);
            }
        }
        return temp;
    }
    
    // Open a web site on a specific URL; on "No..." platforms the app exits first
    final void launchUrl(String url) {
        // Both branches end the application; they differ only in whether exitApp runs before or
        // after the platform request.
        String thePlatform = System.getProperty("microedition.platform");
        // On platforms whose name starts with "No" the app exits first and then requests the URL.
        if ((thePlatform.charAt(0)=='N') && (thePlatform.charAt(1)=='o')) { exitApp(); try { platformRequest(url); } catch ( ConnectionNotFoundException e ) { e.printStackTrace(); } }        
        else { try { platformRequest(url); } catch ( ConnectionNotFoundException e ) { e.printStackTrace(); } 
        // Elsewhere the URL is requested first and the app exits afterwards, even if the request
        // failed.
        exitApp(); 
        }
    }

    final int randomInt(int maxValue) {
        // The remainder keeps the sign of nextInt, so abs maps it into 0 to maxValue-1, e.g. -27 %
        // 10 = -7 gives 7.
        return Math.abs(random.nextInt() % maxValue);
    }
    
    // kill app
    private final void exitApp() {
        // Clears the screen, runs destroyApp and tells the platform the MIDlet has ended.
        display.setCurrent(null);
        destroyApp(false);
        notifyDestroyed();
    } // End exitApp() 
       
}
