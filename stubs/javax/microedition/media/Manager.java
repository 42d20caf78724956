// Camera stand-in for the phone: MicroEmulator's media subset has no camera. Shadows microemu-midp's
// Manager on the emulator's classpath. "capture://video" gives a player whose VideoControl snapshot
// is the picture file named by the system property camera.image, as a JPEG of the asked size.
package javax.microedition.media;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        return new CapturePlayer();
    }

    static final class CapturePlayer extends BasicPlayer implements VideoControl {

        public void close() {
            setState(CLOSED);
        }

        public String getContentType() {
            return "video/x-capture";
        }

        public Control getControl(String type) {
            // Only the short name is accepted; the full name
            // "javax.microedition.media.control.VideoControl", which JSR-135 players also accept,
            // gives null here.
            return "VideoControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        /**
         * The display methods do nothing here, so no viewfinder is ever shown, unlike a real
         * camera player.
         */
        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
        }

        public void setDisplayFullScreen(boolean fullScreenMode) {
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            String path = System.getProperty("camera.image");
            try {
                BufferedImage picture = path == null ? null : ImageIO.read(new File(path));
                if (picture == null) {
                    throw new MediaException("No camera picture: " + path);
                }
                int width = parameter(imageType, "width", picture.getWidth());
                int height = parameter(imageType, "height", picture.getHeight());
                BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = frame.createGraphics();
                g.drawImage(picture, 0, 0, width, height, null);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // Always JPEG: an encoding asked for in imageType is ignored, unlike JSR-135,
                // which honours it.
                ImageIO.write(frame, "jpeg", jpeg);
                return jpeg.toByteArray();
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
        }

        // reads name=value from a type string such as "encoding=jpeg&width=160&height=120"
        private static int parameter(String imageType, String name, int otherwise) {
            String[] pairs = imageType == null ? new String[0] : imageType.split("&");
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].startsWith(name + "=")) {
                    return Integer.parseInt(pairs[i].substring(name.length() + 1));
                }
            }
            return otherwise;
        }
    }
}
