/*
 * Plays a queue of full-screen images, with a tiled layer scrolled across each one. `startThread`
 * builds the tile map once and, on the first run, queues three images. The thread then loops. It
 * scrolls the layer column by column; when the scroll ends it shows the next queued image. Once
 * the queue is empty and an exit command is set, it waits 5 s and fires that command. When the
 * thread stops it releases its resources and clears `running`, so a later start queues nothing.
 */
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.TiledBackground;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {

	// tile bitmaps for the scrolling background
	final byte[] tileBitmap = {
        (byte)0xff,(byte)0xff, (byte)0xff,(byte)0xe7, (byte)0xe7,(byte)0xff,(byte)0xff,(byte)0xff, 
        (byte)0xff,(byte)0xff, (byte)0xe7,(byte)0xc3, (byte)0xc3,(byte)0xe7,(byte)0xff,(byte)0xff, 
        (byte)0xff,(byte)0xe7, (byte)0xc3,(byte)0x81, (byte)0x81,(byte)0xc3,(byte)0xe7,(byte)0xff, 
        (byte)0xe7,(byte)0x81, (byte)0x81,(byte)0x00, (byte)0x00,(byte)0x81,(byte)0x81,(byte)0xe7, 
        (byte)0x81,(byte)0x00, (byte)0x00,(byte)0x00, (byte)0x00,(byte)0x00, (byte)0x00,(byte)0x81
    };
	// base application
	GameMidlet game;
	Command exitCommand = null;
	// display buffer
	Image buffer;
	Image currentImage;
	// graphic objects and background
	GraphicObjectManager objects;
	TiledBackground background;	
	// queued image resources
	String currentImagePath;
	Vector imageQueue;
	// main thread
	Thread thread;
	/**
	 * True until `run` ends; it gates image queueing and drawing of the tiled layer.
	 */
	boolean running = true;
	
	byte[] mapData;
	byte[] tileImages;
	/**
	 * -1 until an image loads; counts 8-pixel map columns.
	 */
	int scrollX = -1;
	int mapWidth;
	int mapHeight;
	int paddedWidth;
	int paddedHeight;
	int imageIndex = -1;
	/**
	 * Per shown image, whether the tiled layer is drawn over it.
	 */
	boolean[] layerVisible;
	
	public SplashScreen(GameMidlet g) {
		game = g;
		layerVisible = new boolean[3];
		layerVisible[0] = layerVisible[1] = layerVisible[2] = true;
		imageQueue = new Vector();
	}

	public void setExitCommand(Command e) {
		exitCommand = e;
	}
	
	/**
	 * Drops the old image and collects garbage before loading; if the load fails, `scrollX` is
	 * left as is.
	 */
	public void showImage(String path) {
		currentImage = null;
		currentImagePath = path;
		System.gc();
		currentImage = game.loadCanvasImage(this,currentImagePath);
		if (currentImage == null) return;
		scrollX = 0;
	}
	
	public void queueImage(String path) {
			imageQueue.addElement(path);
	}
		
	public void startThread() {
		buffer = game.getBackBuffer(this);
		if (objects == null) {
			// Rounds up to a multiple of 8, e.g. 101 becomes 104.
			paddedWidth = ((getWidth()+7)&(~7));
			paddedHeight = ((getHeight()+7)&(~7));
			objects = new GraphicObjectManager();    
			// With `paddedWidth` 104: 13*7+8 = 99 columns; a height of 80 gives 10 rows.
			mapWidth = (paddedWidth/8)*7+8;
			mapHeight = paddedHeight/8;
			tileImages = new byte[2*10*2];
			mapData = new byte[mapWidth*mapHeight];
			int i = 0;
			for (int y = 0; y < mapHeight; ++y) {
				for (int x = 0; x < mapWidth; ++x) {
					// Builds a diagonal band. With 13 screen columns: v<0 gives 1, 0..4 gives
					// tiles 3..7, 5..21 gives 0, 22..26 gives 7..3, and anything higher gives 1.
					int v = (x-(paddedWidth/8))/2-y;
					if (v < 0) mapData[i] = 0x1;
					else if (v < 5) mapData[i] = (byte)(3+v);
					else if (v <= 8+(paddedWidth/8)) mapData[i] = 0x0;
					else if (v < 14+(paddedWidth/8)) mapData[i] = (byte)(16+(paddedWidth/8)-v);
					else mapData[i] = 0x1;
 					++i;
				}
			}
			background  = new TiledBackground( tileImages, tileBitmap, mapData, mapWidth, mapHeight);
			objects.addObject(background);
		}
		if (running) {		
			queueImage("/_v.raw");	
			queueImage("/_logo.raw");	
			queueImage("/_title.raw");	
		}
		thread = new Thread(this);
		thread.start();
	}
	
	
	public void stopThread() {
		thread = null;
	}
	
	public void run() {		
		Light.setLightOn(); 
		while (thread == Thread.currentThread()) {
			// With 13 screen columns, the scroll runs to 86 while images are still queued, but
			// only to 39 for the last one.
			if (scrollX > -1 && scrollX < (imageQueue.size() == 0 ? 3*(paddedWidth/8) : mapWidth-(paddedWidth/8))) {
				// scroll background
				if (scrollX < 3*(paddedWidth/8)+3) {
					background.setPositionInMap(scrollX*8,0);
				} else if (scrollX > 3*(paddedWidth/8)+3) {
					background.setPositionInMap(scrollX*8,0);
				} else {
					pause(2000);
				}	
				++scrollX;
			} else if (imageQueue.size() > 0) {
				showImage((String)imageQueue.elementAt(0));
				imageQueue.removeElementAt(0);
				// `onShow` is called when the final image is taken from the queue.
				if (imageQueue.isEmpty()) game.onShow(this);
				imageIndex++;
			} else if (thread == Thread.currentThread() && exitCommand != null) {	
				pause(5000);
				if (thread == Thread.currentThread())game.commandAction(exitCommand, this);
			} else {
				// Without an exit command the loop keeps repainting, but the tiled layer is no
				// longer drawn.
				running = false;
			}
			// Re-checked so that a stop during a pause skips the repaint.
			if (thread == Thread.currentThread()) {				
				repaint(); 
				serviceRepaints();
				pause(30);			
			}
		}
		buffer = null;
		background = null;
		objects = null;
		mapData = null;
		currentImage = null;
		tileImages = null;
		System.gc();
		running = false;
	}

	public void paint(Graphics g) {
		if (buffer != null) {
			if (currentImage != null) buffer.getGraphics().drawImage(currentImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			// The layer covers the image only while running and after at least one image has been
			// shown.
			if (running && imageIndex >= 0 && layerVisible[imageIndex]) objects.paint(buffer,0,0);
			g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}				
	}

	public void keyPressed(int c) {
			// Any key fires the exit command once one has been set.
			if (exitCommand != null) game.commandAction(exitCommand, this);
	}	
}
