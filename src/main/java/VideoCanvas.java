/*
 * Drives a full-screen clip menu: loadResources reads the /make.app index, then either plays a
 * single clip at once or shows a logo, a title and a background image from which digit keys start
 * numbered clips. A background thread, started at the end of loadResources, calls
 * VideoPlayer.update about every 10 ms while a clip plays. It also starts an entry's melody after
 * a set number of updates, and when idle it repaints the background and now and then starts a
 * random extra clip. keyPressed, paint and run share the state flags, so loadResources must finish
 * before keys or painting touch the images, entries and player.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sound;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VideoCanvas extends Canvas implements Runnable
{
  /**
   * Set once loading ends; run loops while it holds, and paint needs it to show the background.
   */
  boolean running = false;
  Thread thread;


  /**
   * Gates updates: startVideo and onShow set it and onHide clears it, so a clip pauses while
   * another screen is up.
   */
  boolean started = false;
  /**
   * True from startVideo until update reports the clip ended; in multi-entry mode it decides
   * between playing and the idle menu.
   */
  boolean videoPlaying = false;

  VideoPlayer video;
  InputStream input;

  int offsetX,offsetY;
  int frameWidth,frameHeight;

  /**
   * Both are read as one signed byte from /make.app; an entryCount of exactly 1 selects the
   * single-clip mode.
   */
  byte entryCount,extraCount;

  Image backgroundImage,logoImage,titleImage;

  String entries[];
  String extras[];

  String currentPath;

  public GameMidlet midlet;
  GameMidlet owner;

  Random random;

  boolean showingLogo = false;
  /**
   * Written by the key thread and polled by run, so it is volatile to make the change visible
   * there.
   */
  volatile boolean showingTitle = false;
  /**
   * Set only when the title is dismissed, which happens only in multi-entry mode; until then digit
   * keys start nothing and the background is not painted.
   */
  boolean keyReady = false;

  public boolean ready = false;

  Melody melodies[];
  Melody currentMelody;


    int frameCounter = 0;
    /**
     * Index of the entry last started by a key, or -1 before any or after an idle pass with
     * extras; -1 lets a key start an entry at once and keeps run from playing a melody.
     */
    int pendingKey = -1;

    public VideoCanvas(GameMidlet midlet)
{

        init(midlet);



        random = new Random(System.currentTimeMillis() );

    }

    public void init(GameMidlet midlet)
    {
      setMidlet(midlet);

        // Melodies come from /res.raw here, so they exist before any clip can request one.
        melodies = loadMelodies();
    }

  public void setMidlet(GameMidlet midlet)
  {
    this.midlet = midlet;
  }

  public void playTone(int tone,int duration)
  {
    // Tones and melodies are both silent when the midlet's soundOn flag is off.
    if(midlet.soundOn)
      Sound.playTone(tone,duration);
  }

    public void setLight(boolean state)
    {
      if(state)
        Light.setLightOn();
      else
        Light.setLightOff();
    }

    public void playMelodyAt(int index)
    {
        // Only nine melodies are loaded but keyFrameDelays has ten entries, so index 9 throws
        // here; the catch drops that and any other failure silently.
        try
        {
            playMelody(melodies[index]);
        }
        catch (Exception ex) {}

    }

    public void playMelody(Melody melody)
    {
      if(midlet.soundOn)
        try
        {
            // Melody.stop is static, so it ends whatever melody is sounding; it is only called
            // once some melody has been started.
            if(currentMelody != null)
              Melody.stop();

            currentMelody = melody;

            melody.play();
        }
        catch (Exception ex)
        {
            System.out.println("Jo!");
        }
    }


  public void loadResources(GameMidlet owner)
  {
    this.owner = owner;

    // The index is read strictly in order: count byte, then for several entries width and height,
    // background name, entry names, extra count and extra names, each name a fixed 64-byte field.
    input = getClass().getResourceAsStream("/make.app");

    byte entryCountByte[] = new byte[1];

    try
    {
      input.read(entryCountByte);
    }
    catch(Exception ex)
    {
      System.out.println("start :" + ex);
    }

    entryCount = entryCountByte[0];

    video = new VideoPlayer(this.owner);

    if(entryCount != 1)
    {
      this.entries = new String[entryCount];

      byte widthHeight[] = new byte[4];

      try
      {
        input.read(widthHeight);
      }
      catch(Exception ex)
      {
        System.out.println("start :" + ex);
      }

      // little-endian 16-bit width and height
      frameWidth = widthHeight[0];

      // Each 16-bit value is built low byte first; adding 256 turns a signed low byte into 0..255,
      // e.g. bytes -56 and 0 give 200.
      if(frameWidth < 0)
        frameWidth += 256;

      frameWidth += widthHeight[1] << 8;

      frameHeight = widthHeight[2];

      if(frameHeight < 0)
        frameHeight += 256;

      frameHeight += widthHeight[3] << 8;

      // Rows of the 1-bit bitmaps are padded to whole bytes: a width of 101 gives 101 + (8 - 5) =
      // 104, and a width of 96 gives 104.
      int paddedWidth = frameWidth + (8 - frameWidth % 8);

      offsetX = (getWidth() - frameWidth) /2;
      offsetY = (getHeight() - frameHeight) /2;

      byte fileName[] = new byte[64];

      try
      {
        input.read(fileName);
      }
      catch(Exception ex)
      {
        System.out.println("start :" + ex);
      }

      // trim drops the padding bytes (zeros and spaces) of the fixed 64-byte name.
      String file = new String(fileName).trim();

      System.out.println(file);

      this.backgroundImage = com.siemens.mp.ui.Image.createImageFromBitmap(GameMidlet.readResource(this, "/" + file), paddedWidth, frameHeight);
      this.logoImage = com.siemens.mp.ui.Image.createImageFromBitmap(GameMidlet.readResource(this, "/logo.raw"),paddedWidth,frameHeight);

      // The logo shows for two seconds while this thread sleeps; repaint only queues a paint, so
      // the sleep gives it time to appear.
      showingLogo = true;

      repaint();

      try
      {
        Thread.sleep(2000);
      }
      catch(Exception ex)
      {

      }

      showingLogo = false;

      this.titleImage = com.siemens.mp.ui.Image.createImageFromBitmap(GameMidlet.readResource(this, "/titel.raw"),paddedWidth,frameHeight);
      // The title stays up until the first key press, which keyPressed turns into keyReady.
      showingTitle = true;

      repaint();

      for(int i = 0; i < entryCount; ++i)
      {
        fileName = new byte[64];

        try
        {
          input.read(fileName);
        }
        catch(Exception ex)
        {
          System.out.println("start :" + ex);
        }

        this.entries[i] = new String(fileName).trim();

        System.out.println(this.entries[i]);
      }



      byte extraCountByte[] = new byte[1];

      try
      {
        input.read(extraCountByte);
      }
      catch(Exception ex)
      {
        System.out.println("start :" + ex);
      }

      this.extraCount = extraCountByte[0];

      // With zero extras the array stays null; run only indexes it when extraCount is positive.
      if(this.extraCount > 0)
      {
        this.extras = new String[this.extraCount];

        for(int i = 0; i < this.extraCount; ++i)
        {
          fileName = new byte[64];

          try
          {
            input.read(fileName);
          }
          catch(Exception ex)
          {
            System.out.println("start :" + ex);
          }

          this.extras[i] = new String(fileName).trim();

          System.out.println(this.extras[i]);
        }
      }
    }
    else
    {

      byte fileName[] = new byte[64];

      try
      {
        input.read(fileName);
      }
      catch(Exception ex)
      {
        System.out.println("start :" + ex);
      }

      // In single-clip mode the name is used as read, without the slash prefix the menu entries
      // get, and playback starts at once.
      String file = new String(fileName).trim();

      // Offsets and frame size stay zero here; startVideo centers the clip from its own header
      // instead.
      offsetX = 0;
      offsetY = 0;

      frameHeight = 0;
      frameWidth = 0;

      this.startVideo(file);
    }

    try
    {
      input.close();
    }
    catch(Exception ex)
    {
      System.out.println("start :" + ex);
    }

    running = true;

    System.gc();

    // The playback thread starts only after the whole index is read, so run never sees half-filled
    // arrays.
    thread = new Thread(this);
    thread.start();
  }

  public void startVideo(String path)
  {
    // The clip is opened and its first frame drawn at -1024,-1024, far off screen, so nothing
    // appears until the center is computed from the header sizes.
    video.open(path,-1024,-1024);
    video.drawFrame();

    video.destX = (getWidth() - video.canvasWidth) /2;
    video.destY = (getHeight() - video.imageHeight) /2;

    // With several entries every clip plays once whatever its header's loop flag says, so the menu
    // returns when it ends.
    if(entryCount > 1)
    {
      video.setLooping(false);
    }

    started = true;
    videoPlaying = true;

    System.gc();

    // From here frameCounter counts run-loop updates, which keyFrameDelays is compared against.
    frameCounter = 0;
  }

  // A clip goes on while the canvas shows and waits while another screen does.
  public void onShow()
  {
    started = true;
  }

  public void onHide()
  {
    started = false;
  }

  public void setListener(MenuScreen listener)
  {

  }




  // frame index at which the melody for each entry starts
  int keyFrameDelays[] = new int[] {7,0,2,0,0,0,0,0,0,0};

  public void keyPressed(int keyCode)
  {
    // -12 is passed to the owner's progress before any other handling, whatever state the canvas
    // is in.
    if(keyCode == -12)
      owner.progress();

    // The key that dismisses the title is consumed and starts nothing.
    if(showingTitle)
    {
      showingTitle = false;

      keyReady = true;

      return;
    }


    // Choices are taken only when the menu is idle or the running clip was not started by a key,
    // so an extra clip can be interrupted but an entry plays to its end.
    if((!videoPlaying && (entryCount != 1)) || pendingKey == -1)
    {
      // Keys 1 to 9 map to entries 0 to 8 and key 0 to entry 9; any other key keeps 10, which
      // passes the range check only with more than ten entries.
      int requestedKey = 10;

      switch(keyCode)
      {
        case Canvas.KEY_NUM0 : requestedKey = 9;break;
        case Canvas.KEY_NUM1 : requestedKey = 0;break;
        case Canvas.KEY_NUM2 : requestedKey = 1;break;
        case Canvas.KEY_NUM3 : requestedKey = 2;break;
        case Canvas.KEY_NUM4 : requestedKey = 3;break;
        case Canvas.KEY_NUM5 : requestedKey = 4;break;
        case Canvas.KEY_NUM6 : requestedKey = 5;break;
        case Canvas.KEY_NUM7 : requestedKey = 6;break;
        case Canvas.KEY_NUM8 : requestedKey = 7;break;
        case Canvas.KEY_NUM9 : requestedKey = 8;break;
      }

      if(requestedKey < entryCount && keyReady)
      {
        this.startVideo("/" + this.entries[requestedKey]);
        pendingKey = requestedKey;
      }
    }
  }

  protected void paint(Graphics g)
  {
    // While a clip plays nothing is painted here; VideoPlayer blits its frames straight to the
    // screen.
    if(running && keyReady && !videoPlaying)
    {
      g.drawImage(backgroundImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
    else if(showingLogo)
    {

      // Logo and title are centered as a 101 by 64 image, independent of the frame size read from
      // the index.
      int x = (getWidth() - 101) / 2;
      int y = (getHeight() - 64) / 2;
      g.drawImage(logoImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
    else if(showingTitle)
    {

      int x = (getWidth() - 101) / 2;
      int y = (getHeight() - 64) / 2;
      g.drawImage(titleImage,x,y,Graphics.TOP | Graphics.LEFT);
    }
  }

  public void run()
  {
    while(running)
    {

      // While the title shows, the loop skips all work, including the sleep, until keyPressed
      // clears the flag.
      if(showingTitle)
      {
        continue;
      }

      if(entryCount == 1)
      {
        if(started)
        {
          // The return value is ignored here; once the clip ends, update just returns false
          // without drawing.
          video.update();
        }
      }
      else
      {
        if(videoPlaying && started)
        {
          // update returns false when the clip ends, which drops back to the idle branch on the
          // next pass.
          videoPlaying = video.update();


          // The melody starts a fixed number of passes after the clip began: entry 0 (key 1) at
          // the eighth update (counter 7), entry 1 at the first; each pass is one update plus a 10
          // ms sleep.
          if(pendingKey != -1 && (frameCounter == keyFrameDelays[pendingKey]))
            playMelodyAt(pendingKey);

          frameCounter++;
        }
        else
        {
          repaint();

          if(extraCount > 0 && isShown())
          {
            // About one idle pass in 300 starts a random extra: nextInt() % 300 lies in -299..299,
            // and its absolute value is 1 only for remainders 1 or -1.
            if(Math.abs(random.nextInt()%300) == 1)
            {
              this.startVideo("/" + this.extras[Math.abs(random.nextInt()%extraCount)]);
            }

            // After any idle pass with extras pendingKey is -1, so a chosen extra plays without a
            // melody and a key may replace it.
            pendingKey = -1;
          }
        }
      }

      try
      {
        Thread.sleep(10);
      }
      catch(Exception ex)
      {
        System.out.println("FullScreenVideo-Thread couldn\u00b4t sleep!");
      }
    }

    // The player is closed only once running is cleared and the loop ends.
    video.close();
  }




    public Melody[] loadMelodies()
    {
            // Nine melodies come from items 32 to 40 of /res.raw; if one fails, it and the rest
            // stay null, and playMelody's catch absorbs the failure later.
            Melody[] melodies = new Melody[9];

            GameMidlet.loadResourceData(this, "/res.raw");

            try
            {
              melodies[0] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(32));
              melodies[1] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(33));
              melodies[2] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(34));
              melodies[3] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(35));
              melodies[4] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(36));
              melodies[5] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(37));
              melodies[6] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(38));
              melodies[7] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(39));
              melodies[8] = GameMidlet.decodeMelody(GameMidlet.readResourceBytes(40));
            }
            catch(Exception ex)
            {
              ex.printStackTrace();
            }

            return melodies;
  }


}
