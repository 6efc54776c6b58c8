/*
 * Shows the menu commands as a horizontal wheel of 16x16 item sprites under an animated cursor,
 * with the selected command's label at the bottom. The thread loads the sprites, then every 50 ms
 * animates the cursor and moves `scrollStep` toward zero. While `scrollStep` is non-zero it
 * re-lays out the wheel, and it repaints synchronously on every tick. Keys change the selection
 * and set `scrollStep` to ±4 so the items slide into place. Fire passes the selected command to
 * `game.commandAction`. `selectItem` and `paint` share the object's lock, so layout and drawing
 * never run at the same time.
 */
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen  extends Canvas implements Runnable {	
	
	/**
	 * 32 x positions, indexed by `16+(v-4)*4+scrollStep` masked to 0..31 in `selectItem`.
	 */
	final int[] wheelOffsets = {
		-18,-17,-16,-15,-13,-10,-7,-4,
		0,3,8,13,19,24,30,36,
		42,47,53,59,64,70,75,80,
		84,88,91,94,97,99,100,101};
		
	GameMidlet game;
	Image buffer;
	Image background;
	GraphicObjectManager objects;
	Sprite[] itemSprites;
	Sprite cursorSprite;
	Font font;	
	Thread thread;
	int width;
	int height;
	int baseY;
	int selected;
	int progress;
	int itemCount;
	int scrollStep;
	Command[]  commands;
	String selectedLabel;
	boolean recycle = false;

	public MenuScreen(GameMidlet game, Command[]  cmds) {
		this.game = game;
		width = getWidth();
   		height = getHeight();
   		// For example, height 80 gives 25+8+8 = 41, so sprites sit at y = 39; height 160 gives 49.
   		baseY = 25+8+(height/80)*8;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		commands = cmds;
		itemCount = commands.length; 
	}	

	/**
	 * Updates the sprite frame from the command priority and reapplies the selection so the label
	 * is refreshed.
	 */
	public void setCommand(int idx, Command c) {
		commands[idx] = c;
		if (itemSprites != null) itemSprites[idx].setFrame(c.getPriority());
		selectItem(selected);
	}

	public void startThread() {
		thread = new Thread(this);
		thread.start();
	}
	
	public void stopThread() {
		thread = null;
	}
	
	public void loadSprites() {
		background = GameMidlet.loadImageResource(this,"/_menu.raw", 104, getHeight());
		// Sprites are built only once and kept across restarts unless `release` drops them.
		if (objects == null) {
			try  {	
				objects = new GraphicObjectManager();

				// create item sprites
				byte[] itemArray = GameMidlet.readResourceBytes(4);
			    byte[] itemPal = GameMidlet.readResourceBytes(5);
			    itemSprites = new Sprite[itemCount];
			    for (int i = 0;  i < itemCount;  i++) {
			    	// The frame count is taken as the byte length divided by 32, and the frame is
			    	// chosen from the command priority.
			    	itemSprites[i] = new Sprite(itemArray, 0, 16, 16, itemPal, 0, itemArray.length/32);
			    	itemSprites[i].setFrame(commands[i].getPriority());
			    	objects.addObject(itemSprites[i]);
			    }
			    
			    // create cursor
				int x = width / 2 - 8;
			    byte[] cursorArray = GameMidlet.readResourceBytes(6);
			    byte[] cursorPal = GameMidlet.readResourceBytes(7);
			    cursorSprite = new Sprite(cursorArray, 0, 16, 16, cursorPal, 0, 4);  
			    cursorSprite.setPosition(x, height-baseY);
				objects.addObject(cursorSprite);

			}catch(Exception e) {
			}
	    }		    

		progress = 0;
		selectItem(0);
		// Set last: paint draws once the buffer is set, and needs the background, sprites and label.
		buffer = game.getBackBuffer(this);

		game.restoreSettings();
	}
	 
	public final void run() {
		loadSprites();
		int n = 0;
		
		while (thread == Thread.currentThread()) {
			
			// scroll if focus button changed
			
			cursorSprite.setFrame((n/2)%4);
			// Moves one step toward zero per tick, so a ±4 slide takes 4 ticks.
			if (scrollStep != 0) {
				if (scrollStep < 0) scrollStep++;
				else if (scrollStep > 0) scrollStep--;
				selectItem(selected);
			}
			repaint();
			serviceRepaints();
			n++;
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
		release();		
	}

	/**
	 * Always drops the buffer; the other resources are dropped only when `recycle` is set,
	 * otherwise they are reused on the next start.
	 */
	synchronized void release() {
		buffer = null;
		if (recycle) {
			background = null;
			objects = null;
			cursorSprite = null;
			itemSprites = null;
		}
		System.gc();		
	}

	synchronized void selectItem(int idx) {
		// Wraps both ways, e.g. -1 becomes `itemCount-1`.
		selected = (idx + itemCount) % itemCount;
		selectedLabel = commands[selected].getLabel();
		if (itemSprites == null) return;
		for (int i = 0; i < itemCount; i++) {
			// `v` is the slot relative to the selection, which sits at v=4; only slots 0..7 are
			// shown.
			int v = ((i-selected+4+itemCount) % itemCount);
			if (v >= 0 && v <= 7) {
				itemSprites[i].setVisible(true);
				// Worked example: right was just pressed, so `scrollStep` is 4 and the old
				// selection is at v=3. The index is 16-4+4 = 16 (x=42), then it eases to 12
				// (x=30). The mask wraps negative sums, e.g. v=0 with step -4 gives -4, which
				// becomes 28.
				itemSprites[i].setPosition(wheelOffsets[16+(v-4)*4+scrollStep & 31], height-baseY);
			} else {
				itemSprites[i].setVisible(false);
			}
		}
	}
	
	public final synchronized void paint(Graphics g) {
		if (buffer != null) {
			Graphics bg = buffer.getGraphics();
			bg.drawImage(background, 0, 0, Graphics.TOP|Graphics.LEFT);
			objects.paint(buffer,0,0);
			// draw title
			bg.setFont(font);
			bg.setColor(0xFFFFFF);
			bg.drawString(selectedLabel, width/2, height-1, Graphics.BASELINE|Graphics.HCENTER);
			g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		// Draws a bar whose fill is `progress` percent of `width-4`.
		if (progress > 0) {
			g.setColor(0);
			g.fillRect(0,height-10,width,10);
			g.setColor(0xffffff);
			g.fillRect(2,height-8,(width-4)*progress/100,5);
		}
	}							
	
	protected final void keyPressed(	int keyCode)	{
		// Keys are ignored while the thread is stopped.
		if (thread == null) return;
		// This key fires the last command and still falls through to the game-action checks.
		if (keyCode == -12) game.commandAction(commands[itemCount-1], this);
		int ga = getGameAction(keyCode);
		// Right, down, '6' and '8' move to the next item; the matching keys below move back.
		if (ga == RIGHT || keyCode == '6' || ga == DOWN || keyCode == '8') {
			 scrollStep = 4;
			 selectItem(selected+1);
		} else if (ga == LEFT || keyCode == '4' || ga == UP || keyCode == '2') {
			 scrollStep = -4;
			 selectItem(selected-1);
		} else if (ga == FIRE || ga == GAME_C || keyCode == '5') {
			game.commandAction(commands[selected], this);
		}

	}
		
}

// EOF
