/*
 * Runs a vertical-scrolling shooter on a canvas. The constructor loads the tile map, settings and
 * tones, and startGame queues images for a background loader thread before starting the frame
 * loop. Each tick only calls repaint, and paint both draws and advances the current state, so
 * play, menus and transitions all run inside paint's switch, timed by stateTimer. Key callbacks
 * move menu cursors, fire, start a charge or drop bombs, while changeState zeroes stateTimer and
 * does per-state setup. Player, enemies, shots, boss and power-up are pooled Hitbox objects reused
 * through placed, reset and kill, and scores, settings and a saved run live in two record stores
 * as big-endian four-byte integers.
 */
package pandora;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Key flags, screen size, fonts, colours, drawImageAligned, the frame thread and midlet are not
 * declared here and come from the AppCanvas superclass chain.
 */
public class PrincessGame extends AppCanvas
{
	/**
	 * Up to this many lives or bombs are drawn as separate icons; above it the HUD shows one icon
	 * and a two-digit count.
	 */
	static final int MAX_ICON_COUNT = 3;
	static final int START_BOMBS = 3;
	static final int START_WEAPON_LEVEL = 1;
	static final int START_SCORE = 0;
	/**
	 * Initial soundIndex; stopSound reads sounds[soundIndex] before anything has played, so this
	 * must be a valid index below SOUND_COUNT.
	 */
	static final int DEFAULT_SOUND = 2;

	/**
	 * Five colours that drawMultiline rotates per line and per frame.
	 */
	private static final int PALETTE[];
	static final int ELEMENT_GREEN = 0;
	static final int ELEMENT_RED = 1;
	static final int ELEMENT_BLUE = 2;
	static final int ELEMENT_WHITE = 3;
	public static final int MAX_ALPHA = 254;
	static final int IMG_CHARGED = 19;
	static final int IMG_CHARGING = 20;
	/**
	 * Length of the images array; each image id is also its resource name, so id 4 is loaded from
	 * "/4.png".
	 */
	public static final int IMAGE_COUNT = 54;
	static final int IMG_ARROW = 53;
	static final int IMG_SCORE_LABEL = 9;
	static final int IMG_BOMB_FLASH = 11;
	static final int IMG_BOMB = 12;
	static final int IMG_BOSS_1 = 47;
	static final int IMG_BOSS_2 = 48;
	static final int IMG_BOSS_3 = 49;
	static final int IMG_BOSS_4 = 50;
	static final int IMG_BOSS_5 = 51;
	static final int IMG_SHOT_3 = 16;
	static final int IMG_BOSS_SHOT = 18;
	static final int IMG_ENEMY_SHOT = 13;
	static final int IMG_SHOT_2 = 15;
	static final int IMG_SHOT_1 = 14;
	static final int IMG_CHARGE_SHOT = 17;
	static final int IMG_TITLE = 3;
	static final int IMG_ENEMY_1A = 27;
	static final int IMG_ENEMY_1B = 28;
	static final int IMG_ENEMY_1C = 29;
	static final int IMG_ENEMY_1D = 30;
	static final int IMG_ENEMY_2A = 31;
	static final int IMG_ENEMY_2B = 32;
	static final int IMG_ENEMY_2C = 33;
	static final int IMG_ENEMY_2D = 34;
	static final int IMG_ENEMY_3A = 35;
	static final int IMG_ENEMY_3B = 36;
	static final int IMG_ENEMY_3C = 37;
	static final int IMG_ENEMY_3D = 38;
	static final int IMG_ENEMY_4A = 39;
	static final int IMG_ENEMY_4B = 40;
	static final int IMG_ENEMY_4C = 41;
	static final int IMG_ENEMY_4D = 42;
	static final int IMG_ENEMY_5A = 43;
	static final int IMG_ENEMY_5B = 44;
	static final int IMG_ENEMY_5C = 45;
	static final int IMG_ENEMY_5D = 46;
	static final int IMG_EXPLOSION_1 = 22;
	static final int IMG_EXPLOSION_2 = 23;
	static final int IMG_EXPLOSION_3 = 24;
	static final int IMG_EXPLOSION_4 = 25;
	static final int IMG_EXPLOSION_5 = 26;
	static final int IMG_SPARK = 52;
	static final int IMG_POWER_UP = 6;
	static final int IMG_ICONS = 5;
	static final int IMG_LOGO = 1;
	static final int IMG_SPLASH = 2;
	static final int IMG_TILES = 4;
	static final int IMG_DIGITS = 8;
	static final int IMG_PLAYER = 10;
	static final int IMG_PLAYER_EXPLOSION = 21;
	static final int IMG_CHARGE_BAR = 7;
	/**
	 * Highest index of both the main menu and the pause menu; up and down wrap between 0 and this
	 * value.
	 */
	static final int MENU_LAST = 5;
	static final int SND_ENEMY_HIT = 5;
	static final int SND_SELECT = 0;
	static final int SND_PLAYER_HIT = 4;
	static final int SND_POWER_UP = 2;
	static final int SND_CONFIRM = 1;
	static final int SND_BOMB = 3;
	static final int MAX_ENEMY_SCORE = 500;
	/**
	 * Pool sizes; the per-stage enemyShotCount (6 to 16) and enemyCount (1 to 5) only ever use a
	 * prefix of these arrays.
	 */
	static final int MAX_PLAYER_SHOTS = 18;
	static final int MAX_ENEMIES = 13;
	static final int MAX_ENEMY_SHOTS = 20;
	/**
	 * scrollIndex counts down from here to 1 and wraps; 750 is 30 map rows of 25 pixels, the same
	 * 30 that drawBackground uses as its row modulus.
	 */
	static final int SCROLL_LENGTH = 750;
	static final int SOUND_COUNT = 6;
	static final int SHOT_LEFT = 0;
	static final int SHOT_CENTER = 1;
	static final int SHOT_RIGHT = 2;
	/**
	 * Used only to place the game-over box; all other drawing uses the inherited screenHeight and
	 * screenWidth.
	 */
	static final int SCREEN_HEIGHT = 208;
	static final int SCREEN_WIDTH = 176;
	/**
	 * Item codes live in an enemy's rotation and then in the power-up's tag; colour items 1..4
	 * become element tags 0..3 by subtracting 1 when collected.
	 */
	static final int ITEM_BOMB = 5;
	static final int ITEM_WHITE = 4;
	static final int ITEM_RED = 2;
	static final int ITEM_BLUE = 3;
	static final int ITEM_NONE = 0;
	static final int ITEM_GREEN = 1;
	/** 每关背景在地图中使用的列组 */
	public static final int[] STAGE_MAP_GROUPS = { 2, 4, 5, 3, 1 };
	/**
	 * State ids compared against state in paint, onKeysPressed and changeState.
	 */
	static final int STATE_ABOUT = 20;
	static final int STATE_LOGO = 1;
	static final int STATE_SPLASH = 13;
	static final int STATE_PLAY = 6;
	static final int STATE_HELP = 9;
	static final int STATE_NONE = 0;
	static final int STATE_LOADING = 2;
	static final int STATE_MAIN_MENU = 4;
	static final int STATE_GAME_OVER = 7;
	static final int STATE_PAUSE = 5;
	static final int STATE_OPTIONS = 11;
	static final int STATE_HIGH_SCORES = 10;
	static final int STATE_TITLE = 3;
	static final int STATE_ENDING = 8;
	static final String strCredits = "关于:\nwww.studio.example";
	static final String strDanger;
	static final String strCongrats;
	static final String strGameOver;
	static final String strHelp = "  远古时，万神之主宙斯为了报复偷盗天火的人类，把天上所有的邪恶封到了一个盒子里让潘多拉带到凡间，当潘多拉到了人间后出于好奇揭开了盒子想看一看，于是邪恶就飞了出来散布人间...犯下大错的潘多拉决心要把所有的邪恶消灭！\n\n控制说明：\n用确定键发射子弹，长按可以聚气，右软键为魔法。";
	static final String strRetry;
	static final String strStage;
	static final String strStageClear;
	static final String strThanks;
	static final String strMark;
	static final String strYear;
	/**
	 * Radix used by drawDigits to pick each decimal digit.
	 */
	static final int DIGIT_BASE = 10;

	/**
	 * When true, play fires a normal volley every fourth frame while no fire key is held;
	 * persisted as record 5.
	 */
	private boolean autoFire;
	/**
	 * True for the 16 frames of a bomb, counted by bombFrame from 0 until it passes 15.
	 */
	boolean bombActive;
	/**
	 * Switches paint between the enemy wave logic and the boss logic; set by startBossFight and
	 * cleared by loadLevel.
	 */
	boolean bossActive;
	/**
	 * Set when a fire key is held in play; paint counts chargeCounter up while it stays true and
	 * clears it at 70.
	 */
	boolean charging;
	/**
	 * Set when the last life's explosion ends; paint then shows the game-over box for 10 frames
	 * before saving the score and leaving play.
	 */
	boolean gameOver;
	private boolean soundEnabled;

	/**
	 * hitPoints is the life count, tag the element colour, frame the invulnerability or explosion
	 * counter and phase the sprite animation counter.
	 */
	Hitbox player;
	/**
	 * For each shot, rotation holds the weapon level (or 10 for a charged shot), depth the lane
	 * and tag the element.
	 */
	Hitbox playerShots[]; // weapon
	/**
	 * Null until startBossFight, which aliases it to enemies[0].
	 */
	Hitbox boss;
	/**
	 * Shared loop cursors overwritten by nearly every loop in paint, fireBullet and
	 * onKeysReleased; they never carry a value from one call to the next.
	 */
	Hitbox current;
	Hitbox scratch;

	/**
	 * Per map cell, the 1-based column (tileX) and row (tileY) of its 25-pixel tile in the tile
	 * sheet, indexed [mapColumn][mapRow].
	 */
	private byte tileX[][];
	private byte tileY[][];

	Hitbox enemies[]; // enemies
	Hitbox enemyShots[]; // enemy bullets
	/**
	 * Recorded on entering help or about, because those states pick a random stage for the
	 * backdrop and returning must restore the real stage and state.
	 */
	int savedStage;
	int savedState;
	/**
	 * Image ids the next loading pass creates; prevPreloadIds holds the ids it frees first.
	 */
	private int[] preloadIds;
	private Image[] images;
	Hitbox powerUp; // powerups
	Alert alert;

	private boolean ready = true;

	/**
	 * Pixel offset of the scrolling background, decremented once per drawBackground call.
	 */
	int scrollIndex;
	/**
	 * How many playerShots slots paint moves, collides and draws; set to the full pool on new game
	 * and load.
	 */
	int playerShotCount;
	/**
	 * Ranges 1..6; odd levels fire one centred shot, even levels a pair, and (level - 1) / 2 picks
	 * one of three shot sprites.
	 */
	int weaponLevel;
	int bombs;
	int bombFrame;
	int chargeCounter;
	int soundIndex;
	/**
	 * Frames since the stage, boss fight or game-over began; gates enemy spawning against
	 * stageLength, shows the banner for the first 10 frames and paces auto-fire.
	 */
	int stageFrames;
	/**
	 * Written by the loader thread as each image is created and read by paint for the progress
	 * bar.
	 */
	private int loadedImages;
	/**
	 * State the loader thread switches to once all preloadIds are loaded.
	 */
	int afterLoadState;
	int menuIndex;

	/**
	 * 每帧绘制后加1,切换状态时清零
	 */
	private int stateTimer = 0;

	/**
	 * Four entries kept in descending order, stored as records 1 to 4 of the "princess" store.
	 */
	int[] highScores;
	int stage;
	/**
	 * Number of leading enemyShots slots in use for the current stage or boss.
	 */
	int enemyShotCount;
	/**
	 * Frame count during which empty enemy slots may spawn; after it the boss comes once every
	 * enemy slot is empty.
	 */
	int stageLength;
	int enemyCount;
	int state;
	private int[] prevPreloadIds;
	Random random;
	Sound[] sounds;

	static
	{
		PALETTE = (new int[] { 0x7DA7D9, 0x8393CA, 0x8781BD, 0xA186BE,
				0xBD8CBF });
		strGameOver = "游戏结束";
		strStage = "关卡";
		strDanger = "危险";
		strStageClear = "过关";
		strRetry = "请再试一次...";
		strCongrats = "恭喜通关";
		strThanks = "感谢您的使用";
		strMark = "◎";
		strYear = "2004";
	}

	/**
	 * Loads the tile map and tile sheet, settings and tones, and binds 5 to the star key's flag.
	 * The player and pools stay null here; createObjects builds them on entering STATE_TITLE, so
	 * play logic needs the title state to have been entered first.
	 */
	public PrincessGame(int width, int height, int frameDelay)
	{
		super(width, height, frameDelay);
		loadedImages = 0;
		tileX = null;
		tileY = null;
		autoFire = true;
		soundEnabled = true;
		soundIndex = DEFAULT_SOUND;

		// The 5 key takes the star key's flag, which acts as a second fire key.
		bindKey(KEY_NUM5, KEY_FLAG_STAR);
		images = new Image[IMAGE_COUNT];
		loadMap();
		// Starts the background at the same offset loadLevel uses for a fresh stage.
		scrollIndex = SCROLL_LENGTH;
		bombFrame = 0;
		highScores = new int[4];

		player = null;
		enemies = null;
		playerShots = null;
		enemyShots = null;
		current = null;
		scratch = null;
		powerUp = null;
		random = new Random();

		// Reads saved scores and the two toggles; on first run it creates the store with zero
		// scores and the defaults set just above.
		loadSettings();
		loadSounds();
	}

	/**
	 * Stops the frame thread before telling the midlet to destroy itself.
	 */
	public void exitGame()
	{
		stopThread();
		Princess.instance.notifyDestroyed();
	}

	/**
	 * Index order matches the labels paint draws for the main menu: start, load, help, high
	 * scores, about, exit.
	 */
	public void menuAction(int i)
	{
		switch (i)
		{
		case 0:
			newGame();
			break;

		case 1:
			// With no saved run, loadProgress starts a new game instead.
			loadProgress();
			break;

		case 2:
			changeState(STATE_HELP);
			break;

		case 3:
			changeState(STATE_HIGH_SCORES);
			break;

		case 4:
			changeState(STATE_ABOUT);
			break;

		case 5:
			exitGame();
			break;
		}
	}

	/**
	 * Index order matches the pause labels: resume, save, auto-fire, sound, help, main menu.
	 */
	public void pauseMenuAction(int i)
	{
		switch (i)
		{
		case 0:
			changeState(STATE_PLAY);
			break;

		case 1:
			saveGame();
			break;

		case 2:
			// Both toggles are written straight to records 5 and 6 so they survive a restart.
			autoFire = !autoFire;
			saveSettings();
			break;

		case 3:
			soundEnabled = !soundEnabled;
			saveSettings();
			break;

		case 4:
			changeState(STATE_HELP);
			break;

		case 5:
			// Going back to the title passes through the loading screen, which first frees the
			// stage images listed in the current preloadIds.
			setPreloadIds(new int[] { IMG_TITLE, IMG_ICONS, IMG_ARROW, IMG_DIGITS });
			afterLoadState = STATE_TITLE;
			changeState(STATE_LOADING);
			break;
		}
	}

	/**
	 * Splits text on '\n' and draws each piece one font height below the last, returning the
	 * number of newlines, so "a\nb\nc" returns 2. The last piece is drawn after the loop with
	 * whatever colour is already set.
	 */
	public int drawMultiline(String text, int x, int y, int anchor, Graphics g)
	{
		int line = 0;
		int start = 0;
		int next = 0;
		g.setFont(font);
		int lineHeight = g.getFont().getHeight();
		for (int i = text.indexOf('\n', 0); i != -1; i = text.indexOf('\n', next))
		{
			g.setColor(PALETTE[(stateTimer % 5 + line) % 5]);
			g.drawString(text.substring(start, i), x, y + line * lineHeight, anchor);
			start = i + 1;
			next = i + 1;
			line++;
		}

		g.drawString(text.substring(start), x, y + line * lineHeight, anchor);
		return line;
	}

	/**
	 * Draws 8 columns of 25-pixel tiles from the current stage's map block, shifted by scrollIndex
	 * so the tiles move down one pixel per call. Because it also decrements scrollIndex, the
	 * backdrop keeps scrolling in pause, ending and high-score screens that call it.
	 */
	public void drawBackground(Graphics g)
	{
		// topRow is the map row drawn lowest on screen; at scrollIndex 750 it is 29, and screen
		// row 0 lands at y = 208 - 750 + 29 * 25 = 183 on a 208-pixel screen, with each further
		// row 25 pixels higher.
		int topRow = (scrollIndex - 1) / 25;
		// Two extra rows cover the partly visible tiles at the top and bottom edges; a 208-pixel
		// screen draws 10 rows.
		int rows = screenHeight / 25 + 2;
		for (int col = 0; col < 8; col++)
			for (int row = 0; row < rows; row++)
			{
				// Each stage owns an 8-column block of the map, chosen by STAGE_MAP_GROUPS. For
				// example, stage 1 maps to group 2, which is columns 8..15. stage must be 1..5
				// here or the lookup fails.
				int mapCol = col + (STAGE_MAP_GROUPS[stage - 1] - 1) * 8;
				// Adding 30 keeps the index non-negative as row passes topRow; for topRow 3 and
				// row 5 it gives map row 28.
				int mapRow = (topRow - row + 30) % 30;
				// Tile coordinates in the map are 1-based, so value - 1 times 25 is the source
				// offset in the tile sheet; columns start at x = -12, so 8 columns cover -12 to
				// 188.
				drawImageAligned(images[IMG_TILES],
						col * 25 - 12,
						screenHeight - scrollIndex + (topRow - row) * 25, (tileX[mapCol][mapRow] - 1) * 25,
						(tileY[mapCol][mapRow] - 1) * 25, 25, 25, ANCHOR_TOP_LEFT, g);
			}

		// Wrapping to 750 from 0 lines up with the 30-row modulus, so the map repeats with no
		// seam.
		scrollIndex--;
		if (scrollIndex <= 0)
			scrollIndex = SCROLL_LENGTH;
	}

	/**
	 * Draws value as exactly digits zero-padded decimal digits, most significant first, each 7x7
	 * from the digit strip at an 8-pixel pitch. Digits above that width are dropped, so 12345678
	 * with 7 digits shows 2345678.
	 */
	public void drawDigits(int value, int x, int y, int digits, Graphics g)
	{
		for (int pos = digits - 1; pos >= 0; pos--)
		{
			int divisor = 1;
			for (int n = 0; n < pos; n++)
				divisor *= DIGIT_BASE;

			// For 1234 with 7 digits, pos 3 gives divisor 1000 and 1234 % 10000 / 1000 = 1, so
			// source x 7, drawn at x + 3 * 8.
			drawImageAligned(images[IMG_DIGITS], x + (digits - 1) * 8 - 8 * pos, y,
					(value % (divisor * DIGIT_BASE) / divisor) * 7, 0, 7, 7, ANCHOR_TOP_LEFT, g);
		}

	}

	public void drawShadowedText(String text, int x, int y, int anchor, int fgColor, int bgColor, Font font, Graphics g)
	{
		// The shadow is drawn first, one pixel down and right, so the foreground string lands on
		// top of it.
		g.setFont(font);
		setGraphicsColor(bgColor, g);
		g.drawString(text, x + 1, y + 1, anchor);
		setGraphicsColor(fgColor, g);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Fills free playerShots slots for one normal volley: odd weapon levels take one slot for a
	 * centred shot, even levels look for two and place them level / 2 + 1 pixels left and right of
	 * the player. Box size is level by level + 2 and the stats passed scale as level * 10. A shot
	 * whose element matches the stage (red in 1, white in 2, green in 3, blue in 4) has its damage
	 * doubled; stage 5 has no match. With no free slot nothing is fired.
	 */
	private void fireBullet()
	{
		if (weaponLevel == 1 || weaponLevel == 3 || weaponLevel == 5)
		{
			for (int i = 0; i < MAX_PLAYER_SHOTS; i++)
			{
				current = playerShots[i];
				if (!current.placed)
				{
					current.setSize(weaponLevel, weaponLevel + 2);
					current.depth = SHOT_CENTER;
					current.rotation = weaponLevel;
					current.tag = player.tag;
					current.setCenterAndStats(player.getCenterX(),
							player.getCenterY(), 0, weaponLevel * 10);
					// 属性克制时伤害加倍
					if (current.tag == ELEMENT_RED && stage == 1
							|| current.tag == ELEMENT_WHITE && stage == 2
							|| current.tag == ELEMENT_GREEN && stage == 3
							|| current.tag == ELEMENT_BLUE && stage == 4)
						current.damage *= 2;
					break;
				}
			}

		} else if (weaponLevel == 2 || weaponLevel == 4 || weaponLevel == 6)
		{
			int i = 0;
			while (i < MAX_PLAYER_SHOTS)
			{
				current = playerShots[i];
				if (!current.placed)
				{
					current.setSize(weaponLevel, weaponLevel + 2);
					current.setCenterAndStats(player.getCenterX()
							- (weaponLevel / 2 + 1), player.getCenterY(), 0,
							weaponLevel * 10);
					current.depth = SHOT_LEFT;
					current.rotation = weaponLevel;
					current.tag = player.tag;
					if (current.tag == ELEMENT_RED && stage == 1
							|| current.tag == ELEMENT_WHITE && stage == 2
							|| current.tag == ELEMENT_GREEN && stage == 3
							|| current.tag == ELEMENT_BLUE && stage == 4)
						current.damage *= 2;
					break;
				}
				i++;
			}
			// The right-hand search resumes at the index where the left-hand search stopped rather
			// than at 0.
			while (i < MAX_PLAYER_SHOTS)
			{
				current = playerShots[i];
				if (!current.placed)
				{
					current.setSize(weaponLevel, weaponLevel + 2);
					current.setCenterAndStats(player.getCenterX()
							+ (weaponLevel / 2 + 1), player.getCenterY(), 0,
							weaponLevel * 10);
					current.depth = SHOT_RIGHT;
					current.rotation = weaponLevel;
					current.tag = player.tag;
					if (current.tag == ELEMENT_RED && stage == 1
							|| current.tag == ELEMENT_WHITE && stage == 2
							|| current.tag == ELEMENT_GREEN && stage == 3
							|| current.tag == ELEMENT_BLUE && stage == 4)
						current.damage *= 2;
					break;
				}
				i++;
			}
		}
	}

	/**
	 * Builds the path "/<id>.png"; on any failure it prints the trace and returns null.
	 */
	public Image loadImage(int i)
	{
		Image image = null;
		try
		{
			image = Image.createImage((new StringBuffer("/")).append(i)
					.append(".png").toString());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Resets every enemy slot and turns enemies[0] into the boss at the top centre with 1000 hit
	 * points and 3000 score. enemyCount becomes 1, so the bomb, collision and drawing loops only
	 * look at slot 0, and enemyShotCount rises by stage, 8 up to 16. boss.tag picks the movement
	 * pattern: 0, 1, 2, 0, 1 for stages 1 to 5, with any other stage handled like stage 5.
	 */
	private void startBossFight()
	{
		bossActive = true;
		for (int i = 0; i < MAX_ENEMIES; i++)
			enemies[i].reset();

		boss = enemies[0];
		boss.reset();
		int x;
		int y;
		if (stage == 1)
		{
			x = screenWidth / 2;
			y = 0;
			stageLength = 1;
			enemyShotCount = 8;
			enemyCount = 1;
			boss.tag = 0;
		} else if (stage == 2)
		{
			x = screenWidth / 2;
			y = 0;
			stageLength = 1;
			enemyShotCount = 10;
			enemyCount = 1;
			boss.tag = 1;
		} else if (stage == 3)
		{
			x = screenWidth / 2;
			y = 0;
			stageLength = 1;
			enemyShotCount = 12;
			enemyCount = 1;
			boss.tag = 2;
		} else if (stage == 4)
		{
			x = screenWidth / 2;
			y = 0;
			stageLength = 1;
			enemyShotCount = 14;
			enemyCount = 1;
			boss.tag = 0;
		} else
		{
			x = screenWidth / 2;
			y = 0;
			stageLength = 1;
			enemyShotCount = 16;
			enemyCount = 1;
			boss.tag = 1;
		}
		// A bomb, which does 480, cannot finish the boss alone.
		boss.hitPoints = 1000;
		boss.score = 3000;
		// Placed on the top edge; each pattern's first phases walk it down onto the screen.
		boss.setCenter(x, y);
		// Restarting stageFrames makes paint show the danger banner for the next 10 frames.
		stageFrames = 0;
	}

	/**
	 * Sets stage, its enemy and shot counts, and the image set to load (the shared sprites plus
	 * that stage's boss, explosion and four enemy sheets). It then resets the pools and player
	 * position and enters the loading state with play to follow. Any stage outside 1..5 instead
	 * records the score and shows the ending. The player and pools must already exist, so
	 * createObjects has to have run.
	 */
	private void loadLevel(int i)
	{
		stage = i;
		if (stage == 1)
		{
			enemyShotCount = 6;
			enemyCount = 3;
			stageLength = 600;
			setPreloadIds(new int[] { IMG_PLAYER_EXPLOSION, IMG_DIGITS, IMG_CHARGED,
					IMG_CHARGING, IMG_SCORE_LABEL, IMG_BOMB_FLASH, IMG_BOMB, IMG_SHOT_3,
					IMG_BOSS_SHOT, IMG_ENEMY_SHOT, IMG_SHOT_2, IMG_SHOT_1, IMG_CHARGE_SHOT,
					IMG_POWER_UP, IMG_ICONS, IMG_PLAYER, IMG_BOSS_1, IMG_EXPLOSION_1,
					IMG_ENEMY_1A, IMG_ENEMY_1B, IMG_ENEMY_1C, IMG_ENEMY_1D, IMG_SPARK,
					IMG_CHARGE_BAR, IMG_ARROW });
		} else if (stage == 2)
		{
			enemyShotCount = 7;
			enemyCount = 3;
			stageLength = 600;
			setPreloadIds(new int[] { IMG_PLAYER_EXPLOSION, IMG_DIGITS, IMG_CHARGED,
					IMG_CHARGING, IMG_SCORE_LABEL, IMG_BOMB_FLASH, IMG_BOMB, IMG_SHOT_3,
					IMG_BOSS_SHOT, IMG_ENEMY_SHOT, IMG_SHOT_2, IMG_SHOT_1, IMG_CHARGE_SHOT,
					IMG_POWER_UP, IMG_ICONS, IMG_PLAYER, IMG_BOSS_2, IMG_EXPLOSION_2,
					IMG_ENEMY_2A, IMG_ENEMY_2B, IMG_ENEMY_2C, IMG_ENEMY_2D, IMG_SPARK,
					IMG_CHARGE_BAR, IMG_ARROW });
		} else if (stage == 3)
		{
			enemyShotCount = 8;
			enemyCount = 4;
			stageLength = 600;
			setPreloadIds(new int[] { IMG_PLAYER_EXPLOSION, IMG_DIGITS, IMG_CHARGED,
					IMG_CHARGING, IMG_SCORE_LABEL, IMG_BOMB_FLASH, IMG_BOMB, IMG_SHOT_3,
					IMG_BOSS_SHOT, IMG_ENEMY_SHOT, IMG_SHOT_2, IMG_SHOT_1, IMG_CHARGE_SHOT,
					IMG_POWER_UP, IMG_ICONS, IMG_PLAYER, IMG_BOSS_3, IMG_EXPLOSION_3,
					IMG_ENEMY_3A, IMG_ENEMY_3B, IMG_ENEMY_3C, IMG_ENEMY_3D, IMG_SPARK,
					IMG_CHARGE_BAR, IMG_ARROW });
		} else if (stage == 4)
		{
			enemyShotCount = 9;
			enemyCount = 4;
			stageLength = 600;
			setPreloadIds(new int[] { IMG_PLAYER_EXPLOSION, IMG_DIGITS, IMG_CHARGED,
					IMG_CHARGING, IMG_SCORE_LABEL, IMG_BOMB_FLASH, IMG_BOMB, IMG_SHOT_3,
					IMG_BOSS_SHOT, IMG_ENEMY_SHOT, IMG_SHOT_2, IMG_SHOT_1, IMG_CHARGE_SHOT,
					IMG_POWER_UP, IMG_ICONS, IMG_PLAYER, IMG_BOSS_4, IMG_EXPLOSION_4,
					IMG_ENEMY_4A, IMG_ENEMY_4B, IMG_ENEMY_4C, IMG_ENEMY_4D, IMG_SPARK,
					IMG_CHARGE_BAR, IMG_ARROW });
		} else if (stage == 5)
		{
			enemyShotCount = 10;
			enemyCount = 5;
			stageLength = 600;
			setPreloadIds(new int[] { IMG_PLAYER_EXPLOSION, IMG_DIGITS, IMG_CHARGED,
					IMG_CHARGING, IMG_SCORE_LABEL, IMG_BOMB_FLASH, IMG_BOMB, IMG_SHOT_3,
					IMG_BOSS_SHOT, IMG_ENEMY_SHOT, IMG_SHOT_2, IMG_SHOT_1, IMG_CHARGE_SHOT,
					IMG_POWER_UP, IMG_ICONS, IMG_PLAYER, IMG_BOSS_5, IMG_EXPLOSION_5,
					IMG_ENEMY_5A, IMG_ENEMY_5B, IMG_ENEMY_5C, IMG_ENEMY_5D, IMG_SPARK,
					IMG_CHARGE_BAR, IMG_ARROW });
		} else
		{
			// Reached with stage 6 after the fifth boss dies.
			saveScore(player.score, false);
			changeState(STATE_ENDING);
			return;
		}
		// 10 is the base damage restored on every stage load.
		for (int j = 0; j < MAX_PLAYER_SHOTS; j++)
		{
			playerShots[j].reset();
			playerShots[j].damage = 10;
		}

		for (int j = 0; j < MAX_ENEMIES; j++)
			enemies[j].reset();

		for (int j = 0; j < MAX_ENEMY_SHOTS; j++)
			enemyShots[j].reset();

		// The player respawns 20 pixels above the bottom centre, invulnerable, with frame 0 so the
		// blink count starts fresh.
		player.setCenter(screenWidth / 2, screenHeight - 20);
		player.invulnerable = true;
		player.frame = 0;
		scrollIndex = SCROLL_LENGTH;
		bombActive = false;
		bossActive = false;
		charging = false;
		chargeCounter = 0;
		powerUp.reset();
		gameOver = false;
		// Zero here makes the stage-number banner show for the first 10 frames of play.
		stageFrames = 0;
		afterLoadState = STATE_PLAY;
		// The loader thread frees the previous image set, loads this stage's list and then
		// switches to play.
		changeState(STATE_LOADING);
	}

	/**
	 * Resets the player, weapon level, shot count, score and bombs to their START_ values and
	 * starts stage 1.
	 */
	private void newGame()
	{
		player.reset();
		player.setCenterAndStats(screenWidth / 2, screenHeight - 20, 5, 10);
		weaponLevel = START_WEAPON_LEVEL;
		playerShotCount = MAX_PLAYER_SHOTS;
		player.score = START_SCORE;
		bombs = START_BOMBS;
		loadLevel(1);
	}

	/**
	 * Builds fresh pools for the player, shots, enemies and power-up with their hitbox sizes; runs
	 * on every entry to STATE_TITLE, so leaving a game for the title discards its objects.
	 */
	private void createObjects()
	{
		player = new Hitbox(12, 14);
		player.tag = ELEMENT_GREEN;
		player.depth = 0;
		playerShots = new Hitbox[MAX_PLAYER_SHOTS];
		for (int i = 0; i < MAX_PLAYER_SHOTS; i++)
			playerShots[i] = new Hitbox(2, 2);

		enemies = new Hitbox[MAX_ENEMIES];
		for (int i = 0; i < MAX_ENEMIES; i++)
			enemies[i] = new Hitbox(15, 15);

		enemyShots = new Hitbox[MAX_ENEMY_SHOTS];
		for (int i = 0; i < MAX_ENEMY_SHOTS; i++)
			enemyShots[i] = new Hitbox(2, 2);

		boss = null;
		powerUp = new Hitbox(10, 10);
	}

	/**
	 * Handles a key press for the current state; onKeysHeld also routes repeats here outside play,
	 * so held arrows keep moving the menu cursor.
	 */
	public void onKeysPressed(int keyMask)
	{
		switch (state)
		{
		case STATE_LOGO:
			changeState(STATE_SPLASH);
			break;

		case STATE_TITLE:
			stateTimer = 0;
			if ((keyMask & KEY_FLAG_SOFT_LEFT) != 0)
			{
				playSound(SND_CONFIRM, 1);
				changeState(STATE_MAIN_MENU);
			}
			break;

		case STATE_MAIN_MENU:
			// Input only counts while the bar is fully on screen (frames 16 to 74); during the
			// slide-in a press just snaps the bar in.
			if (stateTimer > 15 && stateTimer < 75)
			{
				if ((keyMask & KEY_FLAG_UP) != 0)
				{
					playSound(SND_SELECT, 1);
					if (menuIndex > 0)
						menuIndex--;
					else
						menuIndex = MENU_LAST;
				}
				if ((keyMask & KEY_FLAG_DOWN) != 0)
				{
					playSound(SND_SELECT, 1);
					if (menuIndex < MENU_LAST)
						menuIndex++;
					else
						menuIndex = 0;
				}
				if ((keyMask & KEY_FLAG_SOFT_LEFT) != 0 || (keyMask & KEY_FLAG_SELECT) != 0)
				{
					playSound(SND_CONFIRM, 1);
					menuAction(menuIndex);
					return;
				}
				if ((keyMask & KEY_FLAG_SOFT_RIGHT) != 0)
				{
					changeState(STATE_TITLE);
					return;
				}
			}
			// A key that does not leave the menu resets the timer to 15, which restarts the
			// 60-frame window before the bar slides out; 15 also fails the > 15 test, so the next
			// press is the first to act.
			stateTimer = 15;
			break;

		case STATE_PAUSE:
			if ((keyMask & KEY_FLAG_UP) != 0)
			{
				playSound(SND_SELECT, 1);
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = MENU_LAST;
			}
			if ((keyMask & KEY_FLAG_DOWN) != 0)
			{
				playSound(SND_SELECT, 1);
				if (menuIndex < MENU_LAST)
					menuIndex++;
				else
					menuIndex = 0;
			}
			if ((keyMask & KEY_FLAG_SOFT_LEFT) != 0 || (keyMask & KEY_FLAG_SELECT) != 0)
			{
				playSound(SND_CONFIRM, 1);
				pauseMenuAction(menuIndex);
			}
			if ((keyMask & KEY_FLAG_SOFT_RIGHT) != 0)
				changeState(STATE_PLAY);
			break;

		case STATE_PLAY:
			// The checks are exclusive, so a mask with several flags acts only on the first match:
			// pause, then fire, then bomb.
			if ((keyMask & KEY_FLAG_SOFT_LEFT) != 0)
				changeState(STATE_PAUSE);
			else if ((keyMask & KEY_FLAG_SELECT) != 0
					|| (keyMask & KEY_FLAG_STAR) != 0)
				fireBullet();
			else if ((keyMask & KEY_FLAG_SOFT_RIGHT) != 0)
				if (bombs > 0 && !bombActive)
				{
					playSound(SND_BOMB, 1);
					bombActive = true;
					bombs--;
					bombFrame = 0;
				}
			break;

		// Key presses are ignored for the first 20 ending frames so a held key does not skip the
		// screen.
		case STATE_ENDING:
			if (stateTimer > 20)
			{
				setPreloadIds(new int[] { IMG_TITLE, IMG_ICONS, IMG_ARROW, IMG_DIGITS });
				afterLoadState = STATE_TITLE;
				playSound(SND_CONFIRM, 1);
				changeState(STATE_LOADING);
			}
			break;

		// paint restores the saved state on its first frame in this state, so this only matters
		// for a key that arrives before that paint.
		case STATE_HELP:
			playSound(SND_CONFIRM, 1);
			stage = savedStage;
			changeState(savedState);
			break;

		case STATE_HIGH_SCORES:
			playSound(SND_CONFIRM, 1);
			changeState(STATE_MAIN_MENU);
			break;

		case STATE_SPLASH:
			changeState(STATE_TITLE);
			break;

		case STATE_ABOUT:
			playSound(SND_CONFIRM, 1);
			stage = savedStage;
			changeState(savedState);
			break;
		}
	}

	/**
	 * In play a held fire key starts a charge once, from zero; outside play repeats act like fresh
	 * presses.
	 */
	public void onKeysHeld(int keyMask)
	{
		if (state != STATE_PLAY)
		{
			onKeysPressed(keyMask);
			return;
		}
		if (((keyMask & KEY_FLAG_SELECT) != 0 || (keyMask & KEY_FLAG_STAR) != 0)
				&& !charging)
		{
			charging = true;
			chargeCounter = 0;
		}
	}

	/**
	 * Releasing a fire key ends a charge; if more than 14 frames were counted it takes one free
	 * slot for a 15x15 charged shot, marked by rotation 10. paint stops charging at chargeCounter
	 * 70, so a key held that long fires nothing on release.
	 */
	public void onKeysReleased(int keyMask)
	{
		if (state != STATE_PLAY)
			return;

		if ((keyMask & KEY_FLAG_SELECT) != 0 || (keyMask & KEY_FLAG_STAR) != 0)
			if (charging)
			{
				charging = false;
				// 蓄力足够时发射大子弹
				if (chargeCounter > 14)
				{
					for (int i = 0; i < MAX_PLAYER_SHOTS; i++)
					{
						current = playerShots[i];
						if (!current.placed)
						{
							current.setSize(15, 15);
							current.setCenterAndStats(player.getCenterX(),
									player.getCenterY(), 0, 100);
							current.depth = SHOT_CENTER;
							current.rotation = 10;
							// The charged shot survives 4 hits: hitsLeft falls 3, 2, 1, 0, -1, and it
							// is only removed below 0.
							current.hitsLeft = 3;
							current.tag = player.tag;
							break;
						}
					}

				}
			}
	}

	/**
	 * The "princess" store holds records 1 to 4 as the four high scores in big-endian bytes,
	 * record 5 as the auto-fire byte and record 6 as the sound byte. A missing store is created
	 * with zero scores and the current toggles, and true is returned; any other store failure
	 * returns false and leaves the zeroed table and defaults.
	 */
	public boolean loadSettings()
	{
		RecordStore recordstore = null;
		byte record[] = null;

		highScores = new int[4];
		try
		{
			recordstore = RecordStore.openRecordStore("princess", false);
			for (int j = 0; j < 4; j++)
			{
				record = recordstore.getRecord(j + 1);
				// Bytes 00 00 01 2C rebuild as 300; masking with 0xff stops a negative byte from
				// sign-extending over the higher bytes.
				highScores[j] = (0xff & record[0]) << 24 | (0xff & record[1]) << 16
						| (0xff & record[2]) << 8 | 0xff & record[3];
				record = null;
			}

			record = recordstore.getRecord(5);
			byte soundRecord[] = recordstore.getRecord(6);
			autoFire = record[0] == 1;
			soundEnabled = soundRecord[0] == 1;
		} catch (RecordStoreNotFoundException e)
		{

			try
			{
				// First run: records are added in order so their ids come out as 1 to 6, the ids
				// later read and set.
				recordstore = RecordStore.openRecordStore("princess", true);
				record = new byte[4];
				record[0] = 0;
				record[1] = 0;
				record[2] = 0;
				record[3] = 0;
				for (int i = 0; i < 4; i++)
					recordstore.addRecord(record, 0, record.length);

				byte[] autoFireRecord = {autoFire ? (byte) 1 : (byte) 0};
				byte[] soundRecord = {soundEnabled ? (byte) 1 : (byte) 0};

				recordstore.addRecord(autoFireRecord, 0, autoFireRecord.length);
				recordstore.addRecord(soundRecord, 0, soundRecord.length);

				closeStore(recordstore);
				return true;
			} catch (RecordStoreException e2)
			{
				return false;
			}
		} catch (RecordStoreException e)
		{
			return false;
		} catch (Exception e)
		{
			return false;
		}
		record = null;
		closeStore(recordstore);
		return true;
	}

	/**
	 * Reads seven big-endian integers from "princessProcess" in the order saveGame writes them:
	 * stage, lives, score, bombs, leading empty enemy slots, boss frame or -1, and weapon level.
	 * With no store it starts a new game and returns true; other failures return false and change
	 * nothing.
	 */
	public boolean loadProgress()
	{
		RecordStore recordstore = null;
		byte record[] = null;
		int values[] = new int[7];
		try
		{
			recordstore = RecordStore.openRecordStore("princessProcess", false);
			for (int j = 0; j < 7; j++)
			{
				record = recordstore.getRecord(j + 1);
				values[j] = (0xff & record[0]) << 24 | (0xff & record[1]) << 16
						| (0xff & record[2]) << 8 | 0xff & record[3];
				record = null;
			}

		} catch (RecordStoreNotFoundException e)
		{
			newGame();
			return true;
		} catch (RecordStoreException e)
		{
			return false;
		} catch (Exception e)
		{
			return false;
		}
		record = null;
		closeStore(recordstore);
		// Rebuilds the player as newGame does, then overwrites score, bombs and weapon level with
		// the saved values.
		player.reset();
		player.setCenterAndStats(screenWidth / 2, screenHeight - 20, 5, 10);
		weaponLevel = values[6];
		playerShotCount = MAX_PLAYER_SHOTS;
		player.score = values[2];
		bombs = values[3];
		// loadLevel must run first. It clears bossActive and the pools, so startBossFight has to
		// come after it.
		loadLevel(values[0]);
		// Lives are restored after loadLevel, which does not touch hitPoints.
		player.hitPoints = values[1];
		// -1 is the marker saveGame writes when no boss fight is to be resumed.
		if (values[5] != -1)
		{
			try
			{
				startBossFight();
				boss.frame = values[5];
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			bossActive = true;
		} else
		{
			bossActive = false;
		}
		// Uses the saved count of leading empty enemy slots to clear that many slots again.
		for (int i = 0; i < values[4]; i++)
			enemies[i].placed = false;

		return true;
	}

	/**
	 * Loads six tone resources, "/sound/0.btt" to "/sound/5.btt", so the SND_ constants index
	 * sounds directly.
	 */
	public void loadSounds()
	{
		sounds = new Sound[SOUND_COUNT];
		for (int i = 0; i < SOUND_COUNT; i++)
		{
			sounds[i] = new Sound(readResource((new StringBuffer("/")).append("sound/").append(i).append(".btt").toString()), Sound.FORMAT_TONE);
		}
	}

	/**
	 * All game logic runs in paint, so the simulation advances exactly as often as the canvas
	 * repaints.
	 */
	public void tick()
	{
		repaint();
	}

	/**
	 * Draws and advances one frame of the current state. Movement, collision, spawning and state
	 * changes all happen here, so each repaint is one simulation step. After the switch stateTimer
	 * is incremented, wrapping to 0 past 20000; cases that return early skip that increment.
	 */
	public void paint(Graphics g)
	{
		// Resets the clip to the whole screen in case the clip was narrowed from outside.
		g.setClip(0, 0, screenWidth, screenHeight);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		switch (state)
		{
		case STATE_LOGO:
			if (stateTimer < 30)
			{
				fillBackground(COLOR_WHITE, g);
				g.drawImage(images[IMG_LOGO], screenWidth / 2, screenHeight / 2, ANCHOR_CENTER);

				g.setColor(COLOR_WHITE);
				if (stateTimer < 20)
				{ // 反向渐入显示各个矩形,遮蔽图片
					// The upper white bar shrinks toward the left and the lower one starts further
					// right each frame; at frame 5 on a 176-wide screen the upper bar is 176 - 58
					// = 118 wide.
					g.fillRect(0, screenHeight / 2 - 46, screenWidth - stateTimer * screenWidth / 15, 72);
					g.fillRect(stateTimer * screenWidth / 15, screenHeight / 2 + 26, screenWidth - stateTimer * screenWidth / 15, 20);
					// The alpha sits in the top byte of the ARGB color. At frame 0 it is 255
					// (opaque white), at 7 it is 128, and from 14 it is 0. From frame 21 the image
					// fades back out over 9 frames.
					dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4,
						(int) (Math.max(0L, 255L - stateTimer * 255L / 14L) << 24 | 0xFFFFFFL));

				} else if (stateTimer > 20)
				{
					dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4,
						(int) ((stateTimer - 20) * 255L / 9L << 24 | 0xFFFFFFL));
				}
			} else
			{
				changeState(STATE_SPLASH);
			}
			break;

		case STATE_LOADING:
		{
			// Nothing is drawn while the list is empty; the previous frame stays on screen.
			if (preloadIds == null || preloadIds.length == 0)
				break;

			fillBackground(0x000000, g);
			int barWidth = 7 * screenWidth / 8;
			// With 25 images and a 154-pixel bar, loadedImages 12 gives 13 * 154 / 25 = 80 pixels;
			// the +1 is capped by the clamp just below.
			int progress = (loadedImages + 1) * barWidth / preloadIds.length;
			if (progress > barWidth)
				progress = barWidth;

			g.setColor(COLOR_SILVER);
			g.drawString("读取中请稍候...", (screenWidth - barWidth) / 2 - 2, screenHeight / 2 - 6, Graphics.LEFT | Graphics.BASELINE);
			g.setColor(COLOR_SKY_BLUE);
			g.drawRect((screenWidth - barWidth) / 2 - 2, screenHeight / 2 - 4, barWidth + 3, 8);
			g.fillRect((screenWidth - barWidth) / 2, screenHeight / 2 - 2, progress, 5);
			break;
		}

		case STATE_TITLE:
			g.drawImage(images[IMG_TITLE], screenWidth / 2, screenHeight / 2, ANCHOR_CENTER);
			drawImageAligned(images[IMG_ICONS], 10, screenHeight - 10, 0, 0, 13, 13, ANCHOR_CENTER, g);
			break;

		// The hexagonal menu bar slides up over frames 0 to 14, holds from 15 to 74 and slides
		// down from 75 to 89; at frame 90 the menu returns to the title. At frame 7 yOffset is 208
		// - 37 * 7 / 14 = 190 on a 208-pixel screen.
		case STATE_MAIN_MENU:
		{
			g.drawImage(images[IMG_TITLE], screenWidth / 2, screenHeight / 2, ANCHOR_CENTER);

			int barHeight = 30;
			int barWidth = 140;
			int margin = 7;
			int[] barX = new int[6];
			int[] barY = new int[6];
			int yOffset;

			// Six vertices trace a bar with pointed ends: index 0 and 3 are the tips at
			// mid-height, 1 and 2 the top corners, 4 and 5 the bottom corners.
			barX[0] = (screenWidth - barWidth) / 2;
			barX[1] = (screenWidth - barWidth + barHeight) / 2;
			barX[2] = (screenWidth + barWidth - barHeight) / 2;
			barX[3] = (screenWidth + barWidth) / 2;
			barX[4] = (screenWidth + barWidth - barHeight) / 2;
			barX[5] = (screenWidth - barWidth + barHeight) / 2;

			// 菜单条滑入、停留、滑出
			if (stateTimer < 15) {
				yOffset = screenHeight - (barHeight + margin) * stateTimer / 14;
			}else if(stateTimer < 75) {
				yOffset = screenHeight - barHeight - margin;
			}else if(stateTimer < 90) {
				yOffset = screenHeight - (barHeight + margin - (barHeight + margin) * (stateTimer - 75) / 14);
			}else {
				changeState(STATE_TITLE);
				return;
			}

			barY[0] = yOffset + barHeight / 2;
			barY[1] = yOffset;
			barY[2] = yOffset;
			barY[3] = barY[0];
			barY[4] = yOffset + barHeight;
			barY[5] = barY[4];

			dg.drawPolygon(barX, 0, barY, 0, 6, 0xFF0000CC);
			dg.fillPolygon(barX, 0, barY, 0, 6, 0x880000FF);

			// The two arrows sit 50 pixels either side of centre and bob outward by stateTimer % 8
			// / 2, that is 0 to 3 pixels.
			int iconX = barWidth / 2 - 20;
			int iconY = yOffset + barHeight / 2;
			drawImageAligned(images[IMG_ARROW], screenWidth / 2 - (iconX + stateTimer % 8 / 2), iconY, 9, 0, 9, 9, ANCHOR_CENTER, g);
			drawImageAligned(images[IMG_ARROW], screenWidth / 2 + (iconX + stateTimer % 8 / 2), iconY, 0, 0, 9, 9, ANCHOR_CENTER, g);
			g.setColor(COLOR_WHITE);

			// For five frames after landing, the label jitters by -1, 0 or +1 pixel.
			if (stateTimer >= 15 && stateTimer < 20)
				yOffset = yOffset + stateTimer % 3 - 1;

			g.setFont(Font.getDefaultFont());
			int textY = yOffset + (barHeight + g.getFont().getHeight()) / 2;
			String currentString = "";
			// The label order must match menuAction's case numbers.
			switch (menuIndex)
			{
			case 0:
				currentString = "开始游戏";
				break;

			case 1:
				currentString = "加载游戏";
				break;

			case 2:
				currentString = "游戏帮助";
				break;

			case 3:
				currentString = "排行榜";
				break;

			case 4:
				currentString = "关于";
				break;

			case 5:
				currentString = "退出游戏";
				break;
			}
			g.drawString(currentString, screenWidth / 2, textY, Graphics.HCENTER | Graphics.BASELINE);
			break;
		}

		// Draws the backdrop and HUD without moving any objects, so play is frozen while the menu
		// panel shows; the backdrop itself still scrolls.
		case STATE_PAUSE:
		{
			drawBackground(g);
			if (player.hitPoints <= MAX_ICON_COUNT)
			{
				for (int i = 0; i < player.hitPoints; i++)
					drawImageAligned(images[IMG_ICONS], 10 + i * 13, 10,
							39, 0, 13, 13, ANCHOR_CENTER, g);

			} else
			{
				drawImageAligned(images[IMG_ICONS], 10, 10, 39, 0,
						13, 13, ANCHOR_CENTER, g);

				drawDigits(player.hitPoints, 20, 8, 2, g);
			}

			g.drawImage(images[IMG_SCORE_LABEL], screenWidth - 5, 12, Graphics.RIGHT | Graphics.VCENTER);
			// 分数
			drawDigits(player.score, screenWidth - 63, 9, 7, g);
			if (bombs <= MAX_ICON_COUNT)
			{
				for (int i = 0; i < bombs; i++)
					drawImageAligned(images[IMG_ICONS], screenWidth - 35 + i * 13,
							screenHeight - 10, 13, 0, 13, 13, ANCHOR_CENTER, g);

			} else
			{
				drawImageAligned(images[IMG_ICONS], screenWidth - 35,
						screenHeight - 10, 13, 0, 13, 13, ANCHOR_CENTER, g);
				drawDigits(bombs, screenWidth - 25, screenHeight - 12, 2, g);
			}

			int menuWidth = 100;
			int menuHeight = 100;
			int menux[] = new int[4];
			int menuy[] = new int[4];
			menux[0] = (screenWidth - menuWidth) / 2;
			menuy[0] = (screenHeight - menuHeight) / 2;
			menux[1] = (screenWidth - menuWidth) / 2 + menuWidth;
			menuy[1] = (screenHeight - menuHeight) / 2;
			menux[2] = (screenWidth - menuWidth) / 2 + menuWidth;
			menuy[2] = (screenHeight - menuHeight) / 2 + menuHeight;
			menux[3] = (screenWidth - menuWidth) / 2;
			menuy[3] = (screenHeight - menuHeight) / 2 + menuHeight;
			menuy[0] += 8;
			menuy[1] += 8;
			menuy[2] += 8;
			menuy[3] += 8;
			menux[0] -= 6;
			menux[1] -= 1;
			menux[2] -= 1;
			menux[3] -= 6;

			// 菜单底板渐显
			if (stateTimer < 10)
			{
				// The alpha ramps from 0 at frame 0 to 102 (0x66) at frame 9, matching the steady
				// panel colour; the break leaves out the labels while the panel fades in.
				dg.fillPolygon(menux, 0, menuy, 0, 4,
					(int) (102L * stateTimer / 9L << 24) | 0xFF);
				break;
			}
			dg.fillPolygon(menux, 0, menuy, 0, 4, 0x660000FF);

			g.setFont(Font.getDefaultFont());
			g.setColor(COLOR_ORANGE);
			int menuTextX = (screenWidth - menuWidth) / 2 + 20;
			int menuTextY = (screenHeight - menuHeight) / 2 + 15;
			int menuYOffset = 15;
			menuTextX -= 10;

			g.drawString("返回游戏", menuTextX, menuTextY, ANCHOR_TOP_LEFT);
			g.drawString("保存进度", menuTextX, menuTextY + menuYOffset * 1, ANCHOR_TOP_LEFT);
			g.drawString("自动开火：", menuTextX, menuTextY + menuYOffset * 2, ANCHOR_TOP_LEFT);
			g.drawString("音效：", menuTextX, menuTextY + menuYOffset * 3, ANCHOR_TOP_LEFT);
			g.drawString("帮助", menuTextX, menuTextY + menuYOffset * 4, ANCHOR_TOP_LEFT);
			g.drawString("主菜单", menuTextX, menuTextY + menuYOffset * 5, ANCHOR_TOP_LEFT);

			// stateTimer % 6 / 2 runs 0, 0, 1, 1, 2, 2, so the arrow jumps between 10 and 12
			// pixels left, and on the last two frames the selected label is redrawn in a dark
			// colour, making it blink.
			if (stateTimer % 6 / 2 == 0)
			{
				drawImageAligned(images[IMG_ARROW], menuTextX - 10, menuTextY +
						menuYOffset * menuIndex + 2, 9, 0, 9, 9, ANCHOR_TOP_HCENTER, g);
			} else if (stateTimer % 6 / 2 == 1)
			{
				drawImageAligned(images[IMG_ARROW], menuTextX - 12, menuTextY +
						menuYOffset * menuIndex + 2, 9, 0, 9, 9, ANCHOR_TOP_HCENTER, g);
			}else {
				drawImageAligned(images[IMG_ARROW], menuTextX - 12, menuTextY +
						menuYOffset * menuIndex + 2, 9, 0, 9, 9, ANCHOR_TOP_HCENTER, g);

				g.setColor(0x2F4000);
				switch (menuIndex)
				{
				case 0:
					g.drawString("返回游戏", menuTextX, menuTextY, ANCHOR_TOP_LEFT);
					break;
				case 1:
					g.drawString("保存进度", menuTextX, menuTextY + menuYOffset * 1, ANCHOR_TOP_LEFT);
					break;
				case 2:
					g.drawString("自动开火：", menuTextX, menuTextY + menuYOffset * 2, ANCHOR_TOP_LEFT);
					break;
				case 3:
					g.drawString("音效：", menuTextX, menuTextY + menuYOffset * 3, ANCHOR_TOP_LEFT);
					break;
				case 4:
					g.drawString("帮助", menuTextX, menuTextY + menuYOffset * 4, ANCHOR_TOP_LEFT);
					break;
				case 5:
					g.drawString("主菜单", menuTextX, menuTextY + menuYOffset * 5, ANCHOR_TOP_LEFT);
					break;
				}
			}

			g.setColor(COLOR_WHITE);

			// The on/off words sit to the right of the auto-fire and sound labels, offset by
			// hanCharWidth.
			if (autoFire)
				g.drawString("开", menuTextX + 55 + hanCharWidth, menuTextY + menuYOffset * 2, ANCHOR_TOP_LEFT);
			else
				g.drawString("关", menuTextX + 55 + hanCharWidth, menuTextY + menuYOffset * 2, ANCHOR_TOP_LEFT);

			if (soundEnabled)
				g.drawString("开", menuTextX + 55 + hanCharWidth, menuTextY + 3 * menuYOffset, ANCHOR_TOP_LEFT);
			else
				g.drawString("关", menuTextX + 55 + hanCharWidth, menuTextY + 3 * menuYOffset, ANCHOR_TOP_LEFT);
			break;
		}

		// One play frame runs: backdrop and HUD, bomb effect, player shot movement, boss or wave
		// logic, power-up movement, collisions, pickup, then drawing of enemies, shots, player
		// (with input), enemy shots, bomb overlay and power-up, and finally banners and the
		// end-of-stage checks.
		case STATE_PLAY:
		{
			drawBackground(g);
			if (player.hitPoints <= MAX_ICON_COUNT)
			{
				for (int i = 0; i < player.hitPoints; i++)
					drawImageAligned(images[IMG_ICONS], 10 + i * 13, 10,
							39, 0, 13, 13, ANCHOR_CENTER, g);

			} else
			{
				drawImageAligned(images[IMG_ICONS], 10, 10, 39, 0,
						13, 13, ANCHOR_CENTER, g);
				drawDigits(player.hitPoints, 20, 8, 2, g);
			}
			g.drawImage(images[IMG_SCORE_LABEL], screenWidth - 5, 12, Graphics.RIGHT | Graphics.VCENTER);
			drawDigits(player.score, screenWidth - 63, 9, 7, g);
			// The icon in the bottom-left corner blinks, shown 15 of every 20 frames.
			if (stateTimer % 20 < 15)
				drawImageAligned(images[IMG_ICONS], 10, screenHeight - 10, 0,
						0, 13, 13, ANCHOR_CENTER, g);
			// 炸弹
			if (bombs <= MAX_ICON_COUNT)
			{
				for (int i = 0; i < bombs; i++)
					drawImageAligned(images[IMG_ICONS], screenWidth - 35 + i * 13,
							screenHeight - 10, 13, 0, 13, 13, ANCHOR_CENTER, g);

			} else
			{
				drawImageAligned(images[IMG_ICONS], screenWidth - 35,
						screenHeight - 10, 13, 0, 13, 13, ANCHOR_CENTER, g);
				drawDigits(bombs, screenWidth - 25, screenHeight - 12, 2, g);
			}

			// 蓄力槽
			drawImageAligned(images[IMG_CHARGE_BAR], 10, screenHeight - 50, 0, 0, 8,
					55, ANCHOR_CENTER, g);
			// Each of the 16 bomb frames clears every enemy shot; outside a boss fight it also
			// kills every placed enemy and credits its score, and in a boss fight it takes 30 hit
			// points from the boss instead.
			if (bombActive)
			{
				for (int i = 0; i < MAX_ENEMY_SHOTS; i++)
					if (enemyShots[i].placed)
						enemyShots[i].kill();

				if (!bossActive)
				{
					for (int i = 0; i < enemyCount; i++)
					{
						current = enemies[i];
						if (current.placed)
						{
							current.kill();
							player.score += current.score;
						}
					}

				} else if (boss.placed)
					boss.hitPoints -= 30;

				bombFrame++;
				if (bombFrame > 15)
					bombActive = false;
			}

			// 玩家子弹移动
			for (int i = 0; i < playerShotCount; i++)
			{
				current = playerShots[i];
				if (current.placed)
				{
					// Player shots rise 10 pixels per frame and their slot is reset once the
					// centre leaves the top or either side.
					current.y -= 10;
					if (current.getCenterY() < 0 || current.getCenterX() < 0
							|| current.getCenterX() > screenWidth)
						current.reset();
				}
			}

			if (bossActive)
			{
				// Boss 移动与射击
				if (boss.placed)
				{
					// boss.phase counts frames through a fixed path, and each reset of phase lands
					// just after the entry steps, so the descent onto the screen runs only once.
					// For tag 0, phases 5 to 143 go left 20, down 30, pause, up 30, right 20, down
					// 30, pause, up 30, right 20, down 30, pause, up 30 and left 20, a net move of
					// zero, so the loop closes.
					if (boss.tag == 0)
					{
						if (boss.phase < 5)
							boss.y += 2;
						else if (boss.phase < 15)
							boss.x -= 2;
						else if (boss.phase < 30)
							boss.y += 2;
						else if (boss.phase < 33)
						{
						} else if (boss.phase < 48)
							boss.y -= 2;
						else if (boss.phase < 58)
							boss.x += 2;
						else if (boss.phase < 73)
							boss.y += 2;
						else if (boss.phase < 76)
						{
						} else if (boss.phase < 91)
							boss.y -= 2;
						else if (boss.phase < 101)
							boss.x += 2;
						else if (boss.phase < 116)
							boss.y += 2;
						else if (boss.phase < 119)
						{
						} else if (boss.phase < 134)
							boss.y -= 2;
						else if (boss.phase < 144)
							boss.x -= 2;
						else
							boss.phase = 4;
					} else if (boss.tag == 1)
					{
						// Tag 1 drops 20 pixels, then sways left, right, right and left by 24
						// pixels each with short holds, returning to phase 10.
						if (boss.phase < 10)
							boss.y += 2;
						else if (boss.phase < 25)
						{
							if (boss.phase < 22)
								boss.x -= 2;
						} else if (boss.phase < 40)
						{
							if (boss.phase < 37)
								boss.x += 2;
						} else if (boss.phase < 55)
						{
							if (boss.phase < 52)
								boss.x += 2;
						} else if (boss.phase < 67)
						{
							boss.x -= 2;
						} else
						{
							boss.phase = 9;
						}
					}
					else if (boss.tag == 2)
					{
						// Tag 2 drops 14 pixels and pauses, sways 24 pixels in each direction,
						// then traces a wider loop: down 40, right 48, up 40 and left 24, ending
						// where it began and restarting at phase 7.
						if (boss.phase < 7)
							boss.y += 2;
						else if (boss.phase < 10)
						{
						} else if (boss.phase < 25)
						{
							if (boss.phase < 22)
								boss.x -= 2;
						} else if (boss.phase < 40)
						{
							if (boss.phase < 37)
								boss.x += 2;
						} else if (boss.phase < 55)
						{
							if (boss.phase < 52)
								boss.x += 2;
						} else if (boss.phase < 70)
						{
							if (boss.phase < 67)
								boss.x -= 2;
						} else if (boss.phase < 82)
							boss.x -= 2;
						else if (boss.phase < 105)
						{
							if (boss.phase < 102)
								boss.y += 2;
						} else if (boss.phase < 132)
						{
							if (boss.phase < 129)
								boss.x += 2;
						} else if (boss.phase < 155)
						{
							if (boss.phase < 152)
								boss.y -= 2;
						} else if (boss.phase < 167)
							boss.x -= 2;
						else
							boss.phase = 6;
					}
					boss.phase++;

					// About one frame in 20 the boss fires a volley into every free slot among the
					// first enemyShotCount, numbering the shots 0, 1, 2 and so on in depth.
					int rnd = Math.abs(random.nextInt());
					if (rnd % 20 == 0)
					{
						int shot = 0;
						for (int i = 0; i < enemyShotCount; i++)
						{
							current = enemyShots[i];
							if (!current.placed)
							{
								current.depth = shot;
								// rotation is rnd / 20 % stage, so stage 1 always gives 0 and
								// stage 3 gives 0 to 2; values above 1 spread the shots to offsets
								// 0, -10, +10, -20 and +20, with any shot from index 5 on also
								// placed at +20.
								current.rotation = rnd / 20 % stage;

								if (current.rotation > 1)
								{
									if (shot == 0)
									{
										current.setCenter(boss.getCenterX(),
												boss.getCenterY());

									} else if (shot == 1)
									{
										current.setCenter(
												boss.getCenterX() - 10, boss
														.getCenterY());

									} else if (shot == 2)
									{
										current.setCenter(
												boss.getCenterX() + 10, boss
														.getCenterY());

									} else if (shot == 3)
									{
										current.setCenter(
												boss.getCenterX() - 20, boss
														.getCenterY());

									} else
									{
										current.setCenter(
												boss.getCenterX() + 20, boss
														.getCenterY());
									}
								} else
									current.setCenter(boss.getCenterX(), boss
											.getCenterY());
								shot++;
							}
						}

					}
				}
				for (int i = 0; i < enemyShotCount; i++)
				{
					current = enemyShots[i];
					if (current.placed)
					{
						// depth 1 to 4 drift sideways by -1, +1, -2 and +2 pixels per frame; depth
						// 0 and 5 or more fall straight.
						if (current.depth == 1)
							current.x--;
						else if (current.depth == 2)
							current.x++;
						else if (current.depth == 3)
							current.x -= 2;
						else if (current.depth == 4)
							current.x += 2;
						current.y += 3;

						// Fall speed is 3 plus a per-pattern extra plus rotation itself; rotation
						// 3 with depth 3 falls 3 + 4 + 3 = 10 pixels per frame while moving 2
						// left.
						switch (current.rotation)
						{
						case 1:
							if (current.depth == 0)
								current.y += 2;
							else if (current.depth == 1 || current.depth == 2)
								current.y++;
							break;

						case 3:
							if (current.depth == 3)
								current.y += 4;
							else if (current.depth == 1)
								current.y += 3;
							else if (current.depth == 0)
								current.y += 2;
							else if (current.depth == 2)
								current.y++;
							break;

						case 4:
							if (current.depth == 4)
								current.y += 4;
							else if (current.depth == 2)
								current.y += 3;
							else if (current.depth == 0)
								current.y += 2;
							else if (current.depth == 1)
								current.y++;
							break;
						}

						current.y += current.rotation;
						if (current.getCenterY() > screenHeight || current.getCenterX() < 0
								|| current.getCenterX() > screenWidth)
							current.reset();
					}
				}

			} else
			{
				for (int i = 0; i < enemyCount; i++)
				{
					current = enemies[i];
					if (current.placed)
					{
						// About one frame in 20 a placed enemy fires instead of moving, and its
						// phase does not advance that frame; tag 0 enemies have no firing case and
						// just skip the move.
						if (Math.abs(random.nextInt()) % 20 == 0)
						{
							// 敌人开火
							switch (current.tag)
							{
							// Each shot stores its direction in tag (0 left, 1 straight, 2 right)
							// and the firing enemy's tag in depth, which sets its fall speed
							// below: tag 1 fires one shot, tag 2 two shots 3 pixels apart, tag 3
							// three shots.
							case 1:
								for (int j = 0; j < enemyShotCount; j++)
								{
									scratch = enemyShots[j];
									if (!scratch.placed)
									{
										scratch.setCenter(current.getCenterX(),
												current.getCenterY());
										scratch.tag = 1;
										scratch.depth = current.tag;
										break;
									}
								}
								break;

							case 2:
								for (int j = 0; j < enemyShotCount; j++)
								{
									scratch = enemyShots[j];
									if (!scratch.placed)
									{
										scratch.setCenter(current.getCenterX() - 3,
												current.getCenterY());
										scratch.tag = 0;
										scratch.depth = current.tag;
										break;
									}
								}
								for (int j = 0; j < enemyShotCount; j++)
								{
									scratch = enemyShots[j];
									if (!scratch.placed)
									{
										scratch.setCenter(current.getCenterX() + 3,
												current.getCenterY());
										scratch.tag = 2;
										scratch.depth = current.tag;
										break;
									}
								}
								break;

							case 3:
								for (int j = 0; j < enemyShotCount; j++)
								{
									scratch = enemyShots[j];
									if (!scratch.placed)
									{
										scratch.setCenter(current.getCenterX(),
												current.getCenterY());
										scratch.tag = 1;
										scratch.depth = current.tag;
										break;
									}
								}
								for (int j = 0; j < enemyShotCount; j++)
								{
									scratch = enemyShots[j];
									if (!scratch.placed)
									{
										scratch.setCenter(current.getCenterX() - 2,
												current.getCenterY());
										scratch.tag = 0;
										scratch.depth = current.tag;
										break;
									}
								}
								for (int j = 0; j < enemyShotCount; j++)
								{
									scratch = enemyShots[j];
									if (!scratch.placed)
									{
										scratch.setCenter(current.getCenterX() + 2,
												current.getCenterY());
										scratch.tag = 2;
										scratch.depth = current.tag;
										break;
									}
								}
								break;
							}
						} else
						{
							// 按路线移动
							if (current.depth == 0)
							{
								// depth holds the spawn route and phase the frames since spawning;
								// route 0, for example, goes down 30 pixels over 10 frames, right
								// 75 over 25, then back up until it leaves the screen.
								if (current.phase < 10)
									current.y += 3;
								else if (current.phase < 35)
									current.x += 3;
								else
									current.y -= 3;
							} else if (current.depth == 1)
							{
								if (current.phase < 30)
									current.x += 3;
								else if (current.phase < 34)
									current.y += 3;
								else
									current.x -= 3;
							} else if (current.depth == 2)
							{
								if (current.phase < 30)
									current.x -= 3;
								else if (current.phase < 34)
									current.y += 3;
								else
									current.x += 3;
							} else if (current.depth == 3)
							{
								if (current.phase < 10)
									current.y -= 3;
								else
								{
									current.x -= 2;
									current.y -= 3;
								}
							} else if (current.depth == 4)
							{
								if (current.phase < 10)
									current.y += 3;
								else
								{
									current.x += 2;
									current.y += 3;
								}
							} else if (current.depth == 5)
							{
								if (current.phase < 10)
									current.y += 3;
								else
								{
									current.x -= 2;
									current.y += 3;
								}
							} else if (current.depth == 6)
							{
								if (current.phase < 15)
									current.y += 3;
								else if (current.phase >= 20)
									current.y -= 3;
							} else if (current.depth == 7)
							{
								if (current.phase < 10)
									current.y -= 3;
								else
								{
									current.x += 2;
									current.y -= 3;
								}
							} else if (current.depth == 8)
							{
								if (current.phase < 40)
									current.y -= 2;
								else
								{
									current.y += 4;
									current.x += 3;
								}
							}
							current.phase++;
							// Leaving the screen resets the slot, making it available to spawn
							// again.
							if (current.getCenterY() < 0
									|| current.getCenterY() > screenHeight
									|| current.getCenterX() < 0
									|| current.getCenterX() > screenWidth)
								current.reset();
						}

					} else if (stageFrames <= stageLength
							&& Math.abs(random.nextInt()) % 10 == 0)
					{
						// 生成新敌人
						int rnd = Math.abs(random.nextInt());
						// tag sets hit points and score: 10/50, 30/100, 50/300 and 100/500.
						current.tag = rnd % 4;
						// Reached only for an empty slot that wins a one-in-ten roll while
						// stageFrames is at most stageLength.
						switch (current.tag)
						{
						case 0:
							current.hitPoints = 10;
							current.score = 50;
							break;

						case 1:
							current.hitPoints = 30;
							current.score = 100;
							break;

						case 2:
							current.hitPoints = 50;
							current.score = 300;
							break;

						case 3:
							current.hitPoints = 100;
							current.score = 500;
							break;
						}
						// drop reuses the rnd that chose the tag, and since 20 is a multiple of 4,
						// drop % 4 equals the tag. So green comes only from tag 0, red from tag 1,
						// blue from tag 2, white from tag 3, and bombs from tags 2 and 3.
						int drop = rnd % 20;
						if (drop == 15 || drop == 14)
							current.rotation = ITEM_BOMB;
						else if (drop == 16)
							current.rotation = ITEM_GREEN;
						else if (drop == 17)
							current.rotation = ITEM_RED;
						else if (drop == 18)
							current.rotation = ITEM_BLUE;
						else if (drop == 19)
							current.rotation = ITEM_WHITE;
						else
							current.rotation = ITEM_NONE;
						// The route is rolled separately; it fixes the entry point here and is
						// kept in depth to pick the path in the movement code.
						int route = Math.abs(random.nextInt()) % 9;
						if (route == 0)
							current.setCenter(10, 0);
						else if (route == 1)
							current.setCenter(0, 10);
						else if (route == 2)
							current.setCenter(screenWidth, 10);
						else if (route == 3)
							current.setCenter(screenWidth - 10, screenHeight);
						else if (route == 4)
							current.setCenter(10, 0);
						else if (route == 5)
							current.setCenter(screenWidth - 10, 0);
						else if (route == 6)
							current.setCenter(screenWidth / 2, 0);
						else if (route == 7)
							current.setCenter(10, screenHeight);
						else if (route == 8)
							current.setCenter(screenWidth / 4, screenHeight);
						current.depth = route;
					}
				}

				for (int i = 0; i < enemyShotCount; i++)
				{
					current = enemyShots[i];
					if (current.placed)
					{
						// Falls 2 pixels plus the firing enemy's tag per frame, so tag 1 shots
						// fall 3 and tag 3 shots fall 5; only tag 3 side shots also drift 2 pixels
						// sideways.
						current.y += 2;
						current.y += current.depth;
						if (current.depth == 3)
						{
							if (current.tag == 0)
								current.x -= 2;
							else if (current.tag == 2)
								current.x += 2;
						}
						if (current.getCenterY() > screenHeight || current.getCenterX() > screenWidth
								|| current.getCenterX() < 0)
							current.reset();
					}
				}

			}

			if (powerUp.placed)
			{
				// depth 0 to 3 mean down-right, up-right, up-left and down-left at 2 pixels per
				// axis per frame.
				if (powerUp.depth == 0)
				{
					powerUp.x += 2;
					powerUp.y += 2;
				} else if (powerUp.depth == 1)
				{
					powerUp.x += 2;
					powerUp.y -= 2;
				} else if (powerUp.depth == 2)
				{
					powerUp.x -= 2;
					powerUp.y -= 2;
				} else if (powerUp.depth == 3)
				{
					powerUp.x -= 2;
					powerUp.y += 2;
				}
				// 前100帧在屏幕边缘反弹,之后飞出屏幕即消失
				if (powerUp.phase < 100)
				{
					// Only one edge is tested per frame, and each edge sets a fixed direction that
					// points back into the screen.
					if (powerUp.getCenterX() < 0)
						powerUp.depth = 0;
					else if (powerUp.getCenterY() < 0)
						powerUp.depth = 3;
					else if (powerUp.getCenterX() > screenWidth)
						powerUp.depth = 2;
					else if (powerUp.getCenterY() > screenHeight)
						powerUp.depth = 1;
				} else if (powerUp.getCenterX() < 0 || powerUp.getCenterX() > screenWidth
						|| powerUp.getCenterY() < 0 || powerUp.getCenterY() > screenHeight)
					powerUp.reset();
				powerUp.phase++;
			}

			for (int i = 0; i < playerShotCount; i++)
			{
				current = playerShots[i];
				if (current.placed)
				{
					// 蓄力弹可以抵消敌方子弹
					if (current.rotation == 10)
					{
						// A charged shot cancels every enemy shot it touches; each cancel costs
						// one hitsLeft.
						for (int j = 0; j < enemyShotCount; j++)
						{
							scratch = enemyShots[j];
							if (scratch.placed && Hitbox.collides(current, scratch))
							{
								scratch.kill();
								current.hitsLeft--;
								if (current.hitsLeft < 0)
									current.kill();
							}
						}
					}

					// The loop stops once the shot is no longer placed, so a normal shot damages
					// at most one enemy.
					for (int j = 0; j < enemyCount && current.placed; j++)
					{
						scratch = enemies[j];
						if (scratch.placed && Hitbox.collides(current, scratch))
						{
							scratch.hitPoints -= current.damage;
							playSound(SND_ENEMY_HIT, 1);
							if (current.rotation == 10)
							{
								current.hitsLeft--;
								if (current.hitsLeft < 0)
									current.kill();
							} else
							{
								current.kill();
							}
							if (scratch.hitPoints <= 0)
							{
								scratch.kill();
								// A life is granted when the score crosses into the next 10000
								// band: 9800 + 300 = 10100 turns 0 into 1; only a rise of exactly
								// one band counts.
								int oldScore = player.score / 10000;
								player.score += scratch.score;
								// 每一万分奖励一条命
								if (player.score / 10000 - oldScore == 1)
									player.hitPoints++;
								// A kill drops the enemy's item only when no power-up is already
								// on screen; it starts moving up-left from the enemy's centre.
								if (scratch.rotation != ITEM_NONE && !powerUp.placed)
								{
									powerUp.setCenter(scratch.getCenterX(),
											scratch.getCenterY());
									powerUp.tag = scratch.rotation;
									powerUp.depth = 2;
									powerUp.rotation = 0;
								}
							}
						} else if (powerUp.placed && Hitbox.collides(current, powerUp))
						{
							current.kill();
							// Shooting a colour item consumes the shot and cycles the item green,
							// red, blue, white, green; bomb items do not change.
							if (powerUp.tag >= ITEM_GREEN && powerUp.tag <= ITEM_WHITE)
							{
								powerUp.tag++;
								if (powerUp.tag > ITEM_WHITE)
									powerUp.tag = ITEM_GREEN;
							}
						}
					}

				}
			}

			// player.invulnerable marks the 31-frame window after a respawn. Hits only count while
			// it is false.
			if (!player.invulnerable && player.placed)
			{
				// A hit costs one life and kills the player, which ends both loops for this frame;
				// ramming an enemy also deals the player's damage to it.
				for (int i = 0; i < enemyShotCount && player.placed; i++)
				{
					current = enemyShots[i];
					if (current.placed && Hitbox.collides(current, player))
					{
						player.hitPoints--;
						current.kill();
						player.kill();
						playSound(SND_PLAYER_HIT, 1);
					}
				}

				for (int i = 0; i < enemyCount && player.placed; i++)
				{
					current = enemies[i];
					if (current.placed && Hitbox.collides(current, player))
					{
						player.hitPoints--;
						current.hitPoints -= player.damage;
						player.kill();
						playSound(SND_PLAYER_HIT, 1);
						if (current.hitPoints <= 0)
							current.kill();
					}
				}
			}

			if (player.placed && powerUp.placed && Hitbox.collides(player, powerUp))
			{
				// A bomb item adds a bomb up to 9; a colour item raises the weapon level up to 6
				// and sets the element to item - 1, so red (2) becomes ELEMENT_RED (1). An
				// ITEM_NONE power-up is taken silently.
				if (powerUp.tag == ITEM_BOMB)
				{
					if (bombs < 9)
						bombs++;
					playSound(SND_POWER_UP, 1);
				} else if (powerUp.tag != ITEM_NONE)
				{
					if (weaponLevel < 6)
						weaponLevel++;
					playSound(SND_POWER_UP, 1);
					player.tag = powerUp.tag - 1;
				}
				powerUp.reset();
			}
			stageFrames++;

			if (!bossActive)
			{
				for (int i = 0; i < enemyCount; i++)
				{
					current = enemies[i];
					if (current.placed)
					{
						// Sprite id is IMG_ENEMY_1A + (stage - 1) * 4 + tag, so stage 3, tag 2
						// gives 37, IMG_ENEMY_3C; each sheet has four frames and the frame changes
						// every 2 ticks.
						Image image = images[IMG_ENEMY_1A + (stage - 1) * 4 + current.tag];
						int frameWidth = image.getWidth() / 4;
						int frameHeight = image.getHeight();
						drawImageAligned(image, current.getCenterX(), current.getCenterY(),
								stateTimer % 8 / 2 * frameWidth, 0, frameWidth, frameHeight, ANCHOR_CENTER, g);
					} else if (current.dying)
					{
						// The stage's explosion sheet has six 40-pixel frames; the slot is reset
						// after the sixth.
						drawImageAligned(images[IMG_EXPLOSION_1 + stage - 1], current.getCenterX(), current.getCenterY(),
								current.frame * 40, 0, 40, 40, ANCHOR_CENTER, g);
						current.frame++;
						if (current.frame >= 6)
							current.reset();
					}
				}
			} else if (boss.placed)
			{
				// Each boss sheet has its own frame size; stage 4 cycles five frames, the others
				// four.
				switch (stage)
				{
				case 1:
					drawImageAligned(images[IMG_BOSS_1], boss.getCenterX(), boss.getCenterY(), stateTimer % 4 * 41, 0, 41, 61, ANCHOR_CENTER, g);
					break;
				case 2:
					drawImageAligned(images[IMG_BOSS_2], boss.getCenterX(), boss.getCenterY(), stateTimer % 4 * 46, 0, 46, 50, ANCHOR_CENTER, g);
					break;
				case 3:
					drawImageAligned(images[IMG_BOSS_3], boss.getCenterX(), boss.getCenterY(), stateTimer % 4 * 31, 0, 31, 41, ANCHOR_CENTER, g);
					break;
				case 4:
					drawImageAligned(images[IMG_BOSS_4], boss.getCenterX(), boss.getCenterY(), stateTimer % 5 * 45, 0, 45, 50, ANCHOR_CENTER, g);
					break;
				case 5:
					drawImageAligned(images[IMG_BOSS_5], boss.getCenterX(), boss.getCenterY(), stateTimer % 4 * 45, 0, 45, 47, ANCHOR_CENTER, g);
					break;
				}
			} else if (boss.dying)
			{
				// While the boss is dying its shots are reset every frame. Frames 0 to 5 show the
				// explosion, frames 6 to 39 the stage-clear box, and at 40 the next stage loads.
				for (int i = 0; i < enemyShotCount; i++)
					enemyShots[i].reset();

				if (boss.frame < 6)
				{
					drawImageAligned(images[IMG_EXPLOSION_1 + stage - 1], boss.getCenterX(), boss.getCenterY(),
							boss.frame * 40, 0, 40, 40, ANCHOR_CENTER, g);
				} else if (boss.frame < 40)
				{
					int[] boxX = { 30, 144, 144, 30 };
					int[] boxY = { 80, 80, 110, 110 };
					dg.drawPolygon(boxX, 0, boxY, 0, 4, 0xFF0000CC);
					dg.fillPolygon(boxX, 0, boxY, 0, 4, 0x880000FF);
					g.setColor(COLOR_WHITE);
					g.setFont(Font.getDefaultFont());
					g.drawString(new StringBuffer().append("第 ").append(String.valueOf(stage))
							.append(" 关通过").toString(), screenWidth / 2, screenHeight / 2 - 2, 65);
				}
				boss.frame++;
				if (boss.frame >= 40)
				{
					boss.frame = 0;
					loadLevel(stage + 1);
					return;
				}
			}

			for (int i = 0; i < playerShotCount; i++)
			{
				current = playerShots[i];
				if (current.placed)
				{
					if (current.rotation != 10)
					{
						// (rotation - 1) / 2 maps levels 1-2, 3-4 and 5-6 to the three shot
						// sheets; tag offsets the source x so the sprite matches the element.
						switch ((current.rotation - 1) / 2)
						{
						case 0:
							drawImageAligned(images[IMG_SHOT_1], current.getCenterX(), current.getCenterY(),
									current.tag * 7, 0, 7, 15, ANCHOR_CENTER, g);
							break;
						case 1:
							drawImageAligned(images[IMG_SHOT_2], current.getCenterX(), current.getCenterY(),
									current.tag * 10, 0, 10, 18, ANCHOR_CENTER, g);
							break;
						case 2:
							drawImageAligned(images[IMG_SHOT_3], current.getCenterX(), current.getCenterY(),
									current.tag * 14, 0, 14, 20, ANCHOR_CENTER, g);
							break;
						}
					} else
					{
						drawImageAligned(images[IMG_CHARGE_SHOT], current.getCenterX(), current.getCenterY(),
								current.tag * 35, 0, 35, 32, ANCHOR_CENTER, g);
					}
				} else if (current.dying)
				{
					drawImageAligned(images[IMG_SPARK], current.getCenterX(), current.getCenterY(),
							current.frame * 12, 0, 12, 11, ANCHOR_CENTER, g);
					current.frame++;
					if (current.frame >= 3)
						current.reset();
				}
			}

			// Held keys are polled every frame, so movement is 5 pixels per frame in any direction
			// whose opposite key is not also held, stopping near the screen edges.
			int keys = getHeldKeys();
			if (player.placed)
			{
				// Auto-fire paces to every fourth frame and pauses while a fire key is held,
				// because holding fire charges instead.
				if (stageFrames % 4 == 0 && (keys & KEY_FLAG_SELECT) == 0 && (keys & KEY_FLAG_STAR) == 0 && autoFire)
					fireBullet();
				if ((keys & KEY_FLAG_LEFT) != 0 && (keys & KEY_FLAG_RIGHT) == 0 && player.getCenterX() > 5)
					player.x -= 5;
				if ((keys & KEY_FLAG_RIGHT) != 0 && (keys & KEY_FLAG_LEFT) == 0 && player.getCenterX() < screenWidth - 5)
					player.x += 5;
				if ((keys & KEY_FLAG_UP) != 0 && (keys & KEY_FLAG_DOWN) == 0 && player.getCenterY() > 5)
					player.y -= 5;
				if ((keys & KEY_FLAG_DOWN) != 0 && (keys & KEY_FLAG_UP) == 0 && player.getCenterY() < screenHeight - 5)
					player.y += 5;
				// 无敌时闪烁
				if (player.invulnerable)
				{
					// While invulnerable the sprite shows only on even frames, so it blinks.
					if (player.frame % 2 == 0)
						drawImageAligned(images[IMG_PLAYER], player.getCenterX(), player.getCenterY(),
								player.phase % 2 * 22, 0, 22, 29, ANCHOR_CENTER, g);
					player.frame++;
					if (player.frame > 30)
					{
						player.frame = 0;
						player.invulnerable = false;
					}
				} else
				{
					drawImageAligned(images[IMG_PLAYER], player.getCenterX(), player.getCenterY(),
							player.phase % 2 * 22, 0, 22, 29, ANCHOR_CENTER, g);
				}
				// phase cycles 0 to 7 and phase % 2 alternates the two player frames.
				player.phase = player.phase > 6 ? 0 : player.phase + 1;
				if (charging)
				{
					// Below 14 the gauge fills 55 * chargeCounter / 21 pixels (7 gives 18); from
					// 14 to 69 the full gauge blinks with the charged aura; at 70 charging ends.
					if (chargeCounter < 14)
					{
						drawImageAligned(images[IMG_CHARGE_BAR], 10, screenHeight - 77 + 55 - 55 * chargeCounter / 21,
								8, 55 - 55 * chargeCounter / 21, 8, 55 * chargeCounter / 21, ANCHOR_TOP_HCENTER, g);
						drawImageAligned(images[IMG_CHARGING], player.getCenterX() + 1, player.getCenterY() - 11,
								chargeCounter % 7 * 34, 0, 34, 33, ANCHOR_CENTER, g);
					} else if (chargeCounter < 70)
					{
						if (chargeCounter % 2 == 0)
							drawImageAligned(images[IMG_CHARGE_BAR], 10, screenHeight - 50, 8, 0, 8, 55, ANCHOR_CENTER, g);
						drawImageAligned(images[IMG_CHARGED], player.getCenterX() + 1, player.getCenterY() - 11,
								chargeCounter % 4 * 19, player.tag * 19, 19, 19, ANCHOR_CENTER, g);
					} else
					{
						charging = false;
					}
					chargeCounter++;
				}
			} else if (player.dying)
			{
				drawImageAligned(images[IMG_PLAYER_EXPLOSION], player.getCenterX(), player.getCenterY(),
						player.frame * 40, 0, 40, 40, ANCHOR_CENTER, g);
				player.frame++;
				if (player.frame >= 6)
				{
					// With lives left the player respawns invulnerable, but weapon level, element,
					// bombs and charge go back to their start values, even when more than 3 bombs
					// were held.
					if (player.hitPoints <= 0)
					{
						// Out of lives: gameOver is set and stageFrames zeroed so the game-over
						// box shows for the next 10 frames.
						player.reset();
						gameOver = true;
						stageFrames = 0;
						return;
					}
					player.setCenter(screenWidth / 2, screenHeight - 20);
					player.invulnerable = true;
					player.frame = 0;
					weaponLevel = START_WEAPON_LEVEL;
					player.tag = ELEMENT_GREEN;
					bombs = START_BOMBS;
					charging = false;
					chargeCounter = 0;
				}
			}

			for (int i = 0; i < enemyShotCount; i++)
			{
				current = enemyShots[i];
				if (current.placed)
				{
					if (!bossActive)
					{
						// Wave shots use a two-column pair per stage in the shot sheet: straight
						// shots take the even column, side shots the next one. Boss shots use one
						// 13x15 frame per stage.
						if (current.tag == 1)
							drawImageAligned(images[IMG_ENEMY_SHOT], current.getCenterX(), current.getCenterY(),
									(stage - 1) * 2 * 9, 0, 9, 9, ANCHOR_CENTER, g);
						else
							drawImageAligned(images[IMG_ENEMY_SHOT], current.getCenterX(), current.getCenterY(),
									(stage * 2 - 1) * 9, 0, 9, 9, ANCHOR_CENTER, g);
					} else
					{
						drawImageAligned(images[IMG_BOSS_SHOT], current.getCenterX(), current.getCenterY(),
								(stage - 1) * 13, 0, 13, 15, ANCHOR_CENTER, g);
					}
				} else if (current.dying)
				{
					drawImageAligned(images[IMG_SPARK], current.getCenterX(), current.getCenterY(),
							current.frame * 12, 0, 12, 11, ANCHOR_CENTER, g);
					current.frame++;
					if (current.frame >= 3)
						current.reset();
				}
			}

			if (bombActive)
			{
				// The tint has alpha 0x44 in the element's colour, under the flash image and a
				// bomb sprite that alternates two frames per element.
				int color = 0;
				switch (player.tag)
				{
				case ELEMENT_GREEN:
					color = 0x4400FF00;
					break;
				case ELEMENT_RED:
					color = 0x44FF0000;
					break;
				case ELEMENT_BLUE:
					color = 0x440000FF;
					break;
				case ELEMENT_WHITE:
					color = 0x44FFFFFF;
					break;
				}
				dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, color);
				g.drawImage(images[IMG_BOMB_FLASH], screenWidth / 2, screenHeight / 2, ANCHOR_CENTER);
				drawImageAligned(images[IMG_BOMB], screenWidth / 2, screenHeight / 2,
						(player.tag * 2 + bombFrame % 2) * 32, 0, 32, 32, ANCHOR_CENTER, g);
			}

			// Item codes 1 to 5 pick 15-pixel frames from the power-up sheet; ITEM_NONE is never
			// drawn.
			if (powerUp.placed && powerUp.tag != ITEM_NONE)
				drawImageAligned(images[IMG_POWER_UP], powerUp.getCenterX(), powerUp.getCenterY(),
						(powerUp.tag - 1) * 15, 0, 15, 13, ANCHOR_CENTER, g);

			// For the first 10 frames a banner shows: game over first, then danger for a boss
			// fight, else the stage number. The break skips the checks below, so leaving play
			// waits until the banner is done.
			if (stageFrames < 10)
			{
				if (gameOver)
				{
					g.setColor(227, 238, 255);
					g.fillRect(43, (SCREEN_HEIGHT - fontHeight * 2 - 6) / 2, 90, fontHeight * 2 + 6);
					g.setColor(172, 187, 213);
					g.drawRect(43, (SCREEN_HEIGHT - fontHeight * 2 - 6) / 2, 90, fontHeight * 2 + 6);
					g.setFont(font);
					g.setColor(COLOR_DARK_GRAY);
					g.drawString(strGameOver, 88, (SCREEN_HEIGHT - fontHeight) / 2, ANCHOR_TOP_HCENTER);
					break;
				}
				if (bossActive)
				{
					int[] boxX = { 56, 116, 116, 56 };
					int[] boxY = { 75, 75, 105, 105 };
					dg.drawPolygon(boxX, 0, boxY, 0, 4, 0xFF0000CC);
					dg.fillPolygon(boxX, 0, boxY, 0, 4, 0x880000FF);
					g.setColor(COLOR_WHITE);
					g.setFont(Font.getDefaultFont());
					g.drawString(strDanger, screenWidth / 2, screenHeight / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
					break;
				}
				int[] boxX = { 56, 116, 116, 56 };
				int[] boxY = { 85, 85, 115, 115 };
				dg.drawPolygon(boxX, 0, boxY, 0, 4, 0xFF0000CC);
				dg.fillPolygon(boxX, 0, boxY, 0, 4, 0x880000FF);
				g.setColor(COLOR_WHITE);
				g.setFont(Font.getDefaultFont());
				g.drawString(new StringBuffer().append("第 ").append(String.valueOf(stage))
						.append(" 关").toString(), screenWidth / 2, screenHeight / 2, 65);
				break;
			}
			// saveScore only writes when the score beats a table entry.
			if (gameOver)
			{
				saveScore(player.score, false);
				changeState(STATE_GAME_OVER);
				return;
			}
			// 小怪全部消灭后进入 Boss 战
			if (stageFrames > stageLength && !bossActive)
			{
				// Finds the first still-placed enemy; the boss starts only when none of the
				// enemyCount slots are placed.
				int i;
				for (i = 0; i < enemyCount && !enemies[i].placed; i++)
				{
				}
				if (i == enemyCount)
					startBossFight();
			}
			break;
		}

		// Runs on the first frame in this state: queues the title images and goes through loading
		// to the title.
		case STATE_GAME_OVER:
			setPreloadIds(new int[] { IMG_LOGO, IMG_SPLASH, IMG_TITLE, IMG_ICONS, IMG_ARROW, IMG_DIGITS });
			afterLoadState = STATE_TITLE;
			// 启动加载线程
			changeState(STATE_LOADING);
			break;

		case STATE_ENDING:
			// About once every 250 frames the backdrop switches to a random stage's map block.
			if (Math.abs(random.nextInt()) % 250 == 0)
				stage = Math.abs(random.nextInt()) % 5 + 1;

			drawBackground(g);
			g.setColor(COLOR_WHITE);
			dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, 0x66000000);

			g.drawString(strCongrats, screenWidth / 2, 60, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(strThanks, screenWidth / 2, 90, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(strMark, screenWidth / 2, 110, Graphics.HCENTER | Graphics.BASELINE);
			g.drawString(strYear, screenWidth / 2, 130, Graphics.HCENTER | Graphics.BASELINE);

			// After 100 frames the ending returns to the title by itself.
			if (stateTimer > 100)
			{
				setPreloadIds(new int[] { IMG_LOGO, IMG_SPLASH, IMG_TITLE, IMG_ICONS, IMG_ARROW, IMG_DIGITS });
				afterLoadState = STATE_TITLE;
				changeState(STATE_LOADING);
			}
			break;

		case STATE_HELP:
		{
			// Shows the help text in a form that gets this canvas as its return screen, then
			// restores the saved state and stage at once, so the canvas is back in its earlier
			// state when the form is left.
			ResultForm rf = new ResultForm("帮助", strHelp);
			rf.midlet = midlet;
			rf.returnScreen = this;
			Display.getDisplay(midlet).setCurrent(rf);

			stage = savedStage;
			changeState(savedState);
			rf = null;
			System.gc();
			break;
		}

		case STATE_HIGH_SCORES:
		{
			if (Math.abs(random.nextInt()) % 250 == 0)
				stage = Math.abs(random.nextInt()) % 5 + 1;
			drawBackground(g);
			dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, 0x66000000);

			// Four rows are centred: each is a 13-pixel icon and a 7-digit score 25 pixels to its
			// right, 20 pixels apart.
			int rowX = (screenWidth - 81) / 2;
			int rowHeight = 20;
			int rowY = (screenHeight - rowHeight * 4) / 2;

			for (int rowIndex = 0; rowIndex < 4; rowIndex++)
			{
				drawImageAligned(images[IMG_ICONS], rowX, rowY + rowHeight * rowIndex,
					26, 0, 13, 13, ANCHOR_TOP_LEFT, g);

				drawDigits(highScores[rowIndex],
					rowX + 25, rowY + rowHeight * rowIndex + 3, 7, g);
			}
			break;
		}

		case STATE_SPLASH:
			// Frames 0 to 14 fade the splash in from white, 21 to 29 fade it back to white, 30 to
			// 39 fade the title image in from white, and frame 40 moves to the title.
			if (stateTimer < 30)
			{
				fillBackground(COLOR_WHITE, g);
				g.drawImage(images[IMG_SPLASH], screenWidth / 2, screenHeight / 2, ANCHOR_CENTER);

				if (stateTimer < 15)
				{
					dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4,
						(int) (255L - stateTimer * 255L / 14L << 24 | 0xFFFFFFL));

				} else if (stateTimer > 20)
				{
					dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4,
						(int) ((stateTimer - 20) * 255L / 9L << 24 | 0xFFFFFFL));
				}
			} else if (stateTimer < 40)
			{
				g.drawImage(images[IMG_TITLE], screenWidth / 2, screenHeight / 2, ANCHOR_CENTER);

				dg.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4,
					(int) (255L - (stateTimer - 30) * 255L / 9L << 24 | 0xFFFFFFL));
			} else
			{
				changeState(STATE_TITLE);
			}
			break;

		case STATE_ABOUT:
		{
			ResultForm rf1 = new ResultForm("关于", strCredits);
			rf1.midlet = midlet;
			rf1.returnScreen = this;
			Display.getDisplay(midlet).setCurrent(rf1);

			stage = savedStage;
			changeState(savedState);
			rf1 = null;
			System.gc();
			break;
		}
		}
		// Wrapping keeps stateTimer from growing without bound in long-running states.
		if (stateTimer < 20000)
			stateTimer++;
		else
			stateTimer = 0;
	}

	/**
	 * Only play is switched to the pause menu; any other state is left alone.
	 */
	public void pauseGame()
	{
		if (state == STATE_PLAY)
			changeState(STATE_PAUSE);
	}

	/**
	 * Stops the last tone before playing the new one, so only one plays at a time; soundIndex
	 * records which one stopSound must stop. With sound off nothing plays, and any failure is
	 * swallowed.
	 */
	public void playSound(int id, int count)
	{
		try
		{
			if (soundEnabled)
			{
				stopSound();
				soundIndex = id;
				sounds[soundIndex].play(count);
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * Copies the resource a byte at a time into a buffer and returns its contents; on IOException
	 * it prints the trace and returns null.
	 */
	public byte[] readResource(String path)
	{
		InputStream in = null;
		try
		{
			in = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i;
			while ((i = in.read()) != -1)
				out.write(i);
			byte data[] = out.toByteArray();
			in.close();
			out.close();
			out = null;
			return data;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the tile sheet and map outside the loader thread; IMG_TILES appears in no preload
	 * list, so the loader never frees it and any state can draw the backdrop.
	 */
	public void loadMap()
	{
		if (tileX == null || tileY == null && images[IMG_TILES] == null)
		{
			DataInputStream stream = null;
			try
			{
				images[IMG_TILES] = Image.createImage("/4.png");
				stream = new DataInputStream(getClass().getResourceAsStream("/map.mpd"));
				if (stream != null)
				{
					// The map file starts with width and height as 32-bit ints and two bytes that
					// are skipped, then holds, row by row and column by column, each cell's tile x
					// and tile y byte.
					int xWidth = stream.readInt();
					int yHeight = stream.readInt();
					stream.read();
					stream.read();

					tileX = new byte[xWidth][yHeight];
					tileY = new byte[xWidth][yHeight];

					for (int j = 0; j < yHeight; j++)
						for (int k = 0; k < xWidth; k++)
						{
							tileX[k][j] = stream.readByte();
							tileY[k][j] = stream.readByte();
						}

					stream.close();
					stream = null;
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the run as seven big-endian records in "princessProcess", in the order loadProgress
	 * reads them, then forces the high-score table to be written. Returns false if the store
	 * cannot be opened or any record fails.
	 */
	public boolean saveGame()
	{
		RecordStore recordstore = null;

		byte data[] = new byte[4];
		boolean exists = true;
		int values[] = new int[7];
		values[0] = stage;
		values[1] = player.hitPoints;
		values[2] = player.score;
		values[3] = bombs;

		int j;
		// Counts the leading enemy slots that are not placed, stopping at the first placed one.
		for (j = 0; j < enemyCount && !enemies[j].placed; j++){}

		values[4] = j;
		try
		{
			// Before startBossFight has run, boss is null and the catch stores -1.
			values[5] = boss.frame;
		} catch (Exception e)
		{
			values[5] = -1;
		}
		// The boss frame is kept only when bossActive is set and j + 1 equals enemyCount;
		// otherwise -1 is stored.
		if (!bossActive || j + 1 != enemyCount)
			values[5] = -1;
		values[6] = weaponLevel;
		try
		{
			recordstore = RecordStore.openRecordStore("princessProcess", false);
		} catch (RecordStoreNotFoundException e)
		{
			exists = false;
			try
			{
				recordstore = RecordStore.openRecordStore("princessProcess", true);
			} catch (Exception e2)
			{
				e2.printStackTrace();
			}
		} catch (RecordStoreException e)
		{
			e.printStackTrace();
			return false;
		}

		for (int i = 0; i < 7; i++)
		{
			data[0] = (byte) (values[i] >>> 24);
			data[1] = (byte) (values[i] >>> 16);
			data[2] = (byte) (values[i] >>> 8);
			data[3] = (byte) values[i];

			try
			{
				if (exists)
					recordstore.setRecord(i + 1, data, 0, data.length);
				else
					recordstore.addRecord(data, 0, data.length);

			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		// A score of 0 does not beat any entry, so this writes the current table unchanged.
		saveScore(0, true);
		data = null;
		closeStore(recordstore);
		return true;
	}

	/**
	 * Inserts score into the descending four-entry table at the first entry it strictly beats,
	 * shifting lower entries down; with 500, 300, 200, 100 a score of 300 gives 500, 300, 300,
	 * 200. If nothing is beaten and force is false, the store is not touched and false is
	 * returned. It never creates the store, relying on loadSettings to have done so.
	 */
	public boolean saveScore(int score, boolean force)
	{
		boolean inserted = false;
		RecordStore recordstore = null;
		byte data[] = new byte[4];

		for (int j = 0; j < 4; j++)
		{
			int l;
			if (highScores[j] < score)
			{
				for (l = 3; l > j; l--)
					highScores[l] = highScores[l - 1];

				highScores[j] = score;
				inserted = true;
				break;
			}
		}

		if (!inserted && !force)
			return false;

		try
		{
			recordstore = RecordStore.openRecordStore("princess", false);
		} catch (RecordStoreNotFoundException e)
		{
			return false;
		} catch (RecordStoreException e)
		{
			return false;
		}

		for (int k = 0; k < 4; k++)
		{
			data[0] = (byte) (highScores[k] >>> 24);
			data[1] = (byte) (highScores[k] >>> 16);
			data[2] = (byte) (highScores[k] >>> 8);
			data[3] = (byte) highScores[k];

			try
			{
				recordstore.setRecord(k + 1, data, 0, data.length);
			} catch (Exception e)
			{
				return false;
			}
		}

		closeStore(recordstore);
		return true;
	}

	/**
	 * Overwrites records 5 and 6 with the two toggles; a missing store returns false, while write
	 * errors are ignored and still return true.
	 */
	public boolean saveSettings()
	{
		RecordStore recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore("princess", false);
		} catch (RecordStoreNotFoundException e)
		{
			return false;
		} catch (RecordStoreException e)
		{
			return false;
		}

		byte[] autoFireRecord = {autoFire ? (byte) 1 : (byte) 0};
		byte[] soundRecord = {soundEnabled ? (byte) 1 : (byte) 0};
		try
		{
			recordstore.setRecord(5, autoFireRecord, 0, autoFireRecord.length);
			recordstore.setRecord(6, soundRecord, 0, soundRecord.length);
		} catch (RecordStoreNotOpenException e)
		{
		} catch (RecordStoreException e) { }

		closeStore(recordstore);
		return true;
	}

	/**
	 * The previous list is kept so the loader can free those images before loading the new ones.
	 */
	public void setPreloadIds(int ids[])
	{
		prevPreloadIds = preloadIds;
		preloadIds = ids;
	}

	/**
	 * Zeroes stateTimer and runs setup for the new state before assigning state, so help and about
	 * can still read the state being left. Help, about, game over, ending and high scores pick a
	 * random stage from 1 to 5 because drawBackground needs a valid stage for its map block.
	 */
	public void changeState(int newState)
	{
		stateTimer = 0;
		switch (newState)
		{
		case STATE_LOADING:
			// Each entry into loading starts a new thread that nulls the old images, asks for
			// garbage collection, loads preloadIds in order while counting loadedImages, waits
			// briefly and switches to afterLoadState. An IOException exits the game.
			loadedImages = 0;
			// 后台线程释放旧图片并加载新图片
			(new Thread() {

				public void run()
				{
					try
					{
						if (prevPreloadIds != null)
						{
							for (int i = 0; i < prevPreloadIds.length; i++)
							{
								int id = prevPreloadIds[i];
								images[id] = null;
							}

							System.gc();
						}
						if (preloadIds != null)
						{
							while (loadedImages < preloadIds.length)
							{
								int id = preloadIds[loadedImages];
								images[id] = Image.createImage((new StringBuffer("/")).append(id).append(".png").toString());
								loadedImages++;
							}
						}
					} catch (IOException e)
					{
						e.printStackTrace();
						exitGame();
					}
					pause(100);

					// The switch to the next state happens on the loader thread, not the painting
					// thread.
					changeState(afterLoadState);
				}
			}).start();
			break;

		case STATE_TITLE:
			// New pools on every title entry, so the game started from the menu always begins with
			// fresh objects.
			createObjects();
			break;

		case STATE_MAIN_MENU:
			menuIndex = 0;
			break;

		case STATE_PAUSE:
			menuIndex = 0;
			break;

		case STATE_GAME_OVER:
			stage = Math.abs(random.nextInt()) % 5 + 1;
			break;

		case STATE_ENDING:
			stage = Math.abs(random.nextInt()) % 5 + 1;
			break;

		case STATE_HELP:
			// The old state and stage are saved so the key handler or paint can return to them.
			savedState = state;
			savedStage = stage;
			stage = Math.abs(random.nextInt()) % 5 + 1;
			break;

		case STATE_HIGH_SCORES:
			stage = Math.abs(random.nextInt()) % 5 + 1;
			break;

		case STATE_ABOUT:
			savedState = state;
			savedStage = stage;
			stage = Math.abs(random.nextInt()) % 5 + 1;
			break;
		}
		state = newState;
	}

	/**
	 * Entry point: queues the logo, splash and title images, shows the logo once they load, and
	 * starts the frame thread.
	 */
	public void startGame()
	{
		setPreloadIds(new int[] { IMG_LOGO, IMG_SPLASH, IMG_TITLE, IMG_ICONS, IMG_ARROW, IMG_DIGITS });
		afterLoadState = STATE_LOGO;
		changeState(STATE_LOADING);
		startThread();
	}

	/**
	 * Only the last-played tone is checked, and it is stopped only while it is playing.
	 */
	public void stopSound()
	{
		if (sounds[soundIndex] == null)
			return;
		if (sounds[soundIndex].getState() == Sound.SOUND_PLAYING)
			sounds[soundIndex].stop();
	}
}
