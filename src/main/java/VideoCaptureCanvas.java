/*
 * Shows live video from a VideoControl on this canvas inside a one-pixel border and starts a
 * snapshot when a key is pressed. The constructor puts the video in direct mode on the canvas,
 * inset one pixel from each edge, or full screen if the control rejects that location or size. On
 * FIRE or a digit key the border turns red, a "Capture ..." notice is painted, the video is hidden
 * and the owner's captureSnapshot is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoCaptureCanvas extends Canvas{
    
    private JMS_Rain owner;
    int width;
    int height;
    /**
     * Also serves as state: red means a capture has been requested and makes paint show the
     * notice.
     */
    int borderColor=0x00ff00;
    Font font;
    
    public VideoCaptureCanvas(JMS_Rain owner, VideoControl vc) {
        width=getWidth();
        height=getHeight();
        this.owner = owner;
        font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
        vc.initDisplayMode (VideoControl.USE_DIRECT_VIDEO,this);
        try{
            // The one-pixel inset leaves the border drawn by paint visible around the video.
            vc.setDisplayLocation(1,1);
            vc.setDisplaySize(width-2,height-2);
        }catch(MediaException me){
            try{
                vc.setDisplayFullScreen(true);
            }catch(MediaException mee){
            }
        }
        vc.setVisible(true);
    }
    
    
    
    //** MIDP PAINT METHOD... DRAW THE FRAME AROUND THE VIDEO
    public final void paint(Graphics g) {
        g.setColor(0x0);
        g.fillRect(0,0,width,height);
        g.setColor(borderColor);
        g.drawRect(0,0,width-1,height-1);
//** SHOW THE CAPTURE NOTICE ONCE A SNAPSHOT WAS REQUESTED
        if(borderColor==0xff0000) {
           g.setColor(0xffffff);
           g.setFont(font);
           g.drawString("Capture ...",(width>>1)-(font.stringWidth("Capture ...")>>1),
            (height>>1)-(font.getHeight()>>1),Graphics.LEFT|Graphics.TOP);
         }
   }
    //** +++++++++++++++++++++++++++++++++
//** CAPTURE SNAPSHOT OF VIDEO ON FIRE OR ANY NUMBER KEY
    public final void keyPressed(int keyCode) {
      int gameAction;
      gameAction = getGameAction(keyCode);
      if (gameAction == Canvas.FIRE
            || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)) {
           borderColor=0xff0000;    
           repaint();
           // Makes sure the red border and notice are painted before the video is hidden and the
           // capture begins.
           serviceRepaints();  
           JMS_Rain.videoControl.setVisible(false);
           owner.captureSnapshot();
      } 
   } 
  
} //** END OF CLASS
