/*
 * Plays 1-bit bitmap animations from a resource stream straight to the screen through an
 * ExtendedImage. open reads a 10-byte header, builds the image and draws the first full frame.
 * Each later update waits out the current frame's delay, then applies the next frame, either a
 * rectangular patch or a list of byte-range changes, before blitting the image at destX, destY.
 * The stream, pixel buffer, frame counter and timing are shared across these calls, so open must
 * precede update and drawFrame, and close ends playback.
 */
import com.siemens.mp.game.ExtendedImage;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class VideoPlayer
{
  /**
   * Screen position of each blit; open sets it, and callers may move it afterwards since every
   * draw reads it.
   */
  public int destX , destY;

  /**
   * imageWidth is the stored bitmap width, divided by 8 for bytes per row; canvasWidth only serves
   * callers for centering.
   */
  public int imageWidth, imageHeight , canvasWidth;

  InputStream stream;

  ExtendedImage extendedImage;

  MIDlet midlet;

  String videoPath = "";

  /**
   * startTime is 0 until the first update after open, then the time the shown frame was loaded.
   */
  long startTime,elapsedTime;

  /**
   * frameDelay is the shown frame's duration in milliseconds, read after its pixel data.
   */
  int frameCount, frameDelay = 0;
  int frameBytes, currentFrame = 0;

  byte frameData[];

  /**
   * True until open finishes and again after close; update does nothing while it holds.
   */
  boolean stopped = true;

  boolean looping = false;

  Image frameImage;

  /**
   * Reused buffer for a patch's x, y, width and height bytes.
   */
  byte frameHeader[] = new byte[4];

  public VideoPlayer(MIDlet midlet)
  {
    this.midlet = midlet;
  }


  // reads the 10-byte header: frame count, image width, canvas width, image height, loop flag
  private void loadVideo(String path)
  {
    videoPath = path;

    stream = midlet.getClass().getResourceAsStream(videoPath);

    frameData = new byte[10];

    try
    {
      stream.read(frameData);
    }
    catch(Exception ex)
    {
      System.out.println("loadVideo :" + ex);
    }

    // Each 16-bit field is low byte first; e.g. frame-count bytes -56 and 1 give 200 + 256 = 456.
    frameCount = frameData[0];

    if(frameCount < 0)
      frameCount += 256;

    frameCount += frameData[1] << 8;

    imageWidth = frameData[2];

    if(imageWidth < 0)
      imageWidth += 256;

    imageWidth += frameData[3] << 8;

    canvasWidth = frameData[4];

    if(canvasWidth < 0)
      canvasWidth += 256;

    canvasWidth += frameData[5] << 8;

    imageHeight = frameData[6];

    if(imageHeight < 0)
      imageHeight += 256;

   imageHeight += frameData[7] << 8;

   int loopFlag = frameData[8];

   if(loopFlag < 0)
     loopFlag += 256;

   loopFlag += frameData[9] << 8;

   // Only the value 2 turns looping on; any other flag plays once.
   if(loopFlag == 2)
     looping = true;
   else
     looping = false;

   // One bit per pixel: a 104 by 64 image takes 13 * 64 = 832 bytes per full frame.
   frameBytes = (imageWidth/8) * imageHeight;
  }

  public void open(String path,int destX,int destY)
  {
    // A clip still open is closed first, so open can be called again while one plays.
    if(!stopped)
    {
      try
      {
        stream.close();
      }
      catch(Exception ex)
      {
        System.out.println("startVideo: Datei konnte nicht geschlossen werden.");
      }
    }

    this.destX = destX;
    this.destY = destY;

    currentFrame = 0;
    // Zero tells update to start timing at its first call.
    startTime = 0;

    loadVideo(path);

    try
    {
      frameImage = Image.createImage(imageWidth,imageHeight);
      extendedImage = new ExtendedImage(frameImage);
    }
    catch(Exception ex)
    {
      System.out.println("imageCreate: " + ex);
    }

    // Only extendedImage is used for drawing from here on.
    frameImage = null;

    System.gc();

    // The first frame is always a full bitmap, drawn immediately at destX, destY.
    loadFrame();

    stopped = false;
  }

  private boolean loadFrame()
  {
    frameData = new byte[frameBytes];

    try
    {
      stream.read(frameData);
    }
    catch(Exception ex)
    {
      System.out.println("loadFrame :" + ex);
    }

    this.extendedImage.setPixels(frameData, 0, 0, imageWidth, imageHeight);

    byte delay[] = new byte[2];

    try
    {
      stream.read(delay);
    }
    catch(Exception ex)
    {
      System.out.println("loadDelay :" + ex);
    }

    frameDelay = delay[0];

    if(frameDelay < 0)
      frameDelay += 256;

    frameDelay += delay[1] << 8;

    drawFrame();

    System.gc();



    return true;
  }

  // frame type byte: 1 = patch frame, 2 = stream frame
  private boolean loadNextFrame()
  {
    byte frameType[] = new byte[1];

    try
    {
      stream.read(frameType);
    }
    catch(Exception ex)
    {
    }

    // Any other type byte ends playback, including the 0 left in the buffer when the read fails.
    if(frameType[0] == 1)
    {
      return loadPatchFrame();
    }
    else if(frameType[0] == 2)
    {
        return loadStreamFrame();
    } else {
            return false;
          }
    }

    private boolean loadPatchFrame()
    {


      currentFrame++;

      // On reaching frameCount a looping clip reopens the resource, skips the 10-byte header and
      // replays from the first full frame; otherwise playback ends without closing the stream.
      if(currentFrame >= frameCount)
      {
        if(looping)
        {
         try
         {
           stream.close();

           stream = midlet.getClass().getResourceAsStream(videoPath);

           stream.skip(10);

           currentFrame = 0;
         }
         catch(Exception ex){}

         loadFrame();

         return true;
        }

        return false;
      }

      try
      {
        stream.read(frameHeader);
      }
      catch(Exception ex)
      {
        System.out.println("loadCubicFrame :" + ex);
      }


      frameData = null;

      System.gc();

      // The patch holds w/8 bytes per row for h rows and is placed at x, y in the image.
      frameData = new byte[(frameHeader[2]/8) * frameHeader[3]];

      try
      {
        stream.read(frameData);
      }
      catch(Exception ex)
      {
        System.out.println("loadCubicFrame :" + ex);
      }


      this.extendedImage.setPixels(frameData, frameHeader[0],frameHeader[1], frameHeader[2], frameHeader[3]);

      byte delay[] = new byte[2];

      try
      {
        stream.read(delay);
      }
      catch(Exception ex)
      {
        System.out.println("loadDelay :" + ex);
      }

      frameDelay = delay[0];

      if(frameDelay < 0)
        frameDelay += 256;

      frameDelay += delay[1] << 8;

      drawFrame();

      System.gc();

      return true;
    }

    // applies (offset, length, data) chunks to the current frame until a negative offset ends the frame
    private boolean loadStreamFrame()
    {
      currentFrame++;

      if(currentFrame >= frameCount)
      {
        // Unlike patch frames, the non-looping end closes the stream here.
        if(!looping)
        {
          try
          {
            stream.close();
          }
          catch (Exception ex){}

          return false;
        }
        else
        {
          try
          {
            stream.close();

            stream = midlet.getClass().getResourceAsStream(videoPath);

            stream.skip(10);

            currentFrame = 0;
          }
          catch(Exception ex){}

          loadFrame();

          return true;
        }
      }
      // Changes go into a copy of the current pixels, which is written back in one setPixels call.
      byte frameData[] = new byte[frameBytes];

      this.extendedImage.getPixelBytes(frameData,0,0,imageWidth,imageHeight);

      while(true)
      {
        byte offset[] = new byte[2];

        try
        {
          stream.read(offset);
        }
        catch(Exception ex)
        {
          System.out.println("loadStreamFrame:" + ex);
        }

        int offsetValue = offset[0];

        if(offsetValue < 0)
          offsetValue += 256;

        offsetValue += offset[1] << 8;

        // A second byte of 128 or more makes the offset negative, e.g. bytes -1 and -1 give 255 -
        // 256 = -1, which ends the frame.
        if(offsetValue < 0)
        {

          extendedImage.setPixels(frameData, 0, 0, imageWidth, imageHeight);

          byte delay[] = new byte[2];

          try
          {
            stream.read(delay);
          }
          catch(Exception ex)
          {
            System.out.println("loadDelay :" + ex);
          }

          frameDelay = delay[0];

          if(frameDelay < 0)
            frameDelay += 256;

          frameDelay += delay[1] << 8;

          // The last frame's delay is shortened by 300 ms, floored at 0, e.g. 250 becomes 0 and
          // 1000 becomes 700.
          if(currentFrame == frameCount - 1)
          {
            frameDelay -= 300;

              if(frameDelay < 0)
                frameDelay = 0;

          }

          drawFrame();

          System.gc();

          return true;
        }

        byte length[] = new byte[2];

        try
        {
          stream.read(length);
        }
        catch(Exception ex)
        {
          System.out.println("loadStreamFrame:" + ex);
        }

        int lengthValue = length[0];

        if(lengthValue < 0)
            lengthValue += 256;

          lengthValue += length[1] << 8;


        byte data[] = new byte[lengthValue];

        try
        {
          stream.read(data);
        }
        catch(Exception ex)
        {
          System.out.println("loadStreamFrame:" + ex);
        }

        // Each chunk overwrites lengthValue bytes starting at offsetValue in the copied bitmap.
        System.arraycopy(data, 0, frameData, offsetValue, lengthValue);
      }
    }

    public void drawFrame()
    {
      extendedImage.blitToScreen(destX,destY);
    }

  public boolean update()
  {
    if(stopped)
      return false;

    // open clears startTime, so a clip's first delay is measured from its first update.
    if(startTime == 0)
    {
      startTime = System.currentTimeMillis();
    }

    elapsedTime = System.currentTimeMillis() - startTime;

    // A frame stays longer than frameDelay ms after it was loaded; e.g. a delay of 100 advances on
    // the first update at least 101 ms later.
    if(elapsedTime > frameDelay)
    {
      if(!loadNextFrame())
      {
        return false;
      }

      startTime = System.currentTimeMillis();
    }

    // The image is blitted on every call, not only on new frames, so it stays on top of anything
    // else drawn.
    this.extendedImage.blitToScreen(destX,destY);

    return true;
  }

  public void setLooping(boolean looping)
  {
    this.looping = looping;
  }

  public void close()
  {
    try
    {
      stream.close();
    }
    catch(Exception ex) {}

    // After close update returns false at once, and drawFrame would find no image.
    frameData = null;
    extendedImage = null;

    stopped = true;

    System.gc();
  }
}
