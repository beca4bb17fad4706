import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** StaxGame is the main Canvas displaying inside our <code>StaxMIDlet</code>. */
public final class StaxGame extends GameCanvas implements Runnable {

	// This is where the game "screen" is made... this includes all the positioning
	// of sprites, standard text, etc. Basically all the drawing functionality.
	// It DOES call functionality from the GameBoard and Block classes, but it is
	// basically where it all happens.
	
	// Whether the game loop is running
	private volatile boolean running = false;
	
	private volatile boolean paused = false;
	
	// Boolean indicating whether we are currently in paint()
	private boolean painting = false;
	
	// If this is true then paint() will draw the screen
	private boolean needsRepaint = false;
	
	// Whether music is enabled
	private boolean musicOn = false;
	
	// Whether the title background has already been drawn
	private boolean titleDrawn = false;
	
	private boolean resumePending = false;
	
	// Where the 176 x 220 view area starts on the screen
	private int offsetX;
	private int offsetY;
	
	// The key codes for the left soft key ("No") and the right soft key ("Yes")
	private int leftSoftKey = -6;
	private int rightSoftKey = -7;
	
	// The time before which input is ignored... this is used to prevent key-presses
	// that last too long and skip over the menu.
	private long inputDelayUntil = 0;
	
	// Whether user let go of keys since the last menu key-press
	private boolean keysReleased = true;
	
	/**
	 * These states drive updateInput and paintScreen. STATE_NAME must stay the highest value, because
	 * name entry is detected with state >= STATE_NAME.
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_MUSICPROMPT = 1;
	private static final int STATE_MAINMENU = 2;
	private static final int STATE_SHIFTY = 3;
	private static final int STATE_SUCKER = 4;
	private static final int STATE_SPRING = 5;
	private static final int STATE_SCROLLTEXT = 6;
	private static final int STATE_GAMEOVER = 7;
	private static final int STATE_RESULTS = 8;
	private static final int STATE_NAME = 9;
	
	// The current State
	private int state = STATE_LOADING;
	
	// The game state to return to when playing again
	private int returnState;

	// The last message to show on the GAMEOVER screen
	private String message;
	
	// The current menu index (index of current item) for most menu systems
	private int menuIndex = 0;

	// The menu entries for main menu
	private static final String[] mainMenuItems = {"Play Shifty", "Play Sucker", "Play SpringShot", "High Scores", // 0 - 3
			"Help", "Credits", "Exit"}; // 4 - 6
	
	private static final String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P","Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	
	// The menu entries for the current menu (main menu or letters for name input)
	private String[] currentMenu = mainMenuItems;
	
	// The help information for each game
	private String[][] helpTexts = new String[3][];
	
	// The high-score information
	private String[][] scoreTexts = new String[3][7];
	
	// The about screen information
	private String[][] creditsTexts = new String[1][5];
	
	// Points to the current help, highscore, or credits information
	private String[][] currentTexts;

	// The progress of loading (images and music)
	private int loadProgress = 0;
	
	/**
	 * The order here matters. For block type t, drawSprite uses index 2 + 3t for the plain image,
	 * 3 + 3t for the animated sheet and 4 + 3t for the "f" image; type 4 uses 14, 15 and 16. Pop
	 * effect i uses 20 + i. The loader expects exactly 25 entries.
	 */
	private static final String[] imagePaths =
	{
		"/bg.png",			// 0
		"/logo.png",		// 1
		"/block1.png",		// 2
		"/block1a.png",		// 3
		"/block1f.png",		// 4
		"/block2.png",		// 5
		"/block2a.png",		// 6
		"/block2f.png",		// 7
		"/block3.png",		// 8
		"/block3a.png",		// 9
		"/block3f.png",		// 10
		"/block4.png",		// 11
		"/block4a.png",		// 12
		"/block4f.png",		// 13
		"/block5.png",		// 14
		"/block5a.png",		// 15
		"/block5f.png",		// 16
		"/magnet.png",		// 17
		"/spring.png",		// 18
		"/arrowl.png",		// 19
		"/pop1.png",		// 20
		"/pop2.png",		// 21
		"/pop3.png",		// 22
		"/pop4.png",		// 23
		"/pop5.png"			// 24
	};

	// All loaded images, indexed as in imagePaths
	public Image[] images = new Image[imagePaths.length];

	// The animated block sprites
	private Sprite[] blockSprites = new Sprite[5];
	
	// The sprites of animation for repeating animated effects
	private Sprite[] effectSprites = new Sprite[5];
	private Sprite springSprite;
	
	// The back buffer - holds the background and the empty board, drawn each
	// frame before the blocks.
	private Image backBuffer;
	private Graphics backBufferGraphics;
	
	/**
	 * Index 0 is the menu tune and 1 the in-game tune. pause and resume pick 1 only in the three
	 * game states.
	 */
	private static final String[] musicPaths = {"/intro.mid", "/game.mid"};
	
	private Player[] players = new Player[musicPaths.length];
	private Font font;
	private Font smallFont;
	
	// High score information - one 16-bit integer per letter, so each entry takes 2 bytes,
	// times 3 letters, plus 4 bytes for the score (32-bit integer), times 5 entries for
	// each game, times 3 game types equals 150 bytes.
	TextBuffer[][] scoreEntries = new TextBuffer[3][5];
	
	/**
	 * Holds the single 150-byte score record; recordId is the id of the record read at startup.
	 */
	RecordStore recordStore;
	int recordId;
	
	// Whether scores have already been saved in this instance
	boolean scoresSaved = false;
	
	// The time at the beginning of displaying credits and help - this is used to
	// make "sliding" animation.
	private long scrollStartTime;
	
	// The total elapsed time between drawing each item - this is used to calculate
	// how far along the slide we are.
	private long scrollElapsed;
	
	// The X-coordinate where the sliding lines of text come to rest
	private int scrollRestX;
	
	// The Y-coordinate of the top of the game board - it differs per game.
	public int boardTop = 50;
	
	// The game board does a lot of the work in the game - including
	// dropping blocks, shifting them, etc.
	GameBoard field;
	
	// The amount of time elapsed in the current block animation frame
	private int animFrameTime = 0;
	
	// The time of the last effects update
	private long lastTickTime = System.currentTimeMillis();
	
	// A Graphics attached to the Canvas that gets re-painted with the back
	// buffer
	Graphics graphics;
	
	/**
	 * Shifty cursor cell. The highlight spans cursorColumn and cursorColumn + 1, so keys keep the
	 * column in 0-8 and the row in 1-10. Scrolling can push the row to 0.
	 */
	private int cursorColumn;
	private int cursorRow;
	
	// The type of the block being held (-1 for none)
	private int heldBlock;
	// The block that will be held next
	private int nextBlock;
	
	// The time of the last frame
	private long lastUpdateTime;
	
	// How far the spring is compressed (0 - 3)
	private int springCompression;
	
	// Compressions left in the pool - each spring compression uses one
	private int compressionsLeft;
	
	// The time since the spring was last compressed
	private int springTimer;
	
	// Counts update steps - every 2000 steps one compression is added to the pool
	private int refillSteps;
	
	// The scroll interval passed to the board - it shrinks as time goes on
	private int scrollInterval;
	
	// This accumulates the remaining milliseconds elapsed since the last time
	// we lowered the scrollInterval variable.
	private int speedUpTimer = 0;
	
	// List of all the effects we need to draw on-screen
	private Vector effects = new Vector(100);
	
	// The scroll offset of the board at the last update
	private int lastScrollOffset;
	
	// The current textbuffer that gets drawn to the screen as the user enters their
	// name.
	TextBuffer pendingEntry;
	
	// The character currently being modified
	int insertIndex;
	// The score row the new entry goes into
	int insertRow;
	
	// These characters make up the scores with length 3, range A-Z
	private static final char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
		     'J', 'K', 'L', 'M', 'N', 'O', 'P','Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
	
	// Whether the Exit bar is drawn on the scrolling text screen
	private boolean exitEnabled = true;
	
	/** Create the StaxGame GameCanvas... this also initializes all the graphics. */
	public StaxGame() throws IOException {
		// true suppresses keyPressed for game-action keys. keyPressed then only sees other keys
		// such as the soft keys, while arrows and fire are read from getKeyStates.
		super(true); // Use suppressed keys = true

		// Set fullscreen mode - we will make up our own "menu buttons" at the bottom
		this.setFullScreenMode(true);

		graphics = this.getGraphics();
		
		// Fill the background in black
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		// Draw a progress bar signalling the device is loading
		graphics.setColor(255, 100, 0);
		graphics.fillRect(0, (getHeight() / 2) - 5, getWidth(), 10);
		
		paintScreen(graphics);
		
		// Load all the images
		for (int i = 0; i < imagePaths.length; i++) {
			try {
				// A failed image only logs, and loading goes on. loadProgress advances either way,
				// so the bar still reaches its end.
				images[i] = Image.createImage(imagePaths[i]);
			} catch (IOException e) {
				System.err.println("Error loading image: " + e);
			}
			
			loadProgress++;
			needsRepaint = true;
			paintScreen(graphics);
		}
		
		// Bring the images together into Sprites
		for (int i = 0; i < 5; i++) {
			// Animated block sheets are cut into 12 x 12 frames and pop images into 32 x 32
			// frames. The spring sheet has 12 x 49 frames, one per compression step 0-3.
			blockSprites[i] = new Sprite(images[3 + i * 3], 12, 12);
			effectSprites[i] = new Sprite(images[20 + i], 32, 32);
		}
		this.springSprite = new Sprite(images[18], 12, 49);
		
		// Create our back-buffer - this will hold the whole size of the screen.
		backBuffer = Image.createImage(176, 220);
		// The back buffer is always 176 x 220, whatever the screen size.
		backBufferGraphics = backBuffer.getGraphics();
		
		// Look for MIDI support (the result is not used)
		String[] found = Manager.getSupportedContentTypes("http");

		for (int i = 0; i < found.length; i++) {
			if (found[i].equals("audio/midi")) {
				break;
			}
		}

		// load the music
		for (int i = 0; i < musicPaths.length; i++) {
			try {
				// A player that fails to load stays null, and the bar still advances.
				players[i] = Manager.createPlayer(this.getClass()
						.getResourceAsStream(musicPaths[i]), "audio/midi");
			} catch (IOException e) {
				System.err.println("IOException loading MIDI: " + e);
			} catch (MediaException e) {
				System.err.println("MediaException loading MIDI: " + e);
			}
			
			loadProgress++;
			needsRepaint = true;
			paintScreen(graphics);
		}
		
		// Clear black behind where the menu is going to go
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		// Find where to draw the viewable area on the screen so it fits inside the 176 x 220
		// region... this allows larger phones to play even though the game was
		// designed for 176 x 220.
		//
		// Once this code is executed, graphics will be translated as if the screen was
		// 176 x 220
		viewHeight = Math.min(220, getHeight());
		// Worked example: on a 240 x 320 screen, offsetX = 32, viewHeight = 220 and offsetY = 50.
		// A screen narrower than 176 gives a negative offsetX, and the edges are cut off.
		offsetX = ((getWidth() - 176) / 2);
		offsetY = ((getHeight() - viewHeight) / 2);
		// translate is relative, so each call subtracts the current translation. The first call
		// returns to the device origin and the second moves to the view origin.
		graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
		graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
		
		// Restrict our drawing to a 176 x 220 region
		setGameClip();
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// If the help string won't fit on a 176-wide screen, use a smaller font
		if (font.stringWidth("DOWN - Release Block") > 122) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}

		graphics.setFont(font);
		
		int textHeight = font.getHeight();
		
		graphics.setColor(255, 150, 0);
		// The prompt is centred on y 110, half of 220.
		graphics.drawString("Enable Music?", 176 / 2, 110 - (textHeight / 2), Graphics.TOP
				| Graphics.HCENTER);
		// "No" and "Yes" sit over the soft keys, which match leftSoftKey and rightSoftKey in
		// keyPressed and LEFT/RIGHT in handlePromptKeys.
		graphics.drawString("No", 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("Yes", 176, viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
		
		flushGraphics();
		
		// Read the high scores
		byte[] record = new byte[] { 0 };
		boolean fail = false;
		
		try {
			// true creates the store when it is absent. A new store has no records, so the
			// defaults below are used.
			recordStore = RecordStore.openRecordStore("SCORES", true);
			
			if (recordStore.getNumRecords() == 0) {
				fail = true;
			}
			
			if (!fail) {
				RecordEnumeration e = recordStore.enumerateRecords(null, null, true);
				// Only the first record is read; saveScores later overwrites it by this recordId.
				recordId = e.nextRecordId();
				
				record = recordStore.getRecord(recordId);
			}

		} catch (RecordStoreException e) {
			fail = true;
		}
		
		if (fail) {
			// Defaults are "STX" with score 0 for every entry, so findScoreSlot gives row 0 to the
			// first positive score.
			for (int j = 0; j < 3; j++) {
				for (int i = 0; i < 5; i++) {
					scoreEntries[j][i] = new TextBuffer();
					scoreEntries[j][i].chars = new char[] { 'S', 'T', 'X' };
					scoreEntries[j][i].score = 0;
				}
			}
		} else {
			for (int j = 0; j < 3; j++) {
				for (int i = 0; i < 5; i++) {
					
					char[] buff = new char[3];
					
					// Each entry takes 10 bytes: three chars, each high byte then low byte, then
					// the score as a big-endian 32-bit int. Entry i of game j starts at j*50 +
					// i*10. For example, Sucker (1) entry 2 starts at 70, with its score at 76-79.
					// saveScores writes the same layout.
					buff[0] = (char)((record[j*50 + i*10] << 8)
						| record[j*50 + i*10 + 1]);
					buff[1] = (char)((record[j*50 + i*10 + 2] << 8)
							| record[j*50 + i*10 + 3]);
					buff[2] = (char) ((record[j*50 + i*10 + 4] << 8)
							| record[j*50 + i*10 + 5]);
					// & 255 stops negative bytes from sign-extending. The bytes 0, 0, 4, 0xD2 give
					// 1234.
					int n = ((record[j*50 + i*10 + 6] & 255) << 24)
						| ((record[j*50 + i*10 + 7] & 255) << 16)
						| ((record[j*50 + i*10 + 8] & 255) << 8)
						| (record[j*50 + i*10 + 9] & 255);
					
					scoreEntries[j][i] = new TextBuffer();
					scoreEntries[j][i].chars = buff;
					scoreEntries[j][i].score = n;
				}
			}
		}

		// The pages are in score-table order: Shifty, Sucker, SpringShot. updateScroll pages
		// through them with LEFT/RIGHT.
		helpTexts[0] = new String[] {
				"Shifty             ",
				"-------------------",
				"LEFT  - Move Left  ",
				"RIGHT - Move Right ",
				"UP    - Move Up    ",
				"DOWN  - Move Down  ",
				"FIRE  - Swap Blocks",
				"LEFT SOFT - Exit Game",
		};
		
		helpTexts[1] = new String[] {
				"Sucker                 ",
				"-----------------------",
				"LEFT  - Move Left      ",
				"RIGHT - Move Right     ",
				"UP    - Suck a Block Up",
				"DOWN  - Release Block  ",
				"LEFT SOFT - Exit Game",
		};
		
		helpTexts[2] = new String[] {
				"SpringShot             ",
				"-----------------------",
				"LEFT  - Move Left      ",
				"RIGHT - Move Right     ",
				"UP    - Contract Spring",
				"DOWN  - Release Block  ",
				"LEFT SOFT - Exit Game",
		};

		creditsTexts[0] = new String[] {
				"Programming & GFX:",
				"    Alex Morgan",
				"Music:",
				"    Jordan Lee",
				"Website:",
				"    www.stax.example",
		};

		// The loop thread only starts in start, so the first state it sees is the music prompt.
		state = STATE_MUSICPROMPT;
	}

	/**
	 * Sets the parent MIDlet of this game - this is required for us to be able to exit
	 * the game, which we do when the user hits OK on the GAMEOVER screen, as well as
	 * "Exit" on the main menu.
	 *
	 */
	public final void start(StaxMIDlet midlet) {
		// midlet must be set before the thread starts, because Exit and the GAMEOVER screen call
		// midlet.quit().
		this.midlet = midlet;
		
		running = true;

		Thread thread = new Thread(this);
		thread.start();
	}
	
	public final void run() {
		// Each frame reads input, updates and paints, then sleeps so that a frame takes at least
		// 80 ms, about 12 frames a second. A slower frame runs straight on without sleeping.
		while (running) {
			// While paused, the loop only polls every 10 ms, with no input, update or drawing.
			if (paused) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					continue;
				}
				continue;
			}
			
			// Drawing helpers move the translation, so it is restored to the view origin every
			// frame.
			graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
			
			long start = System.currentTimeMillis();
			
			if (resumePending) {
				resumePending = false;
				this.needsRepaint = true;
			}
			
			updateInput();
			paintScreen(graphics);
			
			long now = System.currentTimeMillis();

			int elapsed = (int) (now - start);

			if (elapsed < 80) {
				try {
					Thread.sleep(80 - elapsed);
				} catch (InterruptedException ex) {
					// An interrupt during the frame sleep ends the loop.
					stop();
				}
			}

		}
	}
	
	public final void pause() {
		paused = true;
		
		// Game states use the in-game tune (player 1); every other state uses the menu tune
		// (player 0).
		stopMusic(state == STATE_SHIFTY || state == STATE_SUCKER || state == STATE_SPRING ? 1 : 0);
	}
	
	public final void resume() {
		paused = false;
		
		playMusic(state == STATE_SHIFTY || state == STATE_SUCKER || state == STATE_SPRING ? 1 : 0);
	}
	
	private void updateInput() {
		int keyStates = getKeyStates();
		
		// If all the keys are released, we can accept input again
		if (!keysReleased && keyStates == 0) {
			keysReleased = true;
		}
		
		// The main menu and name entry share handleMenuKeys; the music prompt and results screen
		// share handlePromptKeys.
		switch (state) {
		case STATE_LOADING:
			break;
		case STATE_MUSICPROMPT:
			handlePromptKeys(keyStates);
			break;
		case STATE_MAINMENU:
			handleMenuKeys(keyStates);
			break;
		case STATE_SHIFTY:
			updateShiftyGame(keyStates);
			break;
		case STATE_SUCKER:
			updateSuckerGame(keyStates);
			break;
		case STATE_SPRING:
			updateSpringGame(keyStates);
			break;
		case STATE_SCROLLTEXT:
			updateScroll(keyStates);
			break;
		case STATE_RESULTS:
			handlePromptKeys(keyStates);
			break;
		case STATE_NAME:
			handleMenuKeys(keyStates);
			break;
		}
	}
	
	private void handlePromptKeys(final int keyStates) {
		if (state == STATE_MUSICPROMPT) {
			// RIGHT repaints on its own because the LEFT test below returns when LEFT is not down,
			// which skips the shared repaint at the end.
			if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
				musicOn = true;
				playMusic(0);
				state = STATE_MAINMENU;
				needsRepaint = true;
				// A RIGHT still held must not move the menu on
				inputDelayUntil = System.currentTimeMillis() + 400;
				keysReleased = false;
			}

			if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
				musicOn = false;
				// With musicOn false, playMusic returns at once, so the menu starts silent.
				playMusic(0);
				state = STATE_MAINMENU;
			} else {
				return;
			}
		} else if (state == STATE_RESULTS && canAcceptInput()) {
			if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) { // Exit
				stopMusic(1);
				playMusic(0);
				state = STATE_MAINMENU;
				titleDrawn = false;
				needsRepaint = true;
				menuIndex = 0;
			}

			if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) { // Play again
				state = returnState;
				
				// Play again reuses boardTop and returnState from the game that just ended. The
				// board area is 120 x 132 px, which is 10 columns by 11 rows of 12 px.
				field = new GameBoard(29, boardTop, 4, this);
				cursorColumn = 5;
				cursorRow = 10;
				heldBlock = -1;
				springCompression = 0;
				compressionsLeft = 25;
				springTimer = 0;
				lastUpdateTime = System.currentTimeMillis();
				refillSteps = 0;
				heldBlock = field.randomType();
				nextBlock = field.randomType();
				scrollInterval = 4000;
				speedUpTimer = 0;
				// No colour is ever set on backBufferGraphics, so fillRect uses its initial black
				// to blank the board over the background.
				backBufferGraphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.fillRect(29, boardTop, 120, 132);
				lastScrollOffset = 0;
			}
		} else {
			return;
		}

		needsRepaint = true;
	}
	
	private void handleMenuKeys(final int keyStates) {
		// Menu keys get a 400 ms repeat delay, and releasing all keys lifts it at once (see
		// canAcceptInput).
		if (canAcceptInput() && (keyStates & GameCanvas.FIRE_PRESSED) != 0) { 
			inputDelayUntil = System.currentTimeMillis() + 400;
			this.keysReleased = false;
			
			if (state == STATE_MAINMENU) {
				
				if (menuIndex == 6) { // Exit
					stopMusic(0);
					
					// The game quits only after the scores reach the record store. Otherwise the
					// error screen is shown, and any key there quits through keyPressed.
					boolean success = saveScores();
					
					if (success) {
						midlet.quit();
					} else {
						this.message = "Error writing high scores!";
						this.state = STATE_GAMEOVER;
					}
				} else if (menuIndex == 3) { // High Scores
					this.state = STATE_SCROLLTEXT;
					this.currentTexts = scoreTexts;
					this.menuIndex = 0;
					// Score tables slide to x 50; help and credits slide to x 25.
					this.scrollRestX = 50;
					fillScoreTexts();
					
					this.scrollElapsed = 0;
					scrollStartTime = System.currentTimeMillis();
				} else if (menuIndex == 4) { // Help
					this.state = STATE_SCROLLTEXT;
					this.currentTexts = helpTexts;
					this.menuIndex = 0;
					this.scrollRestX = 25;
					this.scrollElapsed = 0;
					scrollStartTime = System.currentTimeMillis();
				} else if (menuIndex == 5) { // Credits
					this.state = STATE_SCROLLTEXT;
					this.currentTexts = creditsTexts;
					this.menuIndex = 0;
					this.scrollRestX = 25;
					this.scrollElapsed = 0;
					scrollStartTime = System.currentTimeMillis();
				} else if (menuIndex == 1) { // Sucker
					stopMusic(0);
					playMusic(1);
					state = STATE_SUCKER;
					boardTop = 53;

					field = new GameBoard(29, boardTop, 4, this);
					cursorColumn = 5;
					heldBlock = -1;
					lastUpdateTime = System.currentTimeMillis();
					scrollInterval = 4000;
					speedUpTimer = 0;
					backBufferGraphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					backBufferGraphics.fillRect(29, boardTop, 120, 132);
				} else if (menuIndex == 2) { // SpringShot
					stopMusic(0);
					playMusic(1);
					state = STATE_SPRING;
					boardTop = 73;
					
					field = new GameBoard(29, boardTop, 4, this);
					cursorColumn = 5;
					heldBlock = -1;
					springCompression = 0;
					compressionsLeft = 25;
					springTimer = 0;
					heldBlock = field.randomType();
					nextBlock = field.randomType();
					scrollInterval = 4000;
					speedUpTimer = 0;
					refillSteps = 0;
					lastUpdateTime = System.currentTimeMillis();
					backBufferGraphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					backBufferGraphics.fillRect(29, boardTop, 120, 132);
				} else if (menuIndex == 0) { // Shifty
					stopMusic(0);
					playMusic(1);
					state = STATE_SHIFTY;
					boardTop = 53;
					
					field = new GameBoard(29, boardTop, 4, this);
					cursorColumn = 4;
					cursorRow = 10;
					scrollInterval = 4000;
					speedUpTimer = 0;
					lastUpdateTime = System.currentTimeMillis();
					lastScrollOffset = 0;
					backBufferGraphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					backBufferGraphics.fillRect(29, boardTop, 120, 132);
				}
			} else if (state >= STATE_NAME) { // High Score name input
				
				// menuIndex is the chosen letter, written at position insertIndex (0-2) of the
				// pending entry. shiftScores has already placed that entry in the table.
				pendingEntry.chars[insertIndex] = alphabet[menuIndex];
				
				this.scoreEntries[scoreTable(returnState)][insertRow] = pendingEntry;
				 
				fillScoreTexts();
				
				insertIndex++;
				
				// state and menuIndex are swapped for one paint. This draws this game's score
				// table fully in place (scrollElapsed 1000) with the new letter, and then both are
				// restored.
				int oldState = state;
				int oldMenu = menuIndex;
				
				state = STATE_SCROLLTEXT;
				this.scrollElapsed = 1000; // Complete the animation
				menuIndex = scoreTable(returnState);
				
				Graphics g = getGraphics();
				
				this.needsRepaint = true;
				
				paintScreen(g);
				
				menuIndex = oldMenu;
				state = oldState;
				
				// After the third letter, name entry ends, the main menu items replace the letters
				// and the play-again prompt is shown.
				if (insertIndex >= 3) {
					this.exitEnabled = true;
					currentMenu = mainMenuItems;
					state = STATE_RESULTS;
					this.needsRepaint = true;
					
					// getGraphics returns a fresh Graphics, so the view offset has to be applied
					// before drawing on it.
					g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
					// Clear the black bar that was used for text
					g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					drawPrompt("Play Again?");
				}
			} else {
				return;
			}
		} else if (canAcceptInput() && (keyStates & GameCanvas.LEFT_PRESSED) != 0) {
			// The menu does not wrap: LEFT stops at the first item and RIGHT at the last.
			if(menuIndex == 0) {
				return;
			}
			menuIndex--;
			inputDelayUntil = System.currentTimeMillis() + 400;
			this.keysReleased = false;
		} else {
			if(!canAcceptInput() || (keyStates & GameCanvas.RIGHT_PRESSED) == 0 || menuIndex >= currentMenu.length - 1) {
				return;
			}
			menuIndex++;
			inputDelayUntil = System.currentTimeMillis() + 400;
			this.keysReleased = false;
		}

		this.needsRepaint = true;
	}
	
	private void updateEffects(final int timePassed) {

		// Update the animation
		long now = System.currentTimeMillis();
		// Block animation runs on wall-clock time, not on timePassed. Called once per 5 ms step,
		// it still advances a frame only after more than 150 ms.
		animFrameTime += (now - lastTickTime);
		lastTickTime = now;

		if (animFrameTime > 150) {
			for (int k = 0; k < 5; k++) {
				blockSprites[k].prevFrame();
			}

			animFrameTime = 0;
		}

		// Every 80 ms shorten the board's scroll interval
		speedUpTimer += timePassed;

		// Scrolling speeds up over time. Every 80 ms of game time scrollInterval drops by 1 from
		// 4000, so after 60 s it is 4000 - 750 = 3250. The test is a strict >, so the remainder
		// carries over until it exceeds 80.
		if (speedUpTimer > 80) {
			speedUpTimer -= 80;
			scrollInterval--;

			field.setScrollInterval(scrollInterval);
		}

		// Update all effects and delete the tired ones
		Object[] deleteMe = new Object[effects.size()];
		for (int i = 0; i < effects.size(); i++) {
			deleteMe[i] = null;

			Effect effect = (Effect) effects.elementAt(i);

			if (effect.update(timePassed)) {
				deleteMe[i] = effect;
			}
		}

		int len = effects.size();
		
		for (int i = 0; i < len; i++) {
			if(deleteMe[i] != null) {
				effects.removeElement(deleteMe[i]);
			}
		}
	}
	
	
	
	// Updates the Sucker game: the magnet pulls blocks up and releases them
	private void updateSuckerGame(final int keyStates) {
		long now = System.currentTimeMillis();
		long elapsed = now - lastUpdateTime;

		// Advance in steps of at most 5 ms
		while (elapsed > 0) {
			// Game time advances in steps of at most 5 ms; 23 ms runs as 5, 5, 5, 5 and 3. Input
			// is tested on every step, so only the 280 ms cooldown stops one press from acting on
			// each step.
			int timePassed = Math.min((int) elapsed, 5);
			updateEffects(timePassed);
			
			// tick returns true when the game is over.
			if (field.tick(timePassed)) {
				// A key held from the game must not answer the prompt or pick a letter at once.
				inputDelayUntil = now + 400;
				keysReleased = false;
				
				// GAMEOVER
				int row = findScoreSlot(field.getScore());
				
				insertRow = row;

				if (row >= 0) {
					returnState = state;
					this.pendingEntry = new TextBuffer();
					pendingEntry.chars = new char[] { '.', '.', '.'};
					pendingEntry.score = field.getScore();
					
					// Room is made first, so fillScoreTexts shows the pending "..." entry in its
					// row.
					shiftScores(scoreTable(state), row);
					
					// Update the scoreTexts instead of recordStore:
					fillScoreTexts();
					
					currentTexts = scoreTexts;
					menuIndex = 0;
					
					this.scrollElapsed = 1000; // Complete the animation
					this.scrollRestX = 50;
					this.state = STATE_SCROLLTEXT;
					this.exitEnabled = false;
					this.needsRepaint = true;
				
					// The table is painted once in STATE_SCROLLTEXT. In STATE_NAME, paintScreen uses
					// drawTitle, which redraws the background only while titleDrawn is false.
					// titleDrawn is reset only on return to the main menu, so the table stays and
					// only the letter bar is drawn over it.
					menuIndex = scoreTable(returnState); // 0 is Shifty, 1 is Sucker menu...
					this.paintScreen(getGraphics());
					
					state = STATE_NAME;
					currentMenu = letters;
					insertIndex = 0;
					menuIndex = 0;
					this.needsRepaint = true;
					
					return;
				}
				
				returnState = state;
				state = STATE_RESULTS;
				this.needsRepaint = true;
				
				// drawPrompt draws straight onto the canvas Graphics, and the next flush shows it.
				drawPrompt("Play Again?");
				
				return;
			}

			// Allow movement - with some cool down
			if (canAcceptInput() && (keyStates & GameCanvas.LEFT_PRESSED) != 0 && cursorColumn != 0) {
				inputDelayUntil = System.currentTimeMillis() + 280;
				this.keysReleased = false;

				--cursorColumn;
			} else if (canAcceptInput() && (keyStates & GameCanvas.RIGHT_PRESSED) != 0 && cursorColumn < 9) {
				inputDelayUntil = System.currentTimeMillis() + 280;
				this.keysReleased = false;

				++cursorColumn;
			} else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) { // Release block
				Block block = new Block();

				block.type = heldBlock;
				block.settled = false;
				block.row = 0;
				block.posY = -12;
				block.fallSpeed = 10;
				block.offsetX = 0;
				block.direction = 1;
				block.bounces = 0;

				if (field.addGem(cursorColumn, block, false, false)) {
					// Hold another block
					heldBlock = -1;
				}
				
			}

			// Pulling needs an empty magnet. An empty column gets a new gem that starts rising. A
			// gem counts as caught only once it has risen to posY -12, the magnet row, and is
			// then taken off the board.
			if ((keyStates & GameCanvas.UP_PRESSED) != 0 && heldBlock < 0) { // Pull block
				Block block = field.findLowestGem(cursorColumn);
				
				if (block == null) { // This column is clear, spawn a new gem
					field.spawnGem(cursorColumn);

					block = field.findLowestGem(cursorColumn);
				} else {
					if (block.posY == -12) {
						heldBlock = block.type;
						
						field.removeLowestGem(cursorColumn);
					}
				}
				
				if(block != null) {
					block.fallSpeed = -1;
				}
			}
			
			elapsed -= 5;
		}

		lastUpdateTime = System.currentTimeMillis();
		this.needsRepaint = true;
	}
	
	// Updates the SpringShot game: the spring shoots the held block into the board
	private void updateSpringGame(final int keyStates) {
		
		long now = System.currentTimeMillis();
		long elapsed = now - lastUpdateTime;
		
		// Advance in steps of at most 5 ms
		while(elapsed > 0) {
			int timePassed = Math.min((int) elapsed, 5);
			updateEffects(timePassed);

			// springTimer keeps compressions at least 300 ms apart.
			springTimer += timePassed;

			if (field.tick(timePassed)) {
				// A key held from the game must not answer the prompt or pick a letter at once.
				inputDelayUntil = now + 400;
				keysReleased = false;
				// GAMEOVER
				int row = findScoreSlot(field.getScore());
				insertRow = row;

				if (row >= 0) {
					returnState = state;
					this.pendingEntry = new TextBuffer();
					pendingEntry.chars = new char[] { '.', '.', '.'};
					pendingEntry.score = field.getScore();
					
					shiftScores(scoreTable(state), row);
					
					// Update the scoreTexts instead of recordStore:
					
					fillScoreTexts();
					
					currentTexts = scoreTexts;
					menuIndex = 1;
					
					this.scrollElapsed = 1000; // Complete the animation
					this.scrollRestX = 50;
					this.state = STATE_SCROLLTEXT;
					this.exitEnabled = false;
					this.needsRepaint = true;
				
					menuIndex = scoreTable(returnState); // 0 is Shifty, 1 is Sucker menu...
					this.paintScreen(getGraphics());
					
					state = STATE_NAME;
					currentMenu = letters;
					insertIndex = 0;
					menuIndex = 0;
					this.needsRepaint = true;
					
					return;
				}
				
				returnState = state;
				state = STATE_RESULTS;
				this.needsRepaint = true;
				
				drawPrompt("Play Again?");
				
				return;
			}
			
			// Allow movement - with some cool down
			if (canAcceptInput() && (keyStates & GameCanvas.LEFT_PRESSED) != 0 && cursorColumn > 0) {
				inputDelayUntil = System.currentTimeMillis() + 280;
				this.keysReleased = false;

				--cursorColumn;
			}

			if (canAcceptInput() && (keyStates & GameCanvas.RIGHT_PRESSED) != 0 && cursorColumn < 9) {
				inputDelayUntil = System.currentTimeMillis() + 280;
				this.keysReleased = false;

				++cursorColumn;
			} else if (canAcceptInput() && (keyStates & GameCanvas.DOWN_PRESSED) != 0) { // Release block
				inputDelayUntil = System.currentTimeMillis() + 280;
				this.keysReleased = false;
				
				// Create a Gem from the held block and add it to the Field.
				Block block = new Block();

				block.type = heldBlock;
				block.settled = false;
				block.row = 0;
				// The block starts higher the more the spring is compressed. Compression 2 gives
				// posY -36 and bounces 2.
				block.posY = -12 - (springCompression * 12);
				block.fallSpeed = 5;
				block.offsetX = 0;
				block.direction = 1;
				block.bounces = springCompression;
				
				// A compressed spring spends the held block whatever addGem returns. An
				// uncompressed spring only hands the block over when addGem accepts it.
				if (springCompression != 0) {
					// A compressed spring always shoots the block
					field.addGem(cursorColumn, block, true, true);
					
					springCompression = 0;
					
					heldBlock = nextBlock;
					nextBlock = field.randomType();
				} else {	
					if (field.addGem(cursorColumn, block, false, true)) {
						heldBlock = nextBlock;
						nextBlock = field.randomType();
					}
				}
			}

			// The spring compresses to at most 3, and each step costs one pool point.
			if (springTimer > 300 && (keyStates & GameCanvas.UP_PRESSED) != 0
					&& springCompression < 3 && compressionsLeft != 0) {

				// Compress the spring one more step
				++springCompression;
				--compressionsLeft;

				springTimer = 0;
			}

			// refillSteps counts steps, not milliseconds. With steps of up to 5 ms, 2000 steps add
			// one compression at most every 10 s of game time.
			++refillSteps;
			if (refillSteps >= 2000) {
				refillSteps = 0;
				++compressionsLeft;
			}

			elapsed -= 5;
		}
		
		lastUpdateTime = System.currentTimeMillis();
		this.needsRepaint = true;
	}
	
	// Updates the Shifty game: the cursor swaps two neighbouring blocks
	private void updateShiftyGame(final int keyStates) {
		
		long now = System.currentTimeMillis();
		long elapsed = now - lastUpdateTime;
		
		// Advance in steps of at most 5 ms
		while(elapsed > 0) {
			int timePassed = Math.min((int) elapsed, 5);
			updateEffects(timePassed);

			int scrollOffset = field.getScrollOffset();
			// If the stack grows while the cursor is selected, move it up as well
			if (lastScrollOffset > scrollOffset) {
				cursorRow--;
				
				if (cursorRow < 0) {
					cursorRow = 0;
				}
			}
			
			lastScrollOffset = scrollOffset;
	
			if (field.tick(timePassed)) {
				// A key held from the game must not answer the prompt or pick a letter at once.
				inputDelayUntil = now + 400;
				keysReleased = false;
				
				// GAMEOVER
				int row = findScoreSlot(field.getScore());
				insertRow = row;

				if (row >= 0) {
					returnState = state;
					this.pendingEntry = new TextBuffer();
					pendingEntry.chars = new char[] { '.', '.', '.'};
					pendingEntry.score = field.getScore();
					
					shiftScores(scoreTable(state), row);
					
					// Update the scoreTexts instead of recordStore:
					
					fillScoreTexts();
					
					currentTexts = scoreTexts;
					menuIndex = 2;
					
					this.scrollElapsed = 1000; // Complete the animation
					this.scrollRestX = 50;
					this.state = STATE_SCROLLTEXT;
					this.exitEnabled = false;
					this.needsRepaint = true;
				
					menuIndex = scoreTable(returnState); // 0 is Shifty, 1 is Sucker menu...
					this.paintScreen(getGraphics());
					
					state = STATE_NAME;
					currentMenu = letters;
					insertIndex = 0;
					menuIndex = 0;
					this.needsRepaint = true;
					
					return;
				}
				
				returnState = state;
				state = STATE_RESULTS;
				this.needsRepaint = true;
				
				drawPrompt("Play Again?");
				
				return;
			}
			
			// Move cursor left
			if (canAcceptInput() && (keyStates & GameCanvas.LEFT_PRESSED) != 0) {
				if (cursorColumn != 0) {
					--cursorColumn;
					inputDelayUntil = System.currentTimeMillis() + 280;
					this.keysReleased = false;
				}
			}

			// Move cursor right
			if (canAcceptInput() && (keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
				// The limit is 8 because the cursor also covers the column to its right.
				if (cursorColumn < 8) {
					++cursorColumn;
					inputDelayUntil = System.currentTimeMillis() + 280;
					this.keysReleased = false;
				}
			}

			// Move cursor down
			if (canAcceptInput() && (keyStates & GameCanvas.DOWN_PRESSED) != 0) {
				if (cursorRow < 10) {
					cursorRow++;
					
					inputDelayUntil = System.currentTimeMillis() + 280;
					this.keysReleased = false;
				}
			}

			// Move cursor up
			if (canAcceptInput() && (keyStates & GameCanvas.UP_PRESSED) != 0) {
				if (cursorRow > 1) {
					cursorRow--;
					inputDelayUntil = System.currentTimeMillis() + 280;
					this.keysReleased = false;
				}
			}

			// Swap gems
			if (canAcceptInput() && (keyStates & GameCanvas.FIRE_PRESSED) != 0) {
				inputDelayUntil = System.currentTimeMillis() + 280;
				this.keysReleased = false;
	
				// Swaps the cell under the cursor with the one to its right.
				field.swapGems(cursorColumn, cursorRow, cursorColumn + 1, cursorRow);
			}

			elapsed -= 5;
		}
		
		
		lastUpdateTime = System.currentTimeMillis();
		this.needsRepaint = true;
	}

	private void updateScroll(final int keyStates) {
		// scrollElapsed is 0-1000 ms of slide. A value already at 1000 stays there, which is how
		// callers skip the animation.
		if(this.scrollElapsed < 1000) {
			this.scrollElapsed = System.currentTimeMillis() - scrollStartTime;
		}
		
		// The screen repaints while sliding and once more when the value is clamped; at exactly
		// 1000 there is no repaint.
		if(this.scrollElapsed < 1000) {
			this.needsRepaint = true;
		} else if(this.scrollElapsed > 1000) {
			this.needsRepaint = true;
			this.scrollElapsed = 1000;
		}
		
		// LEFT/RIGHT page through currentTexts and restart the slide below, while FIRE returns to
		// the main menu. The else branch returns, so the restart runs only after a page change.
		if(canAcceptInput() && (keyStates & GameCanvas.LEFT_PRESSED) != 0 && menuIndex > 0) {
			menuIndex--;
		} else if(canAcceptInput() && (keyStates & GameCanvas.RIGHT_PRESSED) != 0 && menuIndex < currentTexts.length - 1) {
			menuIndex++;
		} else {
			if(canAcceptInput() && (keyStates & GameCanvas.FIRE_PRESSED) != 0) {
				inputDelayUntil = System.currentTimeMillis() + 400;
				this.keysReleased = false;
				
				state = STATE_MAINMENU;
				titleDrawn = false;
				needsRepaint = true;
				menuIndex = 0;
			}
			return;
		}

		this.needsRepaint = true;
		inputDelayUntil = System.currentTimeMillis() + 400;
		this.keysReleased = false;
		this.scrollElapsed = 0;
		scrollStartTime = System.currentTimeMillis();
	}
	
	private void paintScreen(Graphics g) {
		painting = true;

		// When nothing changed, both drawing and the flush are skipped. needsRepaint is cleared
		// before drawing, so a request made during drawing shows on the next frame.
		if (!needsRepaint) {
			painting = false;
			
			return;
		}

		needsRepaint = false;
		painting = false;
		
		switch (state) {
		case STATE_LOADING:
			drawLoadBar(g);
			break;
		case STATE_MAINMENU:
			drawTitle(g);
			break;
		case STATE_SHIFTY:
			drawShiftyGame(g);
			break;
		case STATE_SUCKER:
			drawSuckerGame(g);
			break;
		case STATE_SPRING:
			drawSpringGame(g);
			break;
		case STATE_SCROLLTEXT:
			drawScroll(g);
			break;
		case STATE_GAMEOVER:
			drawGameOver(g);
			break;
		case STATE_NAME:
			drawTitle(g);
			break;
		}
		
		flushGraphics();
	}
	
	private void drawMenuBar(final Graphics g) {
		g.setColor(0, 0, 0);
		
		int textHeight = font.getHeight();
		
		// A black bar one text line high sits at the bottom of the view.
		g.fillRect(0, viewHeight - textHeight, 176, textHeight);
		g.setColor(255, 255, 255);
		g.drawString(currentMenu[menuIndex], 176 / 2, viewHeight, Graphics.BOTTOM | Graphics.HCENTER);

		// Centres the arrow image on the text line.
		int offset = (font.getHeight() - images[19].getHeight()) / 2;
		
		// An arrow appears only where there is a previous or next item. The right arrow is the
		// left image mirrored.
		if(menuIndex != 0) {
			g.drawImage(images[19], 0, viewHeight - offset, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		if(menuIndex < currentMenu.length - 1) {
			g.drawRegion(images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), Sprite.TRANS_MIRROR, 176, viewHeight - offset, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	private void drawLoadBar(final Graphics g) {
		int maxWidth = getWidth();
		// 25 images plus 2 music files
		int eachLoad = maxWidth / (imagePaths.length + musicPaths.length);
		
		// 27 loads share the screen width. On 176 px each load adds 6 px (integer division), so
		// the bar ends at 162.
		int size = eachLoad * loadProgress;
		g.fillRect(0, (getHeight() / 2) - 5, size, 10);
	}
	
	// Draws the startup/menu screen.
	private void drawTitle(final Graphics g) {
		// The background and logo are drawn once; later frames redraw only the menu bar over them.
		if (!titleDrawn) {
			g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
			
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 176, viewHeight);
			g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[1], 88, 110, Graphics.VCENTER | Graphics.HCENTER);

			titleDrawn = true;
		}
		
		drawMenuBar(g);
	}
	
	private void drawSuckerGame(final Graphics g) {
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int xOffset = 29;
		int yOffset = boardTop;

		// Draw the size frame around the Field
		int score = field.getScore();
		drawFrame(g, xOffset - 1, yOffset - 1, 120, 132);

		g.setFont(smallFont);
		
		g.setColor(0, 0, 0);
		g.drawString("" + score, 6, 6, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString("" + score, 5, 5, Graphics.TOP | Graphics.LEFT);

		g.setFont(font);
		
		// Draw the magnet two rows above the board
		g.drawImage(images[17], xOffset + cursorColumn * 12, yOffset
				- 12 - 12, Graphics.TOP | Graphics.LEFT);

		// Draw the block being held
		if (heldBlock >= 0) {
			// The held block sits one row above the board, and the magnet one row above that.
			drawSprite(xOffset + (cursorColumn) * 12, yOffset - 12,
					heldBlock, 0);
		}

		drawEffects(g);
	}
	
	private void drawSpringGame(final Graphics g) {
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		int xOffset = 29 + (cursorColumn * 12);
		int score = field.getScore();
		
		int yOffset = boardTop;
		
		// Draw the frame around the playing Field
		drawFrame(g, 28, yOffset - 1, 120, 132);

		g.setFont(smallFont);
		
		// Draw the score
		String scoreStr = "" + score;
		
		g.setColor(0, 0, 0);
		g.drawString(scoreStr, 6, 6, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + compressionsLeft, 89, 1, Graphics.TOP | Graphics.HCENTER);
		
		g.setColor(255, 255, 255);
		g.drawString(scoreStr, 5, 5, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + compressionsLeft, 88, 0, Graphics.TOP | Graphics.HCENTER);

		g.setFont(font);
		
		// Draw the next block
		drawSprite(156, 6, nextBlock, 0);

		// The spring frame equals the compression, 0-3. The held block rides on top of it, at y 60
		// for compression 0 up to y 24 for compression 3.
		springSprite.setFrame(springCompression);
		
		// Sprite.paint draws at the sprite's own position, so the translation places it and is
		// then put back to the view origin.
		g.translate(offsetX + xOffset - g.getTranslateX(), offsetY + 12 - g.getTranslateY());
		springSprite.paint(g);
		g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());

		drawSprite(xOffset, 12 + ((4 - springCompression) * 12), heldBlock, 0);
		
		drawEffects(g);
	}
	
	private void drawShiftyGame(final Graphics g) {
				
		// Draw the game backdrop - we just blit the whole screen
		// instead of the parts that need to be erased.
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		int xOffset = 29;
		int yOffset = boardTop;
		
		int score = field.getScore();
		
		// Draw the frame around the Field
		drawFrame(g, xOffset - 1, yOffset - 1, 120, 132);

		g.setFont(smallFont);
		
		// Draw the score
		String scoreStr = "" + score;
		
		g.setColor(0, 0, 0);
		g.drawString(scoreStr, 6, 6, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(255, 255, 255);
		g.drawString(scoreStr, 5, 5, Graphics.TOP | Graphics.LEFT);

		g.setFont(font);
		
		drawEffects(g);
		
		int x = xOffset + cursorColumn * 12;
		// Subtracting the scroll offset keeps the cursor on board rows as the board moves up.
		int y = yOffset + cursorRow * 12 - field.getScrollOffset();

		g.setColor(255, 255, 255);
		
		// 27 px wide covers two 12 px cells plus the border.
		g.drawRoundRect(x - 2, y - 2, 27, 15, 2, 2);
		g.drawRect(x - 1, y - 1, 25, 13);
	}

	
	private void drawGameOver(final Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(255, 150, 0);
		int textHeight = font.getHeight();
		g.drawString(this.message, 176 / 2, 110 - (textHeight / 2), Graphics.TOP | Graphics.HCENTER);
		g.drawString("OK", 176, viewHeight, Graphics.BOTTOM
				| Graphics.RIGHT);
	}
	
	private void drawScroll(final Graphics g) {
		g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
		
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Centres the page vertically. For example, 8 lines at font height 16 take 8 * 18 = 144
		// px, so they start at (220 - 144) / 2 = 38.
		int start = (viewHeight - (currentTexts[menuIndex].length * (font.getHeight() + 2))) / 2;
		
		for (int i = 0; i < currentTexts[menuIndex].length; i++) {
			int x;
			
			if((i % 2) != 0) {
				// Odd lines slide in from the left
				int textWidth = font.stringWidth(currentTexts[menuIndex][i]);

				// Odd lines move from -textWidth at 0 ms to scrollRestX at 1000 ms. With width
				// 100 and rest x 25, at 500 ms x = 125 * 500 / 1000 - 100 = -38.
				x = (int) ((textWidth + scrollRestX) * scrollElapsed / 1000L) - textWidth;
			} else {
				// Even lines slide in from the right
				int distance = 176 - scrollRestX;

				// Even lines move from 176 to scrollRestX. With rest x 25, at 500 ms x = 25 + 151
				// - 75 = 101.
				x = scrollRestX + distance - (int) (distance * scrollElapsed / 1000L);
			}
			
			g.setColor(0, 0, 0);
			g.drawString(currentTexts[menuIndex][i], x + 1, start + 1,
					Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 255, 255);
			g.drawString(currentTexts[menuIndex][i], x, start,
					Graphics.TOP | Graphics.LEFT);

			start += font.getHeight() + 2;
		}
		
		// During name entry, the Exit bar and arrows are left out.
		if (!exitEnabled) {
			return;
		}
		
		g.setColor(0, 0, 0);
		g.drawString("Exit", 88, viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
		
		g.setColor(255, 255, 255);
		g.drawString("Exit", 87, viewHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		
		int offset = (font.getHeight() - images[19].getHeight()) / 2;
	
		if(menuIndex != 0) {
			g.drawImage(images[19], 0, viewHeight - offset, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		if(menuIndex < currentTexts.length - 1) {
			g.drawRegion(images[19], 0, 0, images[19].getWidth(), images[19].getHeight(), Sprite.TRANS_MIRROR, 176, viewHeight - offset, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private void drawEffects(final Graphics g) {
		// The board is drawn first so that pops and bonus text appear on top of it.
		field.draw();
		
		for (int i = 0; i < effects.size(); i++) {
			Effect effect = (Effect) effects.elementAt(i);

			effect.draw(g);
		}
	}
	
	private void drawPrompt(final String prompt) {
		// This draws on the canvas Graphics rather than a passed one. Each string gets a black
		// copy one pixel off as a shadow.
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 105, 176, 30);
		graphics.drawString(prompt, 89, 111, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("No", 1, viewHeight, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("Yes", 176, viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
		
		graphics.setColor(255, 255, 255);
		graphics.drawString(prompt, 88, 110, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("No", 0, viewHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("Yes", 175, viewHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);		
	}
	
	public final void stop() {
		running = false;
	}

	/**
	 * Soft keys arrive here as raw key codes, since getKeyStates reports only game actions. The
	 * music prompt and results screen also take LEFT/RIGHT through handlePromptKeys, so both paths
	 * change state the same way.
	 */
	public final void keyPressed(int keyCode) {
		if (state == STATE_MUSICPROMPT) {
			
			if (keyCode == this.leftSoftKey) {
				musicOn = false;
			} else if (keyCode == this.rightSoftKey) {
				musicOn = true;				
			} else {
				return;
			}

			playMusic(0);
			state = STATE_MAINMENU;
		} else if (state == STATE_GAMEOVER) {
			// Any key on the error screen quits.
			midlet.quit();
			return;
		} else if (state == STATE_SUCKER || state == STATE_SHIFTY || state == STATE_SPRING) {
			if (keyCode == this.leftSoftKey) {
				stopMusic(1);
				playMusic(0);
				state = STATE_MAINMENU;
				menuIndex = 0;
				needsRepaint = true;
				titleDrawn = false;
			} else {
				return;
			}
		} else if (state == STATE_RESULTS) {
			if (keyCode == this.leftSoftKey) { // Exit
				stopMusic(1);
				playMusic(0);
				state = STATE_MAINMENU;
				titleDrawn = false;
				needsRepaint = true;
				menuIndex = 0;
			} else if (keyCode == this.rightSoftKey) { // Play again
				state = returnState;
				
				field = new GameBoard(29, boardTop, 4, this);
				cursorColumn = 5;
				cursorRow = 10;
				heldBlock = -1;
				springCompression = 0;
				compressionsLeft = 25;
				springTimer = 0;
				lastUpdateTime = System.currentTimeMillis();
				refillSteps = 0;
				heldBlock = field.randomType();
				nextBlock = field.randomType();
				scrollInterval = 4000;
				speedUpTimer = 0;
				backBufferGraphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				backBufferGraphics.fillRect(29, boardTop, 120, 132);
				lastScrollOffset = 0;
			} else {
				return;
			}
		} else {
			return;
		}

		needsRepaint = true;
	}
	
	private boolean canAcceptInput() {
		// Input passes once all keys have been released since the last accepted press, or once the
		// delay runs out. A tap responds at once; a held key repeats at the delay.
		if ((keysReleased || System.currentTimeMillis() >= inputDelayUntil)) {
			return true;
		}
		
		return false;
	}
	
	private void stopMusic(final int id) {
		// A tune that failed to load has no player and is skipped.
		if (players[id] == null) {
			return;
		}
		
		try {
			// MediaException is ignored, so a missing or failing tune never stops the game.
			players[id].stop();
		} catch (MediaException e) {}
		
	}
	
	private void playMusic(final int id) {
		if (!musicOn || players[id] == null) {
			return;
		}
		
		try {
			// -1 loops the tune until it is stopped.
			players[id].setLoopCount(-1);
			players[id].start();
		} catch (MediaException e) {}
	}
	
	public final boolean saveScores() {
		// Scores are written at most once per instance; a second call returns false without
		// writing.
		if (scoresSaved) {
			return false;
		}
		
		byte[] all = new byte[150];
		
		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 5; i++) {
				
				char[] buff = scoreEntries[j][i].chars;
				
				// Same 10-byte layout the constructor reads: chars high byte first, then the score
				// big-endian. A score of 1234 gives 0, 0, 4, 0xD2.
				all[j*50 + i*10] = (byte)(buff[0] >> 8);
				all[j*50 + i*10 + 1] = (byte)buff[0];
				all[j*50 + i*10 + 2] = (byte)(buff[1] >> 8);
				all[j*50 + i*10 + 3] = (byte)buff[1];
				all[j*50 + i*10 + 4] = (byte)(buff[2] >> 8);
				all[j*50 + i*10 + 5] = (byte)buff[2];
				all[j*50 + i*10 + 6] = (byte)((scoreEntries[j][i].score >> 24) & 255);
				all[j*50 + i*10 + 7] = (byte)((scoreEntries[j][i].score >> 16) & 255);
				all[j*50 + i*10 + 8] = (byte)((scoreEntries[j][i].score >> 8) & 255);
				all[j*50 + i*10 + 9] = (byte)(scoreEntries[j][i].score & 255);	
			}
		}
		
		boolean success = true;
		
		try {
			// Overwrites the record read at startup, or adds one to an empty store.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(recordId, all, 0, 150);
			} else {
				recordStore.addRecord(all, 0, 150);
			}
		} catch (RecordStoreException e) {
			success = false;
		}
		
		try {
			// The store is closed whether or not the write succeeded, so later store calls on this
			// instance find it closed.
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {}
		
		if(success) {
			scoresSaved = true;
		}

		return success;
	}
	
	private void fillScoreTexts() {
		scoreTexts[0][0] = "Shifty";
		scoreTexts[0][1] = "-------";
		scoreTexts[1][0] = "Sucker";
		scoreTexts[1][1] = "--------";
		scoreTexts[2][0] = "SpringShot";
		scoreTexts[2][1] = "------------";
		
		for(int j = 0; j < 3; j++) {
			for (int i = 0; i < 5; i++) {
				// Rows 0-1 hold the title and underline; rows 2-6 hold the five entries as name,
				// four spaces, then score.
				scoreTexts[j][i + 2] = new String(scoreEntries[j][i].chars) + "    " +
						scoreEntries[j][i].score;
			}
		}
	}
	
	// Draw a block - mode 1 draws the animated block sprite, 2 the "f" image
	// and anything else the plain block image
	public final void drawSprite(final int x, final int y, final int type, final int mode) {
		// -1 means no block; valid types are 0-4.
		if (type < 0) {
			return;
		}
		
		if (mode == 1) {
			graphics.translate(offsetX + x - graphics.getTranslateX(), offsetY + y - graphics.getTranslateY());
			
			blockSprites[type].paint(graphics);
			
			graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
			return;
		} else if (mode == 2) {
			graphics.drawImage(images[4 + type * 3], x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(images[2 + type * 3], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void setWideClip() {
		// Spans the full screen width, down to the board's bottom edge at boardTop + 132.
		this.graphics.setClip(0, 0, this.getWidth(), boardTop + 132);
	}
	
	public final void setGameClip() {
		this.graphics.setClip(0, 0, 176, viewHeight);
	}
	
	private int findScoreSlot(final int score) {
		if (score <= 0) return -1;
		
		int table = scoreTable(state);
		
		for (int i = 0; i < 5; i++) {
			// >= places a new score above an equal one: with a table of 500, 300, 300, 100, 0, a
			// score of 300 gets row 1. A score of 0 or less never enters. This reads the current
			// state, so it must be called while still in a game state.
			if (score >= scoreEntries[table][i].score) return i;
		}
		
		return -1;
	}
	
	private static void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(50, 50, 50);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x, y, x + w, y);

		g.setColor(100, 100, 200);
		// Dark lines on the top and left, and a lighter pair one pixel outside the box on the
		// bottom and right.
		g.drawLine(x, y + h + 1, x + w, y + h + 1);
		g.drawLine(x + w + 1, y, x + w + 1, y + h);
	}
	
	public final void addEffect(int x, int y, int image) {
		SpriteEffect effect = new SpriteEffect();

		effect.x = x;
		effect.y = y;
		effect.sprite = effectSprites[image];
		effect.elapsed = 0;
		// image 0-4 picks a pop sprite; each frame lasts 50 ms.
		effect.frameTime = 50;
		effect.frame = 0;

		effects.addElement(effect);
	}
	
	public final void addBonusText(int n, int x, int y, int color) {

		class BonusColor {
			 int colorR;
			 int colorG;
			 int colorB;
			
			BonusColor(int r, int g, int b) {
				this.colorR = r;
				this.colorG = g;
				this.colorB = b;
			}
		}
		
		final BonusColor red = new BonusColor(255, 0, 0);
		final BonusColor yellow = new BonusColor(255, 255, 0);
		final BonusColor cyan = new BonusColor(0, 255, 255);
		final BonusColor magenta = new BonusColor(255, 0, 255);
		final BonusColor green = new BonusColor(0, 255, 0);
		
		BonusColor[] colors = new BonusColor[] { red, yellow, cyan, magenta, green };
		
		TextEffect text = new TextEffect();

		// x and y are board-relative, and the board's left (29) and top (boardTop) move them to
		// view coordinates. color 0-4 picks red, yellow, cyan, magenta or green, and the text
		// lasts 2000 ms.
		text.x = x + 29 + 6;
		text.y = y + boardTop - 6;
		text.elapsed = 0;
		text.lifetime = 2000;
		text.text = "BONUS x " + n;
		text.colorR = colors[color].colorR;
		text.colorG = colors[color].colorG;
		text.colorB = colors[color].colorB;

		effects.addElement(text);
	}
	
	private void shiftScores(int type, int row) {
		
		// Rows below the new one move down one, and the last entry drops off. For row 1: 4←3, 3←2,
		// 2←1, then the pending entry goes into row 1.
		for (int i = 4; i > row; i--) {
			this.scoreEntries[type][i] = this.scoreEntries[type][i - 1];
		}
		
		this.scoreEntries[type][row] = pendingEntry;
	}
	
	private static int scoreTable(int state) {
		if (state == STATE_SHIFTY) {
			return 0;
		} else if (state == STATE_SUCKER) {
			return 1;
		} else if (state == STATE_SPRING) {
			return 2;
		}
		
		// Any state other than the three games gives -1, which is not a valid scoreEntries index.
		return -1;
	}
	
	private StaxMIDlet midlet;

	private int viewHeight;	
    
}
