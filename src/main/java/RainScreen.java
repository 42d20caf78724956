/*
 * Draws falling rain and a scrolling line of text over a background image scaled to fill the
 * screen, rendering each frame into an off-screen image that paint copies to the display. The
 * constructor scales the image, reads six setting resources into static fields of JMS_Rain,
 * allocates the drop arrays and then calls initSettings. initSettings turns those settings into
 * the text step, colour and row, the drop fall step and the drop count, and scatters the drops.
 * start makes the canvas current and runs a thread whose loop draws a frame, repaints and sleeps
 * until stop or halt sets stopped. Most state is static, so it is shared by every instance and by
 * the static helpers.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RainScreen 
   extends Canvas implements Runnable
{
   
   //** RUN-TIME DATA *******************
   Display           display;
   /**
    * Screen size is kept static so that the static initSettings can place text and drops.
    */
   static int        screenWidth;
   static int        screenHeight;
   int               logoX; 
   int               logoY; 
   static Font       font;
   Image             buffer; 
   Graphics          bufferGraphics; 
   static Random     random = new Random();
   /**
    * run checks this flag once per iteration, so stop or halt takes effect only after the current
    * frame finishes.
    */
   boolean           stopped;
   Thread            thread;   
   int               centerX;
   int               centerY;
   
   static Image      logo;
   static Image      logoSource;
   int               logoLeft;
   int               logoRight;
   int               logoTop;
   int               logoBottom;
   
   /**
    * Milliseconds the loop sleeps between frames.
    */
   int               frameDelay;

   /**
    * Grows by speedStep each frame up to maxDrops; only drops whose index is below it may become
    * visible when they wrap to the top.
    */
   static int        activeDrops;
   /**
    * Parallel per-drop arrays, all indexed by drop number and sized by dropTotal in the
    * constructor.
    */
   static int        []dropX;
   static int        []dropY;
   static int        []dropSpeed;
   static int        []dropColor;
   static boolean    []dropActive;
   
   static int        dropTotal;
   static int        textX;
   static int        textStep; 
   static int        textColor;
   static int        textY;
   /**
    * Pixels per frame added to every drop's fall, also used as the growth rate of activeDrops.
    */
   static int        speedStep;
   static int        maxDrops;
    
   public RainScreen(Display display, JMS_Rain midlet) {
      this.display = display;
      screenWidth     =  getWidth();
      screenHeight    =  getHeight();
      // Every frame is composed here first, so paint only has to copy one image.
      buffer          =  Image.createImage(screenWidth, screenHeight);
      bufferGraphics  =  buffer.getGraphics();
      //** FIND POSITION OF CENTRAL ELEMENTS
      centerX         =  screenWidth  >> 1;
      centerY         =  screenHeight >> 1;
      //** PRE-DEFINE ADDITIONAL FEATURES 
      stopped         =  false;
      font            =  Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
      
      // LOAD THE LOGO IMAGE
      try{
         logoSource   =  Image.createImage("/b");
      }catch(Exception e){
      }
      //** RESIZE THE SOURCE IMAGE AND CENTER ABOUT CENTER OF SCREEN
      logo           =  scaleImage(logoSource, screenWidth, screenHeight, 1); 
      logoX          =  centerX - (logo.getWidth()  >>1);
      logoY          =  centerY - (logo.getHeight() >>1);
      logoLeft       =  centerX - (logo.getWidth()  >>1);
      if(logoLeft<0) logoLeft = 0;
      logoRight      =  logoLeft + logo.getWidth();
      if(logoRight>screenWidth) logoRight = screenWidth;
      logoTop        =  centerY - (logo.getHeight() >>1);
      if(logoTop<0)  logoTop = 0;
      logoBottom     =  logoTop + logo.getHeight();
      if(logoBottom>screenHeight) logoBottom = screenHeight;
      // Each setting resource is read one byte at a time, and each byte becomes a String in the
      // platform default encoding. A missing or unreadable resource gives a fixed default instead.
      try { 
         // getResourceAsStream gives null for a missing resource, which is turned into an
         // IOException so the catch supplies the default.
         InputStream is = this.getClass().getResourceAsStream("/p_scrtext");
         if (is == null) throw new IOException();
         StringBuffer sb1 = new StringBuffer();
         byte[] bytes = new byte[1];
         while (is.read(bytes) != -1) {
               sb1.append(new String(bytes));
         }
         JMS_Rain.scrollText=""+sb1;
         is.close();  
      } catch (IOException ex) { 
        JMS_Rain.scrollText="www.scrollsite.example";
      } 
      
      try{
         InputStream is = this.getClass().getResourceAsStream("/p_scrspeed");
         if (is == null) throw new IOException();
         StringBuffer sb2 = new StringBuffer();
         byte[] bytes = new byte[1];
         while (is.read(bytes) != -1) {
               sb2.append(new String(bytes));
         }
         // The resource text is parsed as a decimal integer, for example the bytes "2" give 2.
         JMS_Rain.scrollSpeedIndex=Integer.valueOf(""+sb2).intValue();
         is.close();
      } catch (IOException ex) { 
        JMS_Rain.scrollSpeedIndex=1;
      }      
      
      try{
         InputStream is = this.getClass().getResourceAsStream("/p_scrcol");
         if (is == null) throw new IOException();
         StringBuffer sb3 = new StringBuffer();
         byte[] bytes = new byte[1];
         while (is.read(bytes) != -1) {
               sb3.append(new String(bytes));
         }
         JMS_Rain.scrollColorIndex=Integer.valueOf(""+sb3).intValue();
         is.close();
      } catch (IOException ex) { 
        JMS_Rain.scrollColorIndex=3;
      }      

      try{
         InputStream is = this.getClass().getResourceAsStream("/p_scrvpos");
         if (is == null) throw new IOException();
         StringBuffer sb4 = new StringBuffer();
         byte[] bytes = new byte[1];
         while (is.read(bytes) != -1) {
               sb4.append(new String(bytes));
         }
         JMS_Rain.scrollPositionIndex    =  Integer.valueOf(""+sb4).intValue();
         is.close();
      } catch (IOException ex) { 
        JMS_Rain.scrollPositionIndex =  0;
      }     
      
      try{
         InputStream is = this.getClass().getResourceAsStream("/p_raindrops");
         if (is == null) throw new IOException();
         StringBuffer sb5 = new StringBuffer();
         byte[] bytes = new byte[1];
         while (is.read(bytes) != -1) {
               sb5.append(new String(bytes));
         }
         JMS_Rain.raindropsIndex=Integer.valueOf(""+sb5).intValue();
         is.close();
      } catch (IOException ex) { 
        JMS_Rain.raindropsIndex=1;
      }  

      try{
         InputStream is = this.getClass().getResourceAsStream("/p_speed");
         if (is == null) throw new IOException();
         StringBuffer sb6 = new StringBuffer();
         byte[] bytes = new byte[1];
         while (is.read(bytes) != -1) {
               sb6.append(new String(bytes));
         }
         JMS_Rain.speedIndex=Integer.valueOf(""+sb6).intValue();
         is.close();
      } catch (IOException ex) { 
        JMS_Rain.speedIndex=1;
      }      

      frameDelay =20;
      // 90 is the largest count initSettings can choose, so the arrays fit every raindropsIndex.
      dropTotal = 90;
      dropX        =  new int[dropTotal];
      dropSpeed    =  new int[dropTotal];
      dropY        =  new int[dropTotal];
      dropColor    =  new int[dropTotal];
      dropActive   =  new boolean[dropTotal];
      // Must run after the setting indices are read and the arrays exist, because it reads both.
      initSettings();
      stopped  = false;
   }
   //** MIDP PAINT METHOD... PAINT THE EXPOSED BUFFER TO THE SCREEN
   protected final void paint(Graphics g) {
      // Guards paint calls that could arrive before the buffer is created.
      if(buffer!=null) 
      g.drawImage(buffer, 0,0, Graphics.LEFT|Graphics.TOP);
   }
   //** STOP THE ANIMATION LOOP
   final void stop(){
      stopped = true;
   }   
   //** START THE RENDERING ENGINE  
   final void start(){ 
      try{ 
         display.setCurrent(this);
         stopped = false;
         // A new thread is created only when none is running; if the old loop is still alive,
         // clearing stopped lets it keep going instead.
         if(thread==null || !thread.isAlive()) { thread = new Thread(this); thread.start(); }
      }catch(Exception e){ }
   }   
   //** DRAWING METHOD IS CALLED EACH FRAME
   final void drawFrame(){
      // Drawing the full-screen opaque logo first erases the previous frame's rain and text.
      bufferGraphics.drawImage(logo, logoX, logoY, Graphics.LEFT|Graphics.TOP);
      drawRain();
      // The text moves left by textStep each frame and wraps to the right edge once it is fully
      // off screen; with text 100 px wide it wraps when textX drops below -100.
      textX -= textStep;
      if (textX < -font.stringWidth(JMS_Rain.scrollText))
         textX = screenWidth;
      bufferGraphics.setFont(font);
      // A black copy offset one pixel down and right gives the text a shadow under the coloured
      // copy.
      bufferGraphics.setColor(0x0);
      bufferGraphics.drawString(JMS_Rain.scrollText,
         textX + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
      bufferGraphics.setColor(textColor);
      bufferGraphics.drawString(JMS_Rain.scrollText,
         textX, textY, Graphics.LEFT | Graphics.TOP);
   }
   final void drawRain() {
        //** BRING THE RAINDROPS ONTO SCREEN 1 AT A TIME (ANIMATE THEIR ENTRANCE)
        activeDrops += speedStep;
        activeDrops = (activeDrops > maxDrops) ? maxDrops : activeDrops;
        // Even-indexed drops are drawn 6 px long, odd-indexed ones 10 px long in the second loop.
        for (int i = 0; i < maxDrops; i+=2) {
            // Each frame a drop falls speedStep plus its own dropSpeed, which already includes
            // speedStep; with speedStep 2 and a random part of 3 it falls 7 px.
            dropY[i] = dropY[i] + speedStep + dropSpeed[i];
            // A drop becomes visible or hidden only when it passes the bottom and restarts at the
            // top, so drops start hidden and appear one by one as activeDrops grows.
            if (dropY[i] >= screenHeight) {
                if (i < activeDrops) {
                    dropActive[i] = true;
                } else {
                    dropActive[i] = false;
                }
                dropY[i] = 0;
            }
            if (dropActive[i] == true) {
               bufferGraphics.setColor(dropColor[i]);
               bufferGraphics.fillRect(dropX[i], dropY[i], 1, 6);
            }
        }
        for (int i = 1; i < maxDrops; i+=2) {
            dropY[i] = dropY[i] + speedStep + dropSpeed[i];
            if (dropY[i] >= screenHeight) {
                if (i < activeDrops) {
                    dropActive[i] = true;
                } else {
                    dropActive[i] = false;
                }
                dropY[i] = 0;
            }
            if (dropActive[i] == true) {
               bufferGraphics.setColor(dropColor[i]);
               bufferGraphics.fillRect(dropX[i], dropY[i], 1, 10);
            }
        }
    }
   //** STOP THE  RENDERING ENGINE
   final void halt(){ 
      stopped = true;      
   }
   //** MAIN ANIMATION LOOP
   
   
   public final void run(){
      while(stopped==false){
         
         Runtime r = Runtime.getRuntime();            
          // Asks for garbage collection when free heap falls under 5000 bytes, before drawing the
          // next frame.
          if (r.freeMemory()<5000) {
             r.gc();
          }

         drawFrame();
         repaint();
         // Forces the pending paint to finish before the next frame is drawn into the buffer.
         serviceRepaints();
         try {
            Thread.sleep(frameDelay);
         } catch (InterruptedException exception) {
         }
      }
   }
   /**
    * Scales with 13-bit fixed-point ratios. A 100 px source to 200 px gives a ratio of 4096, which
    * is 0.5 source pixels per output pixel. smooth 0 picks the nearest source pixel. Any other
    * value averages boxes, first along rows into iHeight by xSize channel bytes, then down the
    * columns.
    * Returns null on any exception. The result is always opaque.
    */
   static final Image scaleImage(Image im, int xSize, int ySize, int smooth) { 
      try {
        int iWidth = im.getWidth(); 
        int iHeight = im.getHeight();
        int line[] = new int[iWidth]; 
        int pix[] = new int[xSize*ySize]; 
        // For example a 200 px source scaled to 100 px gives 16384, two source pixels per output
        // pixel.
        int xRatio = (iWidth<<13)/xSize; 
        int yRatio = (iHeight<<13)/ySize;
        if(smooth==0)   {
            int k=0; 
            int y2=0; 
            for(int yy=0;yy<ySize;yy++)  {
                y2= ((yy*yRatio)>>13); 
                // Only one source row is held at a time, fetched through the line array.
                im.getRGB(line, 0, iWidth, 0, y2, iWidth, 1);
                int x2=0; 
                for(int xx=0;xx<xSize;xx++)  {
                    x2=(xx*xRatio)>>13; 
                    pix[k++]=line[x2];
                }
            }
        }else{
            // One byte per colour channel keeps the row-scaled image, xSize wide and iHeight tall.
            byte ir[]=new byte[xSize*iHeight];
            byte ig[]=new byte[ir.length];
            byte ib[]=new byte[ir.length];
            int k=0; 
            int x1,x2,y1,y2,t,tr,tg,tb,off,y1off,dec=0;
            for(int yy=0;yy<iHeight;yy++)  { 
                im.getRGB(line, 0, iWidth, 0, yy, iWidth, 1);
                for(int xx=0;xx<xSize;xx++)  {
                   x1=(xx*xRatio)>>13;
                    // The box end is inclusive and clamped; at ratio 2.0, output pixel 0 averages
                    // source pixels 0 to 2, so neighbouring boxes share an edge pixel.
                    x2=((xx+1)*xRatio)>>13;
                    if(x2>=iWidth)x2=iWidth-1;
                    dec=x2-x1+1;
                    tr=tg=tb=0;
                    while(x1<=x2) {
                      t=line[x1];
                      tr+=((t>>16)&0xFF);
                      tg+=((t>>8)&0xFF);
                      tb+=(t & 0xFF);
                      ++x1;
                    }
                    // Averages are at most 255, and the signed byte is read back with & 0xFF below
                    // to recover it.
                    ir[k]=(byte) (tr/dec);
                    ig[k]=(byte) (tg/dec);
                    ib[k++]=(byte) (tb/dec);
                }
            }
            for(int xx=0;xx<xSize;xx++)  {
                k=xx;
                for(int yy=0;yy<ySize;yy++)   {
                    y1=(yy*yRatio)>>13; 
                    y2=((yy+1)*yRatio)>>13; 
                    if(y2>=iHeight)y2=iHeight-1;
                    dec=y2-y1+1;
                    y1off=y1*xSize;
                    off=xx+y1off;
                    tr=tg=tb=0;
                    while(y1<=y2) {
                        tr+=ir[off]&0xFF;
                        tg+=ig[off]&0xFF;
                        tb+=ib[off]&0xFF;
                        ++y1;
                        off+=xSize;
                    }
                    // No alpha byte is set, but createRGBImage with processAlpha false ignores
                    // alpha, so the result is opaque.
                    pix[k]=((tr/dec)<<16)|((tg/dec)<<8)|(tb/dec);
                    k=k+xSize;
                }
            }
         }
         return Image.createRGBImage(pix, xSize, ySize, false);         
        } catch(Exception exception) {
        exception.printStackTrace();
        return null;
      }
   }
   
   static final void initSettings(){

        // The text starts just off the right edge and scrolls in.
        textX = screenWidth;     

        // Any index outside 0 to 2 falls to the slowest step.
        switch (JMS_Rain.scrollSpeedIndex) {
            case 0:     textStep  =  1;  break;
            case 1:     textStep  =  2;  break;
            case 2:     textStep  =  4;  break;
            default:    textStep  =  1;  break;
        }
        //** REPLACE COLOR VALUE WITH ITS VALID RGB EQUIVALENT
        switch (JMS_Rain.scrollColorIndex) {
            case 0: textColor  =  0x0000ff;  break;
            case 1: textColor  =  0xff0000;  break;
            case 2: textColor  =  0xffffff;  break;
            case 3: textColor  =  0xffff00;  break;
            case 4: textColor  =  0x00ff00;  break;
            default: textColor  =  0x0000ff;  break;
        }
        // Index 0 centres the text on a quarter of the screen height, 1 on the middle and any
        // other value on three quarters; at height 320 with a 20 px font, index 0 gives 80 - 10 =
        // 70.
        if(JMS_Rain.scrollPositionIndex==0) {
           textY = (screenHeight>>2)-(font.getHeight()>>1);
        }
        else if(JMS_Rain.scrollPositionIndex==1) {
           textY  =  (screenHeight>>1)-(font.getHeight()>>1);
        }
        else {
           textY  =  (screenHeight>>2)+(screenHeight>>1)-
                                  (font.getHeight()>>1);
        }
      switch (JMS_Rain.speedIndex) {
          case 0: speedStep  =  1;  break;
          case 1: speedStep  =  2;  break;
          case 2: speedStep  =  3;  break;
          default:  speedStep  =  1;  break;
      }
      switch (JMS_Rain.raindropsIndex) {
          case 0: {maxDrops  =  30;}  break;
          case 1: {maxDrops  =  60;}  break;
          case 2: {maxDrops  =  90; } break;
          default:  maxDrops  =  30;    break;
      }
      activeDrops  =  0;
      // Only the first maxDrops entries are initialised and used by drawRain.
      dropTotal = maxDrops;
      for (int i = 0; i < dropTotal; i++) {
         // nextInt may be negative, so the remainder is taken absolute, giving 0 to 7 added to
         // speedStep.
         dropSpeed[i] = speedStep + Math.abs(random.nextInt() % 8);
         dropX[i] = Math.abs(random.nextInt() % screenWidth);
         dropY[i] = Math.abs(random.nextInt() % screenHeight);
         // A grey level from 80 to 143 is copied into all three channels with full alpha; 100
         // gives 0xFF646464.
         dropColor[i] = 0xff000000 | ((80 + Math.abs(random.nextInt() % 64)))
               * 0x010101;
         // Every drop starts hidden until it first wraps past the bottom.
         dropActive[i] = false;
      }
  
   }
}
