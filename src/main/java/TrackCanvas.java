/*
 * Runs the race game on a full-screen canvas with its own loop thread. Each tick of about 50 ms
 * may load a track, then renders a frame into an off-screen image and repaints, so paint only
 * copies that image. While racing, renderFrame updates the rider and opponents and draws the
 * scene, racers, header (place icons, timers, lap, speed), rev dial and countdown lights. While
 * idle, the menu draws itself and takes the keys. Key events set bits in the shared static
 * keyState, which each rendered frame turns into press edges; most state here is static and shared
 * with the menu, rider and track code.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackCanvas extends Canvas implements Runnable {

	static public boolean debugMode = false;
	
	// Cheat code
	static private final String CHEAT_CODE = "33329999";
	/**
	 * Counts consecutive key codes matching CHEAT_CODE, typed while idle in debug mode; it resets
	 * on a mismatch or a full match.
	 */
	static private int cheatIndex = 0;
	
	/**
	 * Bit flags that key presses OR into keyState and key releases clear; a FLAG_FIRE press while
	 * racing opens the pause menu.
	 */
	static public final int FLAG_LEFT = 1;
	static public final int FLAG_RIGHT = 2;
	static public final int FLAG_UP = 4;
	static public final int FLAG_DOWN = 8;
	static public final int FLAG_FIRE = 16;
	static public final int FLAG_PAUSE = 32;
	static public final int KEY_SOFT_RIGHT = -4;
	static public final int KEY_SOFT_LEFT = -1;
	static public int keyState = 0;
	static public int prevKeyState = 0;
	/**
	 * Bits set in keyState this frame but not in the previous one, computed once per active frame
	 * in renderFrame.
	 */
	static public int keyEdges = 0;
	/**
	 * ACTIVE means a race is running; IDLE covers the menus and the pause screen.
	 */
	static public final byte STATE_IDLE = 0;
	static public final byte STATE_ACTIVE = 1;
	static public short screenWidth = 132;
	static public short screenHeight = 176;
	static public final byte HEADER_HEIGHT = 35;
	static public long trackStart;
	static public long now;
	static public final Random random = new Random();
	static public long pauseTime;
	static public boolean paused = false;
	/**
	 * Stays true until a track load clears it, so the finish check only runs for a race in
	 * progress.
	 */
	static public boolean raceFinished = true;
	static public Graphics currentGraphics;
	/**
	 * Place last drawn for each racer's header icon; -1 forces that icon to redraw.
	 */
	static public final int[] placeCache = new int[7];
	public boolean started = false;
	public HorizonRenderer scene;
	public ImageAssets sprites;
	public Track opponents;
	public GameMenu game;
	public Rider rider;
	public Tables tables;
	static public int state;
	static public RecordSaver recordSaver;
	static public final boolean ENABLE_DEBUG = true;
	static public boolean loaded = false;
	static public boolean frameReady = false;
	public long lastTick;
	/**
	 * Shortest frame in ms, the pace of the handsets the game is tuned for (steering, speed and
	 * the power slide window all count frames).
	 */
	static public final int FRAME_TIME = 50;
	public Thread gameThread;

	// Debugging
	static public long frameStart = 0;
	static public long renderStart = 0;
	static public long renderTime = 0;
	static public int bufferCount = 0;
	static public long controlsTime = 0;
	static public long laneTime = 0;
	static public long spriteTime = 0;
	static public long lastFpsTime = 0;
	static public int frameCount = 0;
	static public int fps = 0;
	static public long debugTime = 0;

	// Track Info
	static public boolean needsHeader;
	static public boolean needsTimerRedraw;
	static public boolean needsPlaceRedraw;
	static public final byte TIMER_DIGIT_COUNT = 16;
	static public final byte PLACE_ICON_SIZE = 16;
	/**
	 * Computed from the initial screenWidth: (132 - 7*16) >> 3 = 20 >> 3 = 2.
	 */
	static public final byte PLACE_ICON_GAP = (byte) ((screenWidth - 7 * PLACE_ICON_SIZE) >> 3);
	static public final byte DIGIT_WIDTH = 11;
	static public final byte DOT_WIDTH = 3;
	static public final byte DIGIT_HEIGHT = 5;
	static public int lastSpeed;
	static public int loadState;
	static public Image buffer;
	static public Graphics bufferGraphics;
	static public boolean painting = false;
	public boolean showDebug;
	static public boolean queuedGearUp, queuedGearDown;
	static public byte[] raceTimeDigits = new byte[6]; // mm:ss:cc digits
	static public byte[] lapTimeDigits = new byte[6];
	static public byte[] speedDigits = new byte[3];

	/**
	 * If the off-screen image cannot be created the exception is swallowed and buffer stays null.
	 */
	public TrackCanvas() {
		setFullScreenMode(true);
		recordSaver = new RecordSaver();
		scene = new HorizonRenderer();
		sprites = new ImageAssets();
		opponents = new Track();
		game = new GameMenu();
		rider = new Rider();
		tables = new Tables();
		try {
			buffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = buffer.getGraphics();
		} catch (Exception x) {
		}
	}

	/**
	 * Loops only while gameThread is the running thread; hideNotify nulls it, so the loop ends
	 * after its current pass.
	 */
	public void run() {
		lastTick = System.currentTimeMillis();
		Thread thread = Thread.currentThread();
		while (thread == gameThread) {
			try {
				// Pause if the frame loop stalled
				if (System.currentTimeMillis() - lastTick > 1500 && state == STATE_ACTIVE && !frameReady) {
					state = STATE_IDLE;
					paused = true;
					pauseTime = lastTick;
					GameMenu.openPauseMenu();
				}
				lastTick = System.currentTimeMillis();
				frameReady = false;

				// loadState 1 comes from the menu; the loaded flag makes the load run once per
				// request.
				if (loadState == 1 && (!loaded)) {
					long startTime = System.currentTimeMillis();
					scene.load(GameMenu.trackIndex);
					rider.reset();

					// initialize angle->trig table
					Tables.init();

					// Builds the perspective scale table from trigTable, so Tables.init must run
					// first; the sample index steps down by 8 per entry and the >>16 shifts keep
					// it fixed-point.
					for (int k = 0; k < Track.scaleTable.length; k++)
						Track.scaleTable[k] = ((140 - (((0x3ff - Tables.trigTable[0x3ff - k * 8]) * ((Track.scaleTable.length << 16) / 1023)) >> 16)) * 479349) >> 16;

					// Assign characters to racers
					Track.racerCharacter[0] = (byte) GameMenu.selectedCharacter;
					// Opponents take the six characters other than the player's. With
					// selectedCharacter 2, k=1..6 gives 0,1,3,4,5,6, skipping 2.
					for (int k = 1; k < 7; k++)
						if (k - 1 < GameMenu.selectedCharacter)
							Track.racerCharacter[k] = (byte) (k - 1);
						else
							Track.racerCharacter[k] = (byte) k;
					// i runs 0,1,2,3,-3,-2,-1, so racerOffset gets 16.16 offsets from -51 to 51. j
					// stays k+1, so the j-2 indices below equal k after the increment.
					for (int k = 0, j = 1, i; k < 7; k++) {
						if (k > 3)
							i = k - 7;
						else
							i = k;
						Track.racerOffset[j - 1] = (i * 17) << 16;

						int[] x = Track.racerPos;
						int[] y = Track.racerVel;
						int[] z = Track.racerLean;
						byte[] dd = Track.racerLap;
						// Zeroes position, velocity, lean, lap and gear in one chained
						// assignment.
						Track.racerGear[j - 1] = (byte) (dd[j - 1] = (byte) (z[j
								- 1] = (y[j - 1] = (x[j - 1] = 0))));
						// The player starts in place 1 and racer k in place k+1.
						Track.racerPlace[j - 1] = (byte) j++;
						Track.racerSkill[j - 2] = 100;
						Track.racerTargetGear[j - 2] = 5;
						Track.setGearTops(j - 2);
					}
					raceFinished = false;
					// Clears key state so a key held through the menu does not count as a fresh
					// press in the race.
					keyEdges = 0;
					prevKeyState = 0;
					keyState = 0;
					long finishTime = System.currentTimeMillis() - startTime;
					// Loading always takes at least 1000 ms; a 300 ms load sleeps another 700 ms.
					if (finishTime < 1000)
					{
						Thread.sleep(1000 - finishTime);
					}
					trackStart = System.currentTimeMillis();
					// Racing begins 5500 ms after trackStart, after the countdown, so the first
					// lap is timed from then.
					Rider.lapStartTime = (trackStart + 5500);
					paused = false;
					state = STATE_ACTIVE;
					needsHeader = true;
					loaded = true;
					frameReady = true;
					GameMenu.playMusic();
				} else if (loadState == -1) {
					// A loadState of -1 from the menu stops the music and ends the MIDlet.
					GameMenu.stopMusic();
					Ducati.midlet.notifyDestroyed();
				}
				renderFrame();
				repaint();
				serviceRepaints();
				// Sleeps what is left of FRAME_TIME, at least 1 ms; a frame that took 20 ms sleeps
				// 30, and an overrun sleeps 1.
				long wait = lastTick + FRAME_TIME - System.currentTimeMillis();
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Starts the loop thread when none runs; only the first show puts the canvas in the menu
	 * state.
	 */
	public synchronized void showNotify() {

		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		if (!started) {
			state = STATE_IDLE;
			started = true;
		}
		GameMenu.playMusic();
	}
	
	/**
	 * Stops the loop thread and pauses a running race at the current time, so the race clock can
	 * resume from pauseTime.
	 */
	final public synchronized void hideNotify() {
		gameThread = null;
		if (state == STATE_ACTIVE && !paused) {
			state = STATE_IDLE;
			paused = true;
			pauseTime = now;
			GameMenu.openPauseMenu();
		}
		GameMenu.stopMusic();
	}

	/**
	 * All drawing happens in renderFrame on the game thread before repaint and serviceRepaints;
	 * paint just copies the result.
	 */
	public void paint(Graphics g) {
		
		g.drawImage(buffer, 0, 0, 0);
		
	}
	public void renderFrame() {
		// While painting is true, keyPressed does not forward keys to the menu, keeping menu
		// changes out of a half-drawn frame.
		painting = true;
		if (debugMode) {
			renderStart = System.currentTimeMillis();
			renderTime = 0;
			bufferCount = 0;
		}
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		currentGraphics = bufferGraphics;
		Graphics g = bufferGraphics;
		if (state == STATE_ACTIVE) {// playing
			now = System.currentTimeMillis();
			if (debugMode) {
				debugTime = now;
			}

			// Equals keyState & ~prevKeyState; prev 10001 and current 10100 give 00100.
			keyEdges = (prevKeyState & keyState) ^ keyState;
			prevKeyState = keyState;
			if ((keyEdges & FLAG_FIRE) != 0 && !paused) {
				state = STATE_IDLE;
				paused = true;
				pauseTime = now;
				GameMenu.openPauseMenu();
			}

			// Racers stay frozen for the first 5500 ms while the lights count down.
			if (now - trackStart >= 5500) {
				rider.update(scene);
				opponents.updateRacers();
			}

			if (debugMode) {
				debugTime = System.currentTimeMillis() - debugTime;
			}

			// Keeps the scene below the 35-pixel header, which is redrawn only in parts when its
			// flags or values change.
			g.setClip(0, HEADER_HEIGHT, screenWidth, screenHeight - HEADER_HEIGHT + 1);
			// Track index 8 uses the detailed renderer and skips the scenery pass.
			if (GameMenu.trackIndex == 8) {
				if (debugMode) {
					controlsTime = System.currentTimeMillis();
				}
				scene.renderDetailed(g, rider);
				if (debugMode) {
					controlsTime = System.currentTimeMillis() - controlsTime;
				}
			} else {

				// Render scene
				if (debugMode) {
					controlsTime = System.currentTimeMillis();
				}
				scene.render(g, rider);
				if (debugMode) {
					controlsTime = System.currentTimeMillis() - controlsTime;
				}

				if (debugMode) {
					bufferCount = 0;
				}

				Tables.drawScenery(g, scene);
			}

			// Position sprites
			if (debugMode) {
				laneTime = System.currentTimeMillis();
			}
			opponents.drawRacers(g, scene, rider);
			if (debugMode) {
				laneTime = System.currentTimeMillis() - laneTime;
			}
			if (Tables.overlayVisible) {
				g.setClip(0, HEADER_HEIGHT, screenWidth, screenHeight - HEADER_HEIGHT);
				Tables.drawOverlay(g);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			boolean updated = false;

			if (debugMode) {
				spriteTime = System.currentTimeMillis();
			}
			// A full header redraw paints zero glyphs everywhere and resets placeCache and the
			// digit caches to match, so later frames redraw only what changes.
			if (needsHeader) {
				for (int k = 0; k < 7; k++)
					placeCache[k] = -1;

				g.setColor(236, 27, 45); // red (more like crimson)
				g.fillRect(0, 0, screenWidth, HEADER_HEIGHT);
				g.setColor(242, 96, 108); // shadow
				g.drawLine(0, 33, screenWidth, 33);
				g.drawLine(0, 31, screenWidth, 31);
				g.setColor(246, 145, 154); // highlight
				g.drawLine(0, 32, screenWidth, 32);

				for (int k = 0, xx; k < 7; k++) {
					// With PLACE_ICON_GAP 2 this is 18*k + 4, and the image is shifted by k*11 so
					// each slot shows its own cell.
					xx = PLACE_ICON_GAP + (PLACE_ICON_SIZE + PLACE_ICON_GAP)
							* k + 2;
					g.setClip(xx, 19, DIGIT_WIDTH, DIGIT_HEIGHT);
					g.drawImage(ImageAssets.images[5], xx
							- k * DIGIT_WIDTH, 19, 0);
				}
				g.setClip(1, 25, 13, 5);
				g.drawImage(ImageAssets.images[5], -29, 20, 0);
				g.setClip(61, 25, 11, 5);
				g.drawImage(ImageAssets.images[5], 15, 20, 0);
				g.setClip(87, 25, 11, 5);
				g.drawImage(ImageAssets.images[5], 30, 20, 0);

				// Two six-digit timers start at x 16 and x 100; each glyph is 3 wide with a step
				// of 4, and a separator plus 2 extra pixels follow the second and fourth digits.
				for (int k = 0; k < 2; k++) {
					int lLoc = 16;
					if (k == 1)
						lLoc = 100;
					for (int m = 0; m < 6; m++) {
						g.setClip(lLoc, 25, DOT_WIDTH, DIGIT_HEIGHT);
						g.drawImage(ImageAssets.images[5], lLoc, 20, 0);
						lLoc += DOT_WIDTH + 1;
						if ((m & 1) != 0 && m != 5) {
							g.setClip(lLoc, 25, 1, DIGIT_HEIGHT);
							g
									.drawImage(ImageAssets.images[5], lLoc
											- (DIGIT_WIDTH << 2), 20, 0);
							lLoc += 2;
						}
					}
				}

				// Three zero glyphs for the speed readout at x 47.
				for (int k = 0, lLoc = 47; k < 3; k++) {
					g.setClip(lLoc, 25, DOT_WIDTH, DIGIT_HEIGHT);
					g.drawImage(ImageAssets.images[5], lLoc, 20, 0);
					lLoc += DOT_WIDTH + 1;
				}

				updated = true;

				// The caches now match the zeros just drawn, so drawDigits skips unchanged zero
				// digits.
				for (int k = 0; k < 6; k++)
					speedDigits[k % 3] = (byte) (raceTimeDigits[k] = (byte)(lapTimeDigits[k] = 0));
				needsHeader = false;
				needsTimerRedraw = true;
				needsPlaceRedraw = true;
			}
			// Draws the lap cell at x 74, picked from the strip by an offset of (6 - racerLap[0])
			// * 11.
			if (needsTimerRedraw) {
				g.setClip(74, 25, 11, 5);
				g.drawImage(ImageAssets.images[5], 74
						- ((6 - Track.racerLap[0]) * 11), 25, 0);
				needsTimerRedraw = false;
				updated = true;
			}
			// Redraws only icons whose place changed. Place 1 lands at x = 2 + 6*18 = 110 and
			// place 7 at x = 2; for the player the old yellow frame is painted over in header red
			// before the new one is drawn.
			if (needsPlaceRedraw) {

				// Update positions
				for (int k = 0; k < 7; k++)
					if (placeCache[k] != Track.racerPlace[k]) {
						int newX = (PLACE_ICON_GAP + ((7 - Track.racerPlace[k]) * (PLACE_ICON_SIZE + PLACE_ICON_GAP)));
						int charX = (Track.racerCharacter[k] << 4);
						if (k == 0) {
							if (updated) {
								g.setClip(0, 0, screenWidth, screenHeight);
							}
							if (placeCache[k] != -1) {
								g.setColor(236, 27, 45);
								g.drawRect(PLACE_ICON_GAP + ((7 - placeCache[k]) * (PLACE_ICON_SIZE + PLACE_ICON_GAP)) - 1, 0, PLACE_ICON_SIZE + 1, PLACE_ICON_SIZE + 1);
							}
							g.setColor(0xffff00);
							g.drawRect(newX - 1, 0, PLACE_ICON_SIZE + 1, PLACE_ICON_SIZE + 1);

						}
						g.setClip(newX, 1, PLACE_ICON_SIZE, PLACE_ICON_SIZE);
						g.drawImage(ImageAssets.images[2], newX - charX, 1, 0);
						placeCache[k] = Track.racerPlace[k];
					}
				needsPlaceRedraw = false;
				updated = true;
			}
			// Race time counts from the start signal at 5500 ms; lap time counts from
			// Rider.lapStartTime.
			if (now - trackStart > 5500) {
				drawDigits(16, (int) (now - trackStart - 5500), raceTimeDigits);
				drawDigits(100, (int) (now - Rider.lapStartTime),
						lapTimeDigits);
				updated = true;
			}
			// Speed is the player's velocity >> 18 and is redrawn only when it changes.
			int speed = (Track.racerVel[0]) >> 18;// scaled speed
			if (lastSpeed != speed) {
				drawDigits(47, speed, speedDigits);
				updated = true;
				lastSpeed = speed;
			}

			if (updated)
				g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ImageAssets.images[6], screenWidth
					- ImageAssets.images[6].getWidth() - 3, screenHeight
					- ImageAssets.images[6].getHeight() - 3, 0);

			int x = 0, y = 0;
			// Angles use 4096 units per turn with a base offset of 546. The first pass takes x
			// from trigTable for the needle angle, and the second takes y from the angle a quarter
			// turn (0x400) on, using a different table index per quadrant and dividing by 150 to
			// set the needle length.
			int angleFinal = Rider.revs * 2844 >> 16;
			int angle = 546 + angleFinal;
			g.setColor(0xffff00);
			for (int i = 0; i < 2; i++) {
				if (i == 1)
					angle = (angle + 0x400) & 0xfff;

				if (angle < 0x400) {
					y = (0x3ff - Tables.trigTable[0x3ff - angle]) / 150;
				} else if (angle < 0x800) {
					y = (0x3ff - Tables.trigTable[angle - 0x400]) / 150;
				} else if (angle < 0xc00) {

					y = -((0x3ff - Tables.trigTable[0xc00 - 1 - angle]) / 150);
				} else {
					y = -((0x3ff - Tables.trigTable[angle - 0xc00]) / 150);
				}

				if (i == 0)
					x = y;
			}
			// Center of the dial image, which sits 3 pixels in from the bottom-right corner.
			int centerX = (screenWidth - ImageAssets.images[6].getWidth() - 3) + (ImageAssets.images[6].getWidth() >> 1);
			int centerY = (screenHeight - ImageAssets.images[6].getHeight() - 3) + (ImageAssets.images[6].getHeight() >> 1);
			g.drawLine(centerX, centerY - 1, centerX - x, centerY + y);
			centerX -= 3;
			centerY++;
			
			// Gear is stored from 0, so 1 is added; its glyph is 3 pixels wide, so the strip
			// shifts by gear*3, written (gear<<1)+gear.
			int gear = Track.racerGear[0]+1;
			g.setClip(centerX, centerY, 3, 5);
			g.drawImage(ImageAssets.images[5], centerX - (gear<<1)-gear, centerY-5, 0);
			// Reset clip
			g.setClip(0, 0, screenWidth, screenHeight);
			if (debugMode) {
				spriteTime = System.currentTimeMillis() - spriteTime;
			}

			// Starting lights
			if (now - trackStart < 5000) {
				int startX, startY, startWidth, startHeight;
				startWidth = screenWidth >> 1;
				startX = screenWidth >> 2;
				startY = (screenHeight + (startWidth >> 2)) >> 1;
				startHeight = startWidth >> 2;
				g.setColor(64, 64, 64);
				g.drawRect(startX - 2, startY - 2, startWidth + 3,
						startHeight + 3);
				g.setColor(0, 0, 0);
				g.fillRect(startX, startY, startWidth, startHeight);
				int i;
				// Do a countdown
				for (int k2 = 0; k2 < 4; k2++) {
					if (now - trackStart - (k2 * 1000) < 0) {
						if (k2 < 2)
							i = 0x640000;
						else if (k2 < 3)
							i = 0x646400;
						else
							i = 0x6400;

					} else {
						if (k2 < 2)
							i = 0xff0000;
						else if (k2 < 3)
							i = 0xffff00;
						else
							i = 0x00ff00;
					}

					g.setColor(i);
					g.fillArc(startX + 2 + (k2 * startHeight), startY + 2,
							startHeight - 4, startHeight - 4, 0, 360);
				}
			}

			// The finish screen waits until the race is over and the player has come to a stop.
			if (raceFinished && (Track.racerVel[0]) == 0) {
				GameMenu.finishRace();
			}
		} else if (state == STATE_IDLE) {// menu
			now = System.currentTimeMillis();
			// The menu draws itself and returns loadState; a 1 makes run() load on its next tick,
			// so this frame shows the loading text.
			loadState = GameMenu.updateFrame(g);
			// Draw busy.
			if (loadState == 1 && (!loaded)) {
				int x, y;
				g.setFont(GameMenu.normalFont);
				// Draws black first, then white one pixel up and left, giving the text a shadow.
				for (int k = 0; k < 2; k++) {
					g.setColor((k == 0) ? 0x000000 : 0xffffff);
					// Loading Track
					x = (screenWidth >> 1) - 1 - k;
					y = (screenHeight >> 1) - GameMenu.rowHeight - 2 - 1 - k;
					g.drawString("Please wait!", x, y,
							Graphics.HCENTER | Graphics.TOP);

					x = (screenWidth >> 1) - 1 - k;
					y = (screenHeight >> 1) + GameMenu.rowHeight + 2 - 1 - k;
					g.drawString("Loading track", x, y, Graphics.HCENTER
							| Graphics.BOTTOM);
				}
			}
		}

		// Debug timings; fps is the frame count of the last window longer than one second.
		if (debugMode) {
			renderStart = System.currentTimeMillis() - renderStart;
			frameStart = System.currentTimeMillis() - frameStart;
			frameCount++;
			if (showDebug) {
				g.setClip(0, 0, TrackCanvas.screenWidth,
						TrackCanvas.screenHeight);
				g.setColor(0xffffff);
				g.setFont(GameMenu.smallFont);
				g.drawString("" + frameStart, 2, screenHeight - 40, 0);
				g.drawString("" + renderStart, 2, screenHeight - 30, 0);
				g.drawString("" + controlsTime, 2, screenHeight - 20, 0);
				g.drawString("" + laneTime, 2, screenHeight - 10, 0);
				g.drawString("" + fps, screenWidth - 30, screenHeight - 40, 0);
				g.drawString("" + debugTime, screenWidth - 30,
						screenHeight - 30, 0);
				g.drawString("" + bufferCount + " " + renderTime, screenWidth
						- 30, screenHeight - 10, 0);
			}
			frameStart = System.currentTimeMillis();
			if (System.currentTimeMillis() - lastFpsTime > 1000) {
				fps = frameCount;
				frameCount = 0;
				lastFpsTime = System.currentTimeMillis();
			}
		}
		painting = false;
	}

	public void keyPressed(int keyCode) {
		if (debugMode) {
			if (keyCode == '0')
				showDebug = !showDebug;
		}
		// The left soft key or '*' sets FLAG_FIRE. The right soft key or '#' sets FLAG_PAUSE and
		// reaches the menu as Canvas.FIRE, so it acts as select.
		if (keyCode == KEY_SOFT_LEFT || keyCode == '*') {
			keyState |= FLAG_FIRE;
			keyCode = KEY_SOFT_LEFT;
		} else if (keyCode == KEY_SOFT_RIGHT || keyCode == '#') {
			keyState |= FLAG_PAUSE;
			keyCode = Canvas.FIRE;
		} else {
			// Digit keys reach the menu unmapped while betting
			if (!GameMenu.isBetting() || keyCode < '0' || keyCode > '9') {
				if (debugMode && state == STATE_IDLE) {
					// Each key matching the next character of CHEAT_CODE advances cheatIndex; a
					// full match adds 2000 to cash and starts over.
					if (keyCode == CHEAT_CODE.charAt(cheatIndex)) {
						++cheatIndex;
						if (cheatIndex == CHEAT_CODE.length())
						{
							cheatIndex = 0;
						GameMenu.cash += 2000;
						}
					} else
						cheatIndex = 0;
				}
				int mappedCode = getGameAction(keyCode);
				if (state == STATE_IDLE) {
					// In the menu these keypad digits become 0, so they set no flags and reach
					// handleKey as code 0.
					switch (keyCode) {
					case '2':
					case '4':
					case '5':
					case '6':
					case '8':
						mappedCode = keyCode = 0;
					}
				}
				// While racing, up and down also set the queued gear change flags beside the
				// held-key bits.
				if (keyCode == '2' || mappedCode == Canvas.UP) {
					if (state == STATE_ACTIVE)
						queuedGearUp = true;
					keyState |= FLAG_UP;
				} else if (keyCode == '8' || mappedCode == Canvas.DOWN) {
					if (state == STATE_ACTIVE)
						queuedGearDown = true;
					keyState |= FLAG_DOWN;
				} else if (keyCode == '4' || mappedCode == Canvas.LEFT) {
					keyState |= FLAG_LEFT;
				} else if (keyCode == '6' || mappedCode == Canvas.RIGHT) {
					keyState |= FLAG_RIGHT;
				} else if (keyCode == '5' || mappedCode == Canvas.FIRE) {
					keyState |= FLAG_PAUSE;
				}

				// The menu gets the game action, not the raw key code.
				keyCode = mappedCode;
			}
		}

		if (state == STATE_IDLE && !painting) {
			GameMenu.handleKey(keyCode, this);
		}
	}

	/**
	 * Clears the same bits keyPressed sets, in any state, so a key released after leaving the menu
	 * does not stay held.
	 */
	public void keyReleased(int keyCode) {

		if (keyCode == KEY_SOFT_LEFT || keyCode == '*') {
			keyState &= ~FLAG_FIRE;
		} else if (keyCode == KEY_SOFT_RIGHT || keyCode == '#') {
			keyState &= ~FLAG_PAUSE;
		} else {
			int mappedCode = getGameAction(keyCode);

			if (keyCode == '2' || mappedCode == Canvas.UP) {
				keyState &= ~FLAG_UP;
			} else if (keyCode == '8' || mappedCode == Canvas.DOWN) {
				keyState &= ~FLAG_DOWN;
			} else if (keyCode == '4' || mappedCode == Canvas.LEFT) {
				keyState &= ~FLAG_LEFT;
			} else if (keyCode == '6' || mappedCode == Canvas.RIGHT) {
				keyState &= ~FLAG_RIGHT;
			} else if (keyCode == '5' || mappedCode == Canvas.FIRE) {
				keyState &= ~FLAG_PAUSE;
			}
		}
	}

	/**
	 * Formats as m:ss:cc with unpadded minutes; 83456 ms gives 1:23:45.
	 */
	static public String formatTime(long ms) {
		long mm = ms / 60000;
		long sec = (ms % 60000) / 1000;
		long cent = (ms % 1000) / 10;

		String time = "" + mm + ":";
		if (sec < 10) {
			time += "0";
		}
		time += sec + ":";
		if (cent < 10) {
			time += "0";
		}
		time += cent;
		return time;
	}

	/**
	 * Draws 16x16 cell number index from the images[2] strip, then restores the full-screen clip.
	 */
	static public final void drawSprite(int index, int x, int y) {
		Image[] pack = ImageAssets.images;
		currentGraphics.setClip(x, y, 16, 16);
		currentGraphics.drawImage(pack[2], x - (index << 4), y, 0);
		currentGraphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws only digits that differ from the buffer, which holds what is on screen. A timer value
	 * of 0 draws nothing and leaves the buffer unchanged; a speed of 0 is drawn.
	 */
	static public void drawDigits(int x, int y, byte[] buffer) {
		byte[] digits = new byte[6];
		if (y == 0 && buffer != speedDigits)
			return;
		// Speed uses three 3-pixel glyphs 4 pixels apart; 105 gives 1,0,5.
		if (buffer == speedDigits) {
			digits[0] = (byte) (y / 100);
			digits[1] = (byte) ((y % 100) / 10);
			digits[2] = (byte) (y % 10);
			for (int k = 0; k < 3; k++) {
				if (digits[k] != buffer[k]) {
					currentGraphics.setClip(x, 25, 3, 5);
					currentGraphics.drawImage(ImageAssets.images[5],
							x - (digits[k] * 3), 20, 0);
					buffer[k] = digits[k];
				}
				x += 1 + DOT_WIDTH;
			}
		} else {
			// Minutes are capped at 99. A tens digit left unset when the value is under 10 stays
			// 0, the same as value/10; 83456 ms gives 0,1,2,3,4,5.
			int mm = y / 60000;
			if (mm > 99)
				mm = 99;
			int sec = (y % 60000) / 1000;
			int cent = (y % 1000) / 10;
			if (mm > 9)
				digits[0] = (byte) (mm / 10);
			digits[1] = (byte) (mm % 10);

			if (sec > 9)
				digits[2] = (byte) (sec / 10);
			digits[3] = (byte) (sec % 10);

			if (cent > 9)
				digits[4] = (byte) (cent / 10);
			digits[5] = (byte) (cent % 10);

			for (int k = 0; k < 6; k++) {
				if (digits[k] != buffer[k]) {
					currentGraphics.setClip(x, 25, 3, 5);
					currentGraphics.drawImage(ImageAssets.images[5],
							x - (digits[k] * 3), 20, 0);
					buffer[k] = digits[k];
				}

				// Steps 4 after an even index and 6 after an odd one, leaving room for the
				// separators drawn with the header.
				if ((k & 1) == 0)
					x += 4;
				else
					x += 1 + 5;

			}
		}
	}

}
