/*
 * Runs the whole game on one full-screen canvas. A thread started in showNotify ticks about every
 * frameDelay ms: each tick advances the current screenState and then requests a repaint, while
 * paint draws that same state and keyPressed reacts to it. changeState is the only place
 * screenState is assigned; it frees the images of the screen being left, loads what the next one
 * needs and records lastState so that sub-screens can return to their menu. During play each tick
 * moves the entities, the player (a PathWalker) and the platforms, resolves pickups and collisions
 * against objectData, platformData and mapData, and then applies the held key. The per-level
 * object and platform tables are shared by reference with the running stage, and saveGame and
 * loadGame write them to and read them from a record store.
 */
package code;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the canvas itself is the body of the game thread; run keeps looping only
 * while gameThread still refers to the running thread.
 */
public class GameScreen extends FullCanvas implements Runnable {
	
	DirectGraphics directGraphics;
	BoneMIDlet midlet;
	Thread gameThread;
	Random random = new Random();
	private RecordStore recordStore = null;
	int[] inventory=new int[36];
	int tickCounter = 0;
	/**
	 * Six wrapped text pages built in the constructor: 0 help, 1 service, 2 prologue. Pages 3 to 5
	 * come from empty strings, so wrapText gives them no lines.
	 */
	Vector[] textPages = new Vector[6];
	PathWalker player;
	/**
	 * Enemies of the current stage, rebuilt by loadStage from seven spawn values each.
	 */
	Sequencer entities[];
	/**
	 * Most negative scroll offset for the help and service pages. drawTextPage recomputes it on
	 * each paint, and keyPressed uses it to bound scrolling with DOWN.
	 */
	int scrollLimit;
	static final Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	int fontHeight = font.getHeight();
	boolean soundEnabled = true;
	Player music;
	/**
	 * currentLevel indexes the per-level tables (ladder tiles, map files, object and platform
	 * tables); nextLevel and startIndex choose the stage and spawn point that loadStage applies
	 * next.
	 */
	static int currentLevel;
	int nextLevel = 0;
	/**
	 * Spawn entry in SpriteData. A new game uses 4, which also moves the stage name image 10 px
	 * lower in paint.
	 */
	int startIndex = 0;
	int frameCounter = 0;
	long frameStartTime;
	/**
	 * Tick length in ms. Timed values such as stun and platform delays are converted at 1000 /
	 * frameDelay ticks per second, so changing it keeps those durations in seconds.
	 */
	static long frameDelay = 100;//速度
	int scrollOffset = 0;
	int directionBackward = -1;
	int directionForward = 1;
	/**
	 * The screen and view sizes are fixed here rather than read from the canvas. The 240 by 280
	 * view sits between two 20 px bars, since offsetY is (320 - 280) >> 1.
	 */
	static int screenWidth = 240;
	static int screenHeight = 320;
	static int viewWidth = 240;
	static int viewHeight = 280;
	static int offsetX = 0;
	static int offsetY = (screenHeight-viewHeight)>>1;
	int textWidth = screenWidth-16;
	static final int tileSize = 14;
	/**
	 * 42 px: the platform width in updatePlatforms, the platform sprite width, the distance a door
	 * slides, and the headroom needed to change back from the transformed form.
	 */
	final int segmentLength = 3*tileSize;
	
	final int walkSpeed = 6;
	final int runSpeed = 7;
	final int jumpSpeed = 5;
	
	/**
	 * Only changeState assigns this. The starting value -100 makes the first tick of run enter
	 * introState.
	 */
	static int screenState = -100;
	int lastState = -100;
	final int noState = -100;
	final int introState = -2;
	final int boxState = -1;
	final int menuState = 0;
	final int missionState = 1;
	final int optionState = 2;
	final int helpState = 3;
	final int serviceState = 4;
	final int quitState = 5;
	final int prologueState = 6;
	final int pauseMenuState = 7;
	final int loadingState = 11;
	final int dialogState = 12;
	final int gameplayState = 8;
	final int loseState = 9;
	final int winDisplayState = 10;
	final int transitionState = 13;
	
	/**
	 * Set by hideNotify. While it is true, paint shows only the pause screen, gameplay ticks do
	 * nothing, and the next key press only clears it.
	 */
	boolean paused=false;
	static final String [] mainMenuItems = new String[]{"开始游戏","读取游戏","游戏帮助","游戏设置","客服信息","退出游戏"};
	static final String [] pauseMenuItems = new String[]{"回主菜单","游戏帮助","游戏设置","客服信息","退出游戏"};
	String introText="    异世界-在那段被忘却的历史和母女亲情之间，到底意味着什么？随着封印之门的打开，真相即将被揭晓。千难万阻已无法再阻挡小艾米莉的前进，可唯一的问题是：见到母亲后的她是否能够恪守自己的诺言呢？毕竟，水晶之神是需要绝对的考验的……让我们拭目以待吧！"+"__按键说明："+
	"_方向上键/数字2键："+"_跳/上爬"+"_方向左键/数字4键："+"_向左跑"+"_方向右键/数字6键："+"_向右跑"+"_方向下键/数字8键："+"_下爬"+"_中间确认键/数字5键："+"_攻击"+"_继续对话:"+"_任意键"+"_传送器传送:"+"登上传送器按数字3键，可在不同场景间切换"+
	"___道具设置："+"_蓝色“魔晶石”为二段跳道具(持续按住方向上键或数字2键实现）"+"_红色“魔晶石”为变身道具（数字1键变身）";
	String serviceInfo="客服电话_010-55501234"+"_"+"客服信箱_service@support.example";
	String prologueText="    异世界-在那段被忘却的历史和母女亲情之间，到底意味着什么？随着封印之门的打开，真相即将被揭晓。千难万阻已无法再阻挡小艾米莉的前进，可唯一的问题是：见到母亲后的她是否能够恪守自己的诺言呢？毕竟，水晶之神是需要绝对的考验的……让我们拭目以待吧！";
	String hintText="";
	String textPage4Source="";
	String textPage5Source="";
	String [] optionLabels = new String[]{"游戏设置","音 效","开","关"};
	String menuLabel = "菜单";
	String confirmLabel = "确定";
	String backLabel = "返回";
	String resumeLabel = "回游戏";
	String continueLabel = "继续";
	String anyKeyLabel = "按任意键继续";
	String loadingLabel = "游戏读取中";
	String [] pauseQuestion = new String[]{"游戏暂停是否继续？","是","否"};
	int doorTimer=0;
	int trapTimer=0;
	/**
	 * Five sparkle offsets (x, y) around an active teleporter, moved by updateBackground and drawn
	 * by drawPickupSparks.
	 */
	int[][] sparkles = new int[][]{{0,0},{0,0},{0,0},{0,0},{0,0}};	
	/**
	 * Also serves as the teleporter flag. checkPickups sets it to 5 while the player stands on a
	 * teleporter, drawPickupSparks sets it back to 2 when the player leaves, and key 3 teleports
	 * only at 5. It is also how far the sparkles rise per tick.
	 */
	int scrollSpeed = 2;	
	/**
	 * Index of the first of the three dialog lines on screen; each key press moves it by 3.
	 */
	int textScroll = 0;	
	int dialogIndex=0;	
	int portraitFrame=0;
	/**
	 * Wrapped lines of the current dialog entry, filled by prepareDialog.
	 */
	private static Vector dialogLines;
	String[] dialogTexts = new String[]{
		"艾米莉，我的好孩子。妈妈终于等到你了！",
		"……妈妈，妈妈，我找到你了！一路上……我真的好怕，妈妈……",
		"不哭，孩子！现在不是哭得时候，我们还有更重要的事情让你去做……",
		"嗯，我不哭了……还有什么，妈妈？",
		"这里只是封印之地，异世界的入口。最近我发觉迪奥拉的力量越来越强大了，这些年来在这里守望的我已经感到不安。所以，我们要马上找到“女祭司之怒”",
		"女祭司之怒？那是什么阿？",
		"那是我们上古之神留下的三件神器：月怒之锤、静逸之戒、祭祀之袍。在第一次圣战时它们被遗落在封印之地的各个角落。孩子，你必须尽快找到它们……相信这些神器的力量足以对抗邪恶的迪奥拉！", 
		"明白了。妈妈，这里为什么只是异世界的入口呢？",
		"嗯，要彻底击败迪奥拉，必须接近封印之地的更深处。那里是什么样子，我也不知道！当你找齐三件神器后，马上在末日火山下的月火祭坛前，穿上这些神器-古老的封印之地才会真正让你进入！",
		"恩，没问题。放心吧，妈妈！",
		"……孩子，妈妈还有更加重要的事情，所以没办法陪你一起去。但你要记住，不管怎样，我永远和你在一起！“伟大的神啊，请你多眷顾我的孩子。但愿预言能被实现……”（轻语）"};
	
	String endingText="未来是无法预知的，那么命运能否被我们所掌握？面对最后的挑战，我们的小魔女究竟能否把握好自己的命运？我们一起期待吧！";
	/**
	 * Wrapped ending text for the win screen, shown from line creditScroll onward.
	 */
	Vector creditLines = new Vector();
	int creditScroll = 0;
	String hintMessage = "";
	final int maxCounter = 20;
	/**
	 * Ticks that a hint stays up. run counts it down while showMessage is set, then resets it to
	 * maxCounter.
	 */
	int messageTimer = maxCounter;
	boolean showMessage = false;
	Image introImage;
	Image boxImage;
	Image logoImage;
	Image eventImage;
	Image mapBackground;
	Image stageNameImage;
	/**
	 * Frame images per sheet from ImageLoader.loadSprites. Sheet 4 holds the frames shown while
	 * actionTimer runs, and sheet 5 holds the stun overlay. spriteSheets keeps each whole sheet
	 * image for drawFrame and drawRegion.
	 */
	Image[][] characterFrames = new Image[6][];
	Image spriteSheets[] = new Image[6];
	Image mapTiles[];
	Image thingSprites[];
	Image platformSprites[];
	Image flashSprites[];
	Image attackSprites[];
	Image expressionImages[] = new Image[4];
	Image logoFrames[] = new Image[4];
	static int mapWidth;
	static int mapHeight;
	/**
	 * Tile grid indexed [row][column]; loadMap fills 31 rows of 101 bytes. Values are drawn by
	 * their absolute value: 1 to 99 draw a tile, 0 is empty, and 100 marks closed-door cells that
	 * block but are not drawn.
	 */
	static byte[][] mapData;
	/**
	 * Pixel offset added to world coordinates to get view coordinates. updateCamera keeps it at
	 * zero or below.
	 */
	static int cameraOffsetX;
	static int cameraOffsetY;
	/**
	 * Tile value that counts as a ladder on the current level.
	 */
	static int ladderTile;
	/**
	 * Last pressed key code and its game action. keyReleased clears both, so they are set only
	 * while a key is down.
	 */
	int inputKey;
	int gameAction;
	/**
	 * Objects of the current stage, four ints each: [0] flag (1 used or hidden, 2 teleporter in
	 * use), [1] type (set negative once a switch or door is spent), [2] x, [3] y. It is the same
	 * array as levelObjectData[currentLevel], so changes here are what saveGame stores.
	 */
	int objectData[];
	/**
	 * Platforms of the current stage, six ints each: [0] type, [1] x, [2] y, [3] and [4] bounds or
	 * delays, [5] speed or counter. It is shared with levelPlatformData[currentLevel].
	 */
	int platformData[];
	int [][] levelObjectData;
	int [][] levelPlatformData;
	/**
	 * Rewritten for every record in updatePlatforms, so the movement step right after each test
	 * refers to that record.
	 */
	static boolean onPlatform;
	/**
	 * Counters: [0] lives, [1] double-jump item, [2] transform item, [3] key, [4] relics for the
	 * altar, [5] gems, [6] to [8] the relic of each level as shown in the HUD.
	 */
	static int [] playerItems = new int [] {3,0,0,0,0,0,0,0,0};
	static boolean transformed = false;
	int dashCooldown = maxCounter - 5;
	/**
	 * Counts down by one per tick. Values 5 to 1 play the transformation frames in
	 * drawPlayerAction and block another toggle until the count reaches 0.
	 */
	int actionTimer = 0;
	/**
	 * Spawn table of the current stage, seven ints per entity.
	 */
	int stageSpawnData[];
	/**
	 * Selection index shared by the main menu and the pause menu.
	 */
	int menuIndex;
	/**
	 * Rises by 5 on each menu tick. While it is between 1 and 85, drawLogoScreen wipes across the
	 * menu label; any key on the menu sets it back to 0.
	 */
	int fadeProgress = 0;
	/**
	 * Set to 1 when some platform carried the player this tick, and run then skips
	 * player.checkFall.
	 */
	static int triggerActive;


	public GameScreen(BoneMIDlet midlet) {
		this.midlet = midlet;
		player = new PathWalker();
		textPages[0] = wrapText(font, introText, textWidth);
		textPages[1] = wrapText(font, serviceInfo, textWidth);
		textPages[2] = wrapText(font, prologueText, textWidth);
		textPages[3] = wrapText(font, hintText, textWidth);
		textPages[4] = wrapText(font, textPage4Source, textWidth);
		textPages[5] = wrapText(font, textPage5Source, textWidth);
		// Only the wrapped lines are needed after this point, so the source strings are dropped.
		introText = null;
		serviceInfo = null;
		prologueText = null;
		hintText = null;
		textPage4Source = null;
		textPage5Source = null;	
		int i = 0;
		// Sparkles start 5 px apart in x. The y offset gets the remainder of a random int, which
		// keeps its sign in Java, so it lies in -34..34.
		while (i < 5) {
			sparkles[i][0] = i * 5;
			sparkles[i][1] -= ((random.nextInt() % 500) % 35);
			i++;
		}	
	}

	/**
	 * Starts the game thread on the first show only; later shows reuse it. Clearing inputKey drops
	 * any key that was held across the hide.
	 */
	protected void showNotify()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(this);
			gameThread.start();
		}
		inputKey = 0;
	}
	
	/**
	 * Sets paused so that the next key press resumes, and stops the current track. keyPressed
	 * restarts the right music on resume.
	 */
	protected void hideNotify()
	{
		inputKey = 0;
		paused = true;
		stopMusic();
	}
	
	/**
	 * Picks a track for lastState. Mission music loops without end for gameplay and the pause
	 * menu; the win track, the lose track and the menu music each play once; intro, box and the
	 * initial state get no music.
	 */
	private void playStateMusic()
	{
		if (lastState == gameplayState || lastState == pauseMenuState)
		{
			playMusic("Mission", -1);
		}
		else if (lastState == winDisplayState)
		{
			playMusic("E_V", 1);
		}
		else if (lastState == loseState)
		{
			playMusic("E_D", 1);
		}
		else if (lastState != noState && lastState != introState && lastState != boxState)
		{
			playMusic("Menu", 1);
		}		
	}
	
	
	/**
	 * Plays /res/<s>.mid as MIDI with loop count l, where -1 loops forever. With sound off it
	 * instead stops and closes any player. This is how turning sound off in the options silences
	 * music, because stopMusic does nothing once soundEnabled is false.
	 */
	private void playMusic(String s,int l)
	{
		try
		{
			if(soundEnabled)
			{
				music = null;
				InputStream is;
				
				is = this.getClass().getResourceAsStream("/res/"+s+".mid");
				// Repeats createPlayer until it returns a player; an exception goes to the catch
				// below instead.
				while(music == null)
				{
					music = Manager.createPlayer(is, "audio/midi");
				}
				music.realize();
				music.setLoopCount(l);
				music.start();
			}
			else if (music != null)
			{
				music.stop();
				music.close();
				music = null;
			}
		}
		catch(Exception x)
		{ 
			x.printStackTrace();
		}
	}
	
	/**
	 * Stops and releases the player only while sound is enabled.
	 */
	private void stopMusic()
	{
		if(soundEnabled && music != null)
		{
			try
			{		
				music.stop();
				music.close();
				music = null;
			}
			catch(Exception x)
			{
				x.printStackTrace();
			}
		}
	}
	
	private void playMissionMusic(int i)
	{
		playMusic("Mission", -1);
	}
	
	/**
	 * Reads num bytes of a resource from byte startIndex, using one skip and one read. Errors are
	 * printed and the buffer is returned as it is, with zeros where nothing was read.
	 */
	public byte[] readResourceBytes(String fileName, int startIndex, int num)
	{
		byte b[] = new byte[num];
		
		try
		{
			InputStream is = this.getClass().getResourceAsStream(fileName);
			
			is.skip(startIndex);
			is.read(b);
			is.close();
		}
		catch(Exception e)
		{ 
			e.printStackTrace();
		}
		
		return b;
	}
	
	/**
	 * Builds cols arrays of rows bytes each; array i is read from offset sIndex + rows * i. For
	 * the maps, rows 101 and cols 31 give mapData[31][101]: 31 map rows of 101 tiles, with row 2
	 * starting at byte 202.
	 */
	public byte[][] readResourceBytes2D(String fileName, int sIndex, int rows, int cols)
	{
		byte datas[][] = new byte [cols][rows];
		
		for (byte i=0; i < cols; i++)
		{
			datas[i] = readResourceBytes(fileName, sIndex + rows * i , rows);
		}
		
		return datas;
	}
	
	/**
	 * Reads the grid for level 0, 1 or 2; any other level leaves mapData null.
	 */
	public void loadMap(int l)
	{
		mapData = null;
		switch (l)
		{
			case 0:
				mapData = readResourceBytes2D("/res/map0.bin", 0, 101, 31);
				break;
			case 1:
				mapData = readResourceBytes2D("/res/map1.bin", 0, 101, 31);
				break;
			case 2:
				mapData = readResourceBytes2D("/res/map2.bin", 0, 101, 31);
				break;
		}
	}
	
	private void drawPausedScreen(Graphics g)
	{
		g.setColor(0x0);
		g.fillRect(0,0,screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString("暂停状态中", screenWidth>>1, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
		g.drawString("任意键返回游戏", screenWidth>>1, screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws the current screenState on each repaint. Exceptions are printed so that one bad frame
	 * does not stop painting. Negative states get a white background and all others a black one.
	 */
	protected void paint(Graphics g)
	{
		try
		{
		// Fetched on each paint because it wraps this call's Graphics.
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (paused)
		{
			drawPausedScreen(g);
			return;
		}
		
		if (screenState < 0)
		{
			g.setColor(0xffffff);
		}
		else
		{
			g.setColor(0x0);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		int wrapByKeyCount;
		switch (screenState)
		{
			case introState:
				drawFullImage(g, introImage);
				break;
			case boxState:
				drawFullImage(g, boxImage);
				break;
			case menuState:
				try
				{
				drawLogoScreen(g);
				}
				catch (Exception e)
				{
					
				}
				break;
			case optionState:
				drawOptions(g);
				break;
			case helpState:
				drawTextPage(g,5 , textPages[0]);
				break;
			case serviceState:
				drawTextPage(g,5, textPages[1]);
				break;
			case prologueState:
				drawTextPageBottom(g, 10, textPages[2]);
				break;
			case pauseMenuState:
				drawPauseMenu(g);
				break;
			// The order matters. drawMapTiles translates by the view offset and draws the
			// background, objects, tiles and platforms; the camera is refreshed before the
			// entities and the player are placed; drawHud undoes the translation last.
			case gameplayState:
				drawMapTiles(g);
				updateCamera();
				drawEntities(g);
				
				// While actionTimer runs, only the transformation frames are shown; otherwise the
				// normal or the transformed sheet is used.
				if (actionTimer > 0)
				{
					drawPlayerAction(g);
				}
				else if (!transformed)
				{
					drawPlayer(g);
				}
				else
				{
					drawPlayerSprite(g);
					// mode 11: the player has been hit
					if (player.mode == player.modeDie 
					&& actionTimer == 0)
					{
						// A hit while transformed ends the transformation instead: the player
						// returns to idle and the 5-tick animation replays.
						transformed = false;
						player.frame = 0;
						player.mode = player.modeIdle;
						actionTimer = 5;
					}
				}
				
				drawPickupSparks(g);
				
				if (messageTimer > 0 && showMessage)
				{
						drawMessageBox(g);
				}
				
				// Eight white copies offset by one pixel under a black copy draw the prompt with
				// an outline.
				if (player.finished)
				{
					g.setFont(font);
					g.setColor(0xffffff);
					g.drawString(anyKeyLabel, (screenWidth>>1)-1, screenHeight>>2, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(anyKeyLabel, (screenWidth>>1)+1, screenHeight>>2, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(anyKeyLabel, screenWidth>>1, (screenHeight>>2)-1, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(anyKeyLabel, screenWidth>>1, (screenHeight>>2)+1, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(anyKeyLabel, (screenWidth>>1)-1, (screenHeight>>2)-1, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(anyKeyLabel, (screenWidth>>1)+1, (screenHeight>>2)+1, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(anyKeyLabel, (screenWidth>>1)-1, (screenHeight>>2)+1, Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString(anyKeyLabel, (screenWidth>>1)+1, (screenHeight>>2)-1, Graphics.BOTTOM | Graphics.HCENTER);
					g.setColor(0x0);
					g.drawString(anyKeyLabel, screenWidth>>1, screenHeight>>2, Graphics.BOTTOM | Graphics.HCENTER);
				}
				
				drawHud(g);
				
				// The stage name shows for the first 20 ticks of play, 10 px above the centre (or
				// 10 px below for spawn 4), and the image is released at tick 20.
				if (frameCounter < 20)
				{
					wrapByKeyCount = -10;
					if (startIndex == 4)
						wrapByKeyCount = 10;
					g.drawImage(stageNameImage, screenWidth>>1, (screenHeight >> 1) + wrapByKeyCount, Graphics.HCENTER |  Graphics.TOP);
				}
				else if (frameCounter == 20)
				{
					stageNameImage = null;
				}
				break;
			case loseState:
				drawScreenImage(g, eventImage);
				break;
			case winDisplayState:
				drawScreenImage(g, eventImage);
				break;
			case loadingState:
				drawLoadingText(g);
				break;
			case dialogState:
				drawDialogPortrait(g);
				break;
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A null image draws nothing, not even the white fill.
	 */
	public void drawFullImage(Graphics g, Image image)
	{
		if (image == null)
		{
			return;
		}
		
		g.setColor(0xffffff);
		g.fillRect(0,0,screenWidth, screenHeight);
		g.drawImage(image, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
	}
	
	/**
	 * Logo frames cycle 0, 1, 2 with frameCounter % 3. While fadeProgress is 1 to 85, a black bar
	 * led by logo frame 3 covers the label and shrinks from the left: at 5 the bar starts at x 77
	 * and is 84 wide, and at 85 it starts at x 157 and is 4 wide.
	 */
	public void drawLogoScreen(Graphics g)
	{
		drawFullImage(g, logoImage);
		g.setFont(font);
		g.setColor(0xffff00);
		g.drawImage(logoFrames[(frameCounter%3)/1], (screenWidth>>1), (screenHeight>>1), Graphics.HCENTER | Graphics.VCENTER);
		g.drawString(mainMenuItems[menuIndex], 120, 270, Graphics.HCENTER | Graphics.TOP);	
		if (fadeProgress > 0 && fadeProgress <= 85)
		{
			g.setColor(0x0);
			g.fillRect((screenWidth>>1) - 33 - 15+ fadeProgress, 270, 89- fadeProgress, 18);
			g.drawImage(logoFrames[3], (screenWidth>>1) - 35 - 15 + fadeProgress, 278, Graphics.LEFT | Graphics.VCENTER);
		}
	}
	
	/**
	 * Outlines the current choice: the on label when sound is enabled, otherwise the off label,
	 * which is right-aligned at three quarters of the width.
	 */
	private void drawOptions(Graphics g)
	{
		g.setFont(font);
        g.setColor(0xffffff);
		g.drawString(optionLabels[0], screenWidth>>1, screenHeight>>2, Graphics.TOP | Graphics.HCENTER);
		g.drawString(optionLabels[1], screenWidth>>2, (screenHeight>>2)*2, Graphics.TOP | Graphics.LEFT);
		g.drawString(optionLabels[2],  screenWidth>>1, (screenHeight>>2)*2, Graphics.TOP | Graphics.LEFT);
		g.drawString(optionLabels[3], screenWidth*3>>2, (screenHeight>>2)*2, Graphics.TOP | Graphics.RIGHT);
		if (soundEnabled)
		{
			g.drawRect(screenWidth>>1, (screenHeight>>1) - 1, font.stringWidth(optionLabels[2]), font.getHeight());
		}
		else
		{
			g.drawRect((screenWidth*3>>2) - font.stringWidth(optionLabels[3]), (screenHeight>>1) - 1, font.stringWidth(optionLabels[3]), font.getHeight());
		}
		g.drawString(confirmLabel, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}	
	
	/**
	 * Draws a scrollable page below y = i, clipped above the soft key row. r is the number of rows
	 * that fit, and scrollLimit is the offset that shows the last of them: if both fonts are 15 px
	 * high, i = 5 gives r = (320 - 5 - 15 - 2) / 15 = 19, and 25 lines give scrollLimit -90.
	 */
	public void drawTextPage(Graphics g, int i, Vector vector)
	{
		Font f = g.getFont();
		int h = f.getHeight();
		int r = (screenHeight - i - fontHeight - 2)/h;
		scrollLimit = -(vector.size() - r )*h;
		g.setClip((screenWidth - textWidth)/2, i,textWidth , screenHeight - i - fontHeight - 5);
		g.setFont(font);
		g.setColor(0xffffff);
		for(int p = 0; p < vector.size(); p ++)
		{
			g.drawString((String)vector.elementAt(p), (screenWidth - textWidth)/2, i + 2 + scrollOffset + h*(p+1), Graphics.BASELINE | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString(backLabel, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Prologue crawl. Line p is bottom-anchored at screenHeight - frameCounter + h * p, so the
	 * block rises one pixel per tick; run leaves the state once frameCounter passes lines * 20 +
	 * 30.
	 */
	public void drawTextPageBottom(Graphics g, int i, Vector vector)
	{
		Font f = g.getFont();
		int h = f.getHeight();
		int r = (screenHeight - i)/h;
		scrollLimit = -(vector.size() - r )*h;
		g.setClip((screenWidth - textWidth)/2, i,textWidth , screenHeight - i*2);
		g.setFont(font);
		g.setColor(0xffffff);
		for(int p = 0; p < vector.size(); p ++)
		{
			g.drawString((String)vector.elementAt(p), 8, screenHeight - frameCounter + h*p, Graphics.BOTTOM | Graphics.LEFT);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
	}	
	
	/**
	 * Draws the loading label as black text with a white one-pixel outline.
	 */
	public void drawLoadingText(Graphics g)
	{
		g.setFont(font);
        g.setColor(0xffffff);
		g.drawString(loadingLabel, (screenWidth>>1)-1, screenHeight>>1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.drawString(loadingLabel, (screenWidth>>1)+1, screenHeight>>1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.drawString(loadingLabel, screenWidth>>1, (screenHeight>>1)-1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.drawString(loadingLabel, screenWidth>>1, (screenHeight>>1)+1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.drawString(loadingLabel, (screenWidth>>1)-1, (screenHeight>>1)-1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.drawString(loadingLabel, (screenWidth>>1)+1, (screenHeight>>1)+1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.drawString(loadingLabel, (screenWidth>>1)-1, (screenHeight>>1)+1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.drawString(loadingLabel, (screenWidth>>1)+1, (screenHeight>>1)-1, Graphics.BOTTOM | Graphics.HCENTER);	
		g.setColor(0x0);
		g.drawString(loadingLabel, screenWidth>>1, screenHeight>>1, Graphics.BOTTOM | Graphics.HCENTER);	

		g.setClip((screenWidth>>1)-font.substringWidth(loadingLabel,0,5)/2, 0 , font.substringWidth(loadingLabel,0,5)/5*frameCounter, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	public void drawHintPage(Graphics g, int i)
	{
		Font f = g.getFont();
		int h = f.getHeight();
		g.setFont(font);
		g.setColor(0xffffff);
		for(int p = 0; p <  textPages[3+i].size(); p ++)
		{
			g.drawString((String)textPages[3+i].elementAt(p), 8, 10 + h*(p+1), Graphics.BASELINE | Graphics.LEFT);
		}
	}
	
	// Splits at "_" or where the line gets wider than maxWidth
	public Vector wrapText(Font font, String string,int maxWidth)
	{
		Vector lines = new Vector();		
		String key = "_";
		int beginIndex = 0;
		int endIndex = 0;
		int charCount = 0;
		
		lines.removeAllElements();
		// charCount counts the characters from beginIndex up to i. A "_" ends the line before it,
		// and the next line starts after it. An overflow ends the line before the overflowing
		// character, which then starts the next line. The last character always ends the final
		// line and is included in it. "ab_cd" gives "ab" and "cd"; an empty string gives no lines.
		for (int i = 0; i < string.length(); i++)
		{					
			charCount ++;
			
			if (i >= string.length() - 1 || string.substring(i, i + 1).equals(key) || font.substringWidth(string, beginIndex, charCount) > maxWidth)
			{
				if (i >= string.length() - 1)
				{
					endIndex = i + 1;
				}
				else
				{
					endIndex = i;
				}
				
				lines.addElement(string.substring(beginIndex, endIndex));
				
				if (string.substring(i,i+1).equals(key))
				{
					beginIndex = i+1;	
				}
				else
				{
					beginIndex = i;
				}
				charCount = 1;
			}
		}
							
		return lines;
	}
	
	/**
	 * One item per row at (fontHeight + 2) * (z + 1), with the selected item in yellow.
	 */
	public void drawPauseMenu(Graphics g)
	{
		for (int z = 0; z < pauseMenuItems.length; z ++)
		{ 
			if (menuIndex == z)
			{
				g.setFont(font);
				g.setColor(0xffff00);
				g.drawString(pauseMenuItems[z], screenWidth>>1, (fontHeight + 2) *(z+1), Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				g.setFont(font);
				g.setColor(0xffffff);
				g.drawString(pauseMenuItems[z], screenWidth>>1, (fontHeight + 2) * (z+1), Graphics.TOP | Graphics.HCENTER);
			}
		}
		g.setColor(0xffffff);
        g.drawString(confirmLabel, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(resumeLabel, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Draws the visible window of mapData. mtx and mty are the first tile column and row. screenX
	 * and screenY are Java remainders of the non-positive camera offset, so they are zero or
	 * negative: cameraOffsetX -580 gives column 41 and a shift of -6 px. The loops cover up to 19
	 * columns and 23 rows, cut at the map edge.
	 */
	public void drawMapTiles(Graphics g)
	{
		// This translation stays in effect for everything drawn until drawHud reverses it.
		g.translate(offsetX, offsetY);
		int mtx = -cameraOffsetX / tileSize;
		int mty = -cameraOffsetY / tileSize;
		int mx = mtx >> 1;
		int my = mty >> 1;
		int screenX = cameraOffsetX % tileSize;
		int screenY = cameraOffsetY % tileSize;
		int baseTile = 0;		
		int vCount = viewHeight / tileSize + 1;
		int hCount = viewWidth / tileSize + 1;
		int verticalLimit = Math.min(vCount + 2, mapData.length - mty);
		int horizontalLimit = Math.min(hCount + 1, mapData[0].length - mtx);		
		short columnOffset = 0;
		int frameIndex = 0;
		g.drawImage(mapBackground, 0, 0, Graphics.TOP | Graphics.LEFT);	
		drawObjects(g);
		int j = 0;	
		int i = 0;		
		int tileMargin = 0;
		int spriteMargin;
		int tileValue;
		
		// On level 0, tile 11 cycles through images 10 to 13, one per tick.
		if (currentLevel == 0)
		{
			for (j = 0; j < verticalLimit; ++j)
			{
				for (i = 0; i < horizontalLimit; i++) 
				{
					spriteMargin = tileSize*i+screenX;
					tileMargin = tileSize*j+screenY;
					tileValue = Math.abs(mapData[j + mty][i + mtx]);	
					if (tileValue > 0
					&& tileValue < 100)
					{
						if (tileValue == 11)
						{
							columnOffset = 10;
							directGraphics.drawImage(mapTiles[columnOffset + (frameCounter)%4], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						}
						else
						{
							directGraphics.drawImage(mapTiles[tileValue-1], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						}
					}
				}
			}
		}
		else
		{
			for (j = 0; j < verticalLimit; ++j)
			{
				for (i = 0; i < horizontalLimit; i++) 
				{
					spriteMargin = tileSize*i+screenX;
					tileMargin = tileSize*j+screenY;
					tileValue = Math.abs(mapData[j + mty][i + mtx]);	
					if (tileValue > 0
					&& tileValue < 100)
					{
						// Tiles 21 and 22 step through four images, each held for two ticks, at
						// offsets 0, +4, +2 and +6 from their own image: tile 21 shows 20, 24, 22,
						// 26.
						if (tileValue == 21
						|| tileValue == 22)
						{										
							frameIndex = (frameCounter)%8/2;
							
							switch (frameIndex) 
							{
								case 0:
									baseTile = tileValue-1;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;
								case 1:
									baseTile = tileValue-1+4;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;
								case 2:
									baseTile = tileValue-1+2;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;
								case 3:
									baseTile = tileValue-1+6;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;
							}
						}
						else if (tileValue == 23
						|| tileValue == 24)
						{
							// Tiles 23 and 24 use offsets 0, +4, -2 and +2, so tile 23 shows 22,
							// 26, 20, 24.
							frameIndex = (frameCounter)%8/2;
							
							switch (frameIndex) 
							{
								case 0:
									baseTile = tileValue-1;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;
								case 1:
									baseTile = tileValue-1+4;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;											
								case 2:
									baseTile = tileValue-1-2;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;
								case 3:
									baseTile = tileValue-1+2;
									directGraphics.drawImage(mapTiles[baseTile], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
									break;
								default:
									break;
							}
						}
						else
						{
							// On level 2, tiles 48 to 56 use images 29 to 37, and tile 44 cycles
							// through images 43 to 46.
							if (currentLevel == 2
							&& tileValue >= 48
							&& tileValue <= 56)
							{
								columnOffset = 18;
								directGraphics.drawImage(mapTiles[tileValue-1-columnOffset], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
							}
							else if (currentLevel == 2
							&& tileValue == 44)
							{
								columnOffset = (short)((frameCounter)%4);
								directGraphics.drawImage(mapTiles[tileValue-1+columnOffset], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
							}
							else
							{
								directGraphics.drawImage(mapTiles[tileValue-1], spriteMargin, tileMargin, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);	
							}
						}
					}
				}
			}
		}
		
		// Platforms are drawn after the tiles, so they appear on top of them.
		drawPlatforms(g);
	}
	
	/**
	 * Objects flagged 1, or more than 240 px from the player in x or y, are skipped. The type is
	 * taken as an absolute value, so a spent switch with type -6 still draws in its raised form.
	 */
	private void drawObjects(Graphics g)
	{
		int sequenceSize = 0;
		for (int i = 0; i < objectData.length; i += 4)
		{
			if (objectData[i] == 1 
			|| Math.abs(objectData[i+2] - player.posX) >= 240	
			|| Math.abs(Math.abs(objectData[i+3]) - player.posY) >= 240)
			{
			
			}
			else
			{
				sequenceSize = Math.abs(objectData[i+1]);
				
				// Types 0 to 3 use the image of the same index; types 1 and 2 also get a flash at
				// a random offset of 0 to 13 px.
				if (sequenceSize <= 3)
				{
					g.drawImage(thingSprites[sequenceSize], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3], Graphics.TOP | Graphics.LEFT);
					
					if (sequenceSize == 1 || sequenceSize == 2)
					{
						g.drawImage(flashSprites[(frameCounter%6)/2], cameraOffsetX + objectData[i+2] + Math.abs(random.nextInt()%14), cameraOffsetY + objectData[i+3] + Math.abs(random.nextInt()%14), Graphics.TOP | Graphics.LEFT);
					}
				}
				else if (sequenceSize == 4)
				{
					g.drawImage(thingSprites[4+currentLevel], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3], Graphics.TOP | Graphics.LEFT);
				}
				else if (sequenceSize == 5)
				{
					// Ping-pong animation: frameCounter % 10 values 0 to 4 pick images 16 to 20,
					// and values 5 to 9 pick images 20 down to 16.
					sequenceSize = frameCounter%10;
			
					if (sequenceSize < 5)
					{
						g.drawImage(thingSprites[16 + sequenceSize], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3], Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.drawImage(thingSprites[25 - sequenceSize], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3], Graphics.TOP | Graphics.LEFT);
					}
				}
				else if (sequenceSize == 6
				|| sequenceSize == 106)
				{
					// After checkPickups sets doorTimer to 1 and the type to 106, image 7 rises
					// one pixel per paint from one tile down. At doorTimer 14 the type becomes -6,
					// so later paints draw it fully raised through the negative branch.
					if (doorTimer > 0 && doorTimer <= 14
					&& sequenceSize == 106
					)
					{
						if (doorTimer == 14) objectData[i+1] = -6;
						g.drawImage(thingSprites[7], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3] + tileSize - doorTimer, Graphics.TOP | Graphics.LEFT);
						g.drawImage(flashSprites[(frameCounter)%3], cameraOffsetX + objectData[i+2] + Math.abs(random.nextInt()%14), cameraOffsetY + objectData[i+3] + tileSize - doorTimer + Math.abs(random.nextInt()%14), Graphics.TOP | Graphics.LEFT);
						doorTimer ++;
					}
					else if (objectData[i+1] < 0)
					{
						g.drawImage(thingSprites[7], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3] , Graphics.TOP | Graphics.LEFT);
						g.drawImage(flashSprites[(frameCounter)%3], cameraOffsetX + objectData[i+2] + Math.abs(random.nextInt()%14), cameraOffsetY + objectData[i+3] + Math.abs(random.nextInt()%14), Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(thingSprites[8], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3] + tileSize, Graphics.TOP | Graphics.LEFT);
				}
				else if (sequenceSize == 7)
				{
					g.drawImage(thingSprites[7], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3] - tileSize, Graphics.TOP | Graphics.LEFT);
					g.drawImage(flashSprites[(frameCounter%6)/2], cameraOffsetX + objectData[i+2] + Math.abs(random.nextInt()%14), cameraOffsetY + objectData[i+3] - tileSize + Math.abs(random.nextInt()%14), Graphics.TOP | Graphics.LEFT);
				}
				else if (sequenceSize == 8)
				{
					for (int j = 0; j < 3; j ++)
					{
						g.drawImage(thingSprites[11 + j], cameraOffsetX + objectData[i+2] + tileSize * (j-1), cameraOffsetY + objectData[i+3], Graphics.TOP | Graphics.LEFT);
					}
				}
				else if (sequenceSize == 9)
				{
					// A door being opened (trapTimer from 1 up to 42) slides its three stacked
					// images up one pixel per paint. When trapTimer reaches 42, the object is
					// flagged used, its type is set to -9 and trapTimer is cleared.
					if (trapTimer >= 0
					&& trapTimer < segmentLength)
					{
						for (int j = 0; j < 3; j ++)
						{
							g.drawImage(thingSprites[9], cameraOffsetX + objectData[i+2], cameraOffsetY + objectData[i+3] + tileSize * j - trapTimer , Graphics.TOP | Graphics.LEFT);
						}
						if (trapTimer > 0)
						{
							// shake the screen while the door opens
							if (trapTimer % 2 == 0)
							{
								g.translate(0,-1);
							}
							else
							{
								g.translate(0,1);
							}
						}
						if (trapTimer > 0) trapTimer ++;
					}
					else if (trapTimer == segmentLength)
					{
						objectData[i] = 1;
						objectData[i + 1] = -9;
						trapTimer = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Records out of range are skipped. Types below 2 (including -1), type 2 and type 3 use images
	 * 0, 1 and 2. A counting type 13 shows image 3 or 4 when its counter is 2 or 1, and a
	 * collapsed type 23 shows image 4 or 3 for the same counts.
	 */
	private void drawPlatforms(Graphics g)
	{
		for (int i = 0; i < platformData.length; i += 6)
		{
			if (Math.abs(platformData[i + 1] - player.posX) >= 240	
			||  Math.abs(platformData[i + 2] -  player.posY) >= 240)
			{
		
			}
			else
			{
				if (platformData[i] < 2)
				{
					directGraphics.drawImage(platformSprites[0], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				else if (platformData[i] == 2)
				{
					directGraphics.drawImage(platformSprites[1], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				else if (platformData[i] == 3)
				{
					directGraphics.drawImage(platformSprites[2], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				else if (platformData[i] == 3 + 10)
				{
					if (platformData[i + 5] == 2)
					{
						directGraphics.drawImage(platformSprites[3], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
					else if (platformData[i + 5] == 1)
					{
						directGraphics.drawImage(platformSprites[4], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
					else
					{
						directGraphics.drawImage(platformSprites[2], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
				else if (platformData[i] == 23)
				{
					if (platformData[i + 5] == 2)
					{
						directGraphics.drawImage(platformSprites[4], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
					else if (platformData[i + 5] == 1)
					{
						directGraphics.drawImage(platformSprites[3], cameraOffsetX + platformData[i + 1], cameraOffsetY + platformData[i + 2], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
				}
			}
		}
	}
	
	
	/**
	 * The hint box is five font heights wide, centred, and starts 5 px below the middle of the
	 * screen. Its height grows with the wrapped lines: 4 px plus h + 1 per line.
	 */
	private void drawMessageBox(Graphics g)
	{
		Vector wrapped = new Vector();
		int squareSize = 5 * font.getHeight();
		int squareX = (screenWidth - squareSize)>>1;
		int squareY = (screenHeight>>1) + 5;
		wrapped = wrapDialog(hintMessage, squareSize,  font);
		int squareHeight = 4 + (font.getHeight() + 1) * wrapped.size(); 
		
		g.setColor(0xffffff);
		g.fillRect(squareX - 2, squareY - 2, squareSize + 4, squareHeight);
		g.setColor(0x50);
		g.fillRoundRect(squareX - 1, squareY - 1, squareSize + 2, squareHeight - 2, 5, 5);
		g.setColor(0xffffff);
		g.setFont(font);
		
		for (int i = 0; i < wrapped.size(); i ++)
		{
			g.drawString(wrapped.elementAt(i).toString(), squareX , squareY + i * (font.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Undoes the view translation so the HUD uses screen coordinates, then blacks out the 20 px
	 * bars above and below the view. Items 1 and 2 show image 10 as an empty slot when missing;
	 * the key appears only while it is held; the relics of the three levels sit 16 px apart at the
	 * right.
	 */
	public void drawHud(Graphics g)
	{
		g.translate(-offsetX, -offsetY);
		
		g.setFont(font);
		g.setColor(0x0);
		g.fillRect(0, 0, screenWidth,  offsetY);
		g.fillRect(0, screenHeight - offsetY, screenWidth,  offsetY);
		
		g.setColor(0xffffff);
		g.drawImage(thingSprites[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString("" + playerItems[0], 16, 0, Graphics.TOP | Graphics.LEFT);
		
		if (playerItems[1] > 0)
		{
			g.drawImage(thingSprites[1], 30, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(thingSprites[10], 30, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (playerItems[2] > 0)
		{
			g.drawImage(thingSprites[2], 50, 0, Graphics.TOP | Graphics.LEFT);
		}	
		else
		{
			g.drawImage(thingSprites[10], 50, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (playerItems[3] > 0)
		{
			g.drawImage(thingSprites[3], 70, 0, Graphics.TOP | Graphics.LEFT);
		}	
		for (int i = 0; i < 3; i ++)
		{
			if (playerItems[6 + i] > 0)
			{
				g.drawImage(thingSprites[4 + i], screenWidth - (3 - i) * 16, 0,  Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g.drawImage(thingSprites[17], screenWidth - 20, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

		g.drawString(""+playerItems[5], screenWidth - 20, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(menuLabel, 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Facing forward draws the frame as stored, and facing back draws it mirrored. Frames 15 and
	 * 16 also draw the attack spark ahead of the player, 25 px right or 40 px left of the
	 * frame-offset anchor.
	 */
	public void drawPlayer(Graphics g)
	{
		if (player.direction == directionForward)
		{
			drawFrame(g, player.screenX, player.screenY, 0, player.frame, Graphics.HCENTER | Graphics.BOTTOM);	
		}
		else if (player.direction == directionBackward)
		{
			drawRegion(g, player.screenX, player.screenY, 0, player.frame, Graphics.HCENTER | Graphics.BOTTOM, 2);	
		}
		
		if (player.frame == 15 
		|| player.frame == 16)
		{
			if (player.direction == directionForward)
			{
					g.drawImage(attackSprites[player.frame - 15], player.screenX - player.frameOffsets[player.frame] + 25, player.screenY + 5, Graphics.HCENTER | Graphics.BOTTOM);
			}
			else
			{
					g.drawImage(attackSprites[player.frame - 15], player.screenX - player.frameOffsets[player.frame] - 40, player.screenY + 5, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}
	
	/**
	 * actionTimer values 5 to 1 pick frames 0 to 7 of sheet 4. The later pairs are drawn as a top
	 * part 30, 44 or 50 px above a bottom part. Values 149 to 145 select the same frames.
	 */
	public void drawPlayerAction(Graphics g)
	{
		if (actionTimer == 149 || actionTimer == 5)
		{
			g.drawImage(characterFrames[4][0], player.screenX, player.screenY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else if (actionTimer == 148 || actionTimer == 4)
		{
			g.drawImage(characterFrames[4][1], player.screenX, player.screenY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else if (actionTimer == 147 || actionTimer == 3)
		{
			g.drawImage(characterFrames[4][2], player.screenX, player.screenY - 30, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(characterFrames[4][3], player.screenX, player.screenY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else if (actionTimer == 146 || actionTimer == 2)
		{
			g.drawImage(characterFrames[4][4], player.screenX, player.screenY - 44, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(characterFrames[4][5], player.screenX, player.screenY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else if (actionTimer == 145 || actionTimer == 1)
		{
			g.drawImage(characterFrames[4][6], player.screenX, player.screenY - 50, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(characterFrames[4][7], player.screenX, player.screenY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
	
	public void drawPlayerSprite(Graphics g)
	{
		// This shift does not build up, because updateCamera rewrites screenY before each draw.
		if (player.frame == 2)
		{
			player.screenY -=  7;
		}
			
		if (player.direction == directionBackward)
		{
			drawRegion(g, player.screenX, player.screenY, 1, player.frame, Graphics.HCENTER | Graphics.BOTTOM, 2);	
		}
		else if (player.direction == directionForward)
		{
			drawFrame(g, player.screenX, player.screenY, 1, player.frame, Graphics.HCENTER | Graphics.BOTTOM);	
		}
	}
	
	/**
	 * Entities more than 240 px from the player in x or y are not drawn. A stunned entity also
	 * gets the sheet 5 overlay, frame frameCounter % 8, placed on top of its current frame image.
	 */
	public void drawEntities(Graphics g)
	{
		for (int i = 0; i < entities.length; i++)
		{ 
			if (Math.abs(entities[i].posX - player.posX) >= 240	
			|| Math.abs(entities[i].posY - player.posY) >= 240)
			{
			
			}
			else
			{
				if (entities[i].direction == directionBackward)
				{
					drawRegion(g, entities[i].screenX, entities[i].screenY, entities[i].mode, entities[i].frame, Graphics.HCENTER | Graphics.BOTTOM, 2);	
				}
				else if (entities[i].direction == directionForward)
				{
					drawFrame(g, entities[i].screenX, entities[i].screenY, entities[i].mode, entities[i].frame, Graphics.HCENTER | Graphics.BOTTOM);	
				}
				if (entities[i].stunTicks > 0)
				{
					drawFrame(g, entities[i].screenX, entities[i].screenY-characterFrames[entities[i].mode][entities[i].frame].getHeight(), 5, frameCounter % 8, Graphics.HCENTER | Graphics.BOTTOM);	
				}
			}
		}
	}
	
	/**
	 * On the win screen the credits stay up until creditScroll has passed every line. After that,
	 * and always on the lose screen, the event image and the menu label are drawn.
	 */
	public void drawScreenImage(Graphics g, Image image)
	{
		if (screenState == winDisplayState)
		{
			if (creditLines != null && creditLines.size() > 0 
			&& creditScroll < creditLines.size() )
			{
				drawTextLine(g, (screenWidth - 216)>>1, 40, 18, 18);
				g.setColor(0x0fffff);
				g.setFont(font);
				g.drawString("任意键继续", screenWidth>>1, screenHeight - 2, Graphics.HCENTER |  Graphics.BOTTOM);
				return;
			}
		}
			
		g.drawImage(image, (screenWidth >> 1), (screenHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);	
				
		g.setColor(0x00ff00);
		g.drawString(menuLabel, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Draws up to l credit lines starting at creditScroll, one font height plus 1 px apart from y
	 * = j.
	 */
	private void drawTextLine(Graphics g, int i, int j, int f, int l)
	{
		int startY = f * font.getHeight() ;
		int maxChars = 4 + (font.getHeight() + 1) * l;
		
		g.setColor(0xffffff);
		g.setFont(font);
		
		for (int e = 0; e < Math.min(l, creditLines.size() - creditScroll); e ++)
		{
			g.drawString(creditLines.elementAt(creditScroll + e).toString(), i + 2 , j + e * (font.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Each tick runs one state step, sleeps for whatever is left of frameDelay, then repaints. A
	 * tick that runs longer than frameDelay is not delayed further.
	 */
	public void run()
	{
		try
		{
		while(Thread.currentThread() == gameThread)
		{
			frameStartTime = System.currentTimeMillis();
			switch(screenState){
				case noState:
					changeState(introState);
					break;
				case introState:
					frameCounter ++;
					// The intro and box screens each stay for 21 ticks.
					if (frameCounter > 20) changeState(boxState);
					break;
				case boxState:
					frameCounter ++ ;
					if (frameCounter> 20) changeState(menuState);
					break;
				case menuState:
					// frameCounter is 0 only on the first menu tick after changeState, so the menu
					// track starts once.
					if(frameCounter == 0)
					{
						try
						{
						stopMusic();
						playMusic("Menu", 1);
						}
						catch (Exception e)
						{
							
						}
					}
					fadeProgress += 5;
					frameCounter ++ ;

					break;
				case quitState:
					stopMusic();
					BoneMIDlet.shutdown();
					break;
				case prologueState:
					frameCounter ++;
					// The crawl ends 30 ticks after 20 ticks per line have passed; each key press
					// adds 40 ticks.
					if (frameCounter > textPages[2].size() * 20 + 30) changeState(dialogState);
					break;
				case dialogState:
					frameCounter++;
					break;
				case winDisplayState:
					if (creditLines == null) break;
					// Credits advance by one line every 20 ticks after the first 20, but only
					// while frameCounter is positive.
					if (creditLines.size() > 0 && creditScroll < creditLines.size() && 
					frameCounter%20==0 && frameCounter>20) creditScroll ++;
					if(frameCounter > 0) frameCounter ++;
					break;
				case loadingState:
					frameCounter ++;
					// The stage is built at tick 3, after the loading screen has been painted, and
					// play starts after tick 5.
					if (frameCounter == 3) loadStage();
					else if (frameCounter > 5) changeState(gameplayState);
					break;
				case gameplayState:
					
					if (paused)
						break;
					
					// The camera is refreshed again after all movement so that paint uses the
					// final positions.
					updateCamera();
					updateBackground();
					updateEntities();
					player.step();
					updatePlatforms();	
					// Falling is checked only when no platform carried the player; otherwise the
					// platform has already set posY.
					if (triggerActive == 0)
					player.checkFall();
					updateCamera();
					
					// Pickups and doors are not checked while the player is dying.
					if (player.mode != player.modeDie)
					checkPickups();
						
					// Once player.finished is set, a key press costs a life. With lives left the
					// stage restarts through resetStage, which clears inputKey, so one press costs
					// one life; at 0 lives the lose screen follows.
					if(!player.finished)
					actionTimer = Math.max(0, --actionTimer);
					
					if(!player.finished)
					{
						handleGameplayInput();
					}
					else if(player.finished  && inputKey != 0)
					{
						playerItems[0] --;
						if (playerItems[0] > 0)
						{
							resetStage();						
						}
						else if (playerItems[0] <= 0)
						{	
							changeState(loseState);						
						}
					}
					
					if (tickCounter > 0)
					{
						tickCounter ++;
					}
					
					if (tickCounter > 50)
					{
						tickCounter = 0;
					}
					
					// A hint shows for maxCounter ticks; then the flag drops and the timer is
					// reset for the next hint.
					if (messageTimer > 0 && showMessage)
					{
						messageTimer --;
					}
					else
					{
						showMessage = false;
						messageTimer = maxCounter;
					}
					frameCounter ++;
					break;
				default:
					break;
			}
			// Sleeps only for the part of frameDelay that the tick did not use.
			if (System.currentTimeMillis() - frameStartTime < frameDelay)
			{
				try
				{
					Thread.sleep(frameDelay - (System.currentTimeMillis() - frameStartTime));
				}
				catch(Exception x)
				{
				System.out.println("sleep error");
				x.printStackTrace();
				}
			}
			this.repaint();
		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Centres the player in the view and clamps at the map edges. Example: viewWidth 240, mapWidth
	 * 1400 and posX 700 give screenX 120 and cameraOffsetX -580. posX 1350 gives
	 * cameraOffsetX -1160 and screen x 190.
	 */
	public void updateCamera()
	{
		if(player.posX > (viewWidth / 2) && mapWidth - player.posX > viewWidth / 2)
		{
			player.screenX = viewWidth / 2;
			cameraOffsetX = player.screenX - player.posX;
		}
		else if(player.posX <= viewWidth / 2)
		{		
			cameraOffsetX = 0;
			player.screenX = player.posX;
		}
		else if(mapWidth - player.posX <= viewWidth / 2)
		{	
			cameraOffsetX = viewWidth - mapWidth;
			player.screenX = cameraOffsetX + player.posX;
		}
		if(player.posY > (viewHeight / 2) && mapHeight - player.posY > viewHeight / 2)
		{
			player.screenY = viewHeight / 2;
			cameraOffsetY = player.screenY - player.posY;
		}
		else if(player.posY <= viewHeight / 2)
		{	
			cameraOffsetY = 0;
			player.screenY = player.posY; 
		}
		else if(mapHeight - player.posY <= viewHeight / 2)
		{		
			cameraOffsetY = viewHeight - mapHeight;
			player.screenY = cameraOffsetY + player.posY; 	
		}
		// Entities use the same offset, so drawEntities can draw directly from their screenX and
		// screenY.
		for (int i = 0; i < entities.length; i ++)
		{
			if (entities[i] != null)
			{
				entities[i].screenX = entities[i].posX + cameraOffsetX;
				entities[i].screenY = entities[i].posY + cameraOffsetY;
			}
		}
	}

	/**
	 * Runs once per tick. It first keeps closed doors solid in mapData, then tests every unflagged
	 * object against a point derived from the player. Horizontally, posX minus the frame offset
	 * must be within one tile of the object's centre (x + 7). Vertically, posY - 21 must be within
	 * 28 px of y + 7, or 14 px when transformed. Example: an object at x 700 is reached with the
	 * point between 693 and 721.
	 */
	public void checkPickups()
	{
		int direction = player.posX - player.frameOffsets[player.frame];  		
		int j = player.posY - 21;
		int itemType;
	
		for (int i = 0; i < objectData.length; i += 4)
		{
			// keep the locked door solid until it has been opened
			if (objectData[i + 1] == 9 
			&& mapData[objectData[i + 3] / tileSize][objectData[i + 2] / tileSize] <= 0)
			{
				// The three cells under a closed door get 100, which blocks but is not drawn; once
				// the type is -9 they are cleared. mapData is reloaded from file for each stage,
				// so this check repeats every tick.
				for (int p = 0; p < 3; p ++)
				{
					mapData[objectData[i + 3] / tileSize + p][objectData[i + 2] / tileSize] = 100;
				}
			}
			else if (objectData[i + 1] == -9
			&& mapData[objectData[i + 3] / tileSize][objectData[i + 2] / tileSize] > 0)
			{
				for (int p = 0; p < 3; p ++)
				{
					mapData[objectData[i + 3] / tileSize + p][objectData[i + 2] / tileSize] = 0;
				}
			}
			
			if ((objectData[i] != 1) && Math.abs(direction - (objectData[i + 2] + 7)) <= tileSize){
				if((!transformed && Math.abs(j - (Math.abs(objectData[i + 3]) + 7)) < 2 * tileSize)
				|| (transformed && Math.abs(j - (Math.abs(objectData[i + 3]) + 7)) <= tileSize) )
				{
					// Negative types are spent and are ignored.
					if (objectData[i + 1] < 0) continue;
					itemType = Math.abs(objectData[i + 1]);
					// Types 0 to 5 are collected: the object is flagged 1 and its counter is
					// raised, and the switch below picks the message.
					if (itemType <= 5){
						objectData[i] = 1;
						playerItems[itemType]++;
						showMessage = true;
						
						switch(itemType)
						{
							case 0:
								hintMessage = "获得一次重生机会";
								break;
							case 1:
								hintMessage = "获得二段跳能力";
								break;
							case 2:
								hintMessage = "获得变身能力";
								break;
							case 3:
							// A second key is refused: the object is unflagged again so it stays
							// on the map, and the key count stays at 1.
							if (playerItems[3] > 1)
							{
								objectData[i] = 0;
								playerItems[3] = 1;
								hintMessage = "已有一把钥匙";
							}
							else
							{
								hintMessage = "拣到一把钥匙";
							}
								break;
							case 4:
								// Marks this level's relic for the HUD; playerItems[4], raised
								// above, is the count the altar checks.
								playerItems[6 + currentLevel] = 1;	
								if (currentLevel == 0)
								hintMessage = "获得月怒之锤";	
								else if (currentLevel == 1)
								hintMessage = "获得静逸之戒";	
								else if (currentLevel == 2)
								hintMessage = "获得祭祀之袍";	
								break;
							case 5:
								// Gems are traded in at 30: the 30th raises playerItems[5] to 30,
								// which becomes one extra life and a count of 0. Below 30 no
								// message is shown.
								if (playerItems[5] >= 30)
								{
									playerItems[0] ++;
									playerItems[5] -= 30;
									hintMessage = "获得一次重生机会";
								}
								else
								{
									showMessage = false;
								}
								break;
						}
					} 
					else if (itemType == 6)
					{			
						// A switch works once. Its type becomes 106 for the rising animation in
						// drawObjects, and activatePlatform starts the platform tied to its x
						// position.
						if (objectData[i + 1] > 0)
						{
							doorTimer = 1;
							objectData[i + 1] = 106;
							showMessage = true;
							hintMessage = "机关已打开";
							activatePlatform(i);
						}
					}
					else if (itemType == 7)
					{
						// Standing on a teleporter sets scrollSpeed to 5, which key 3 requires.
						// The message shows only on arrival, while the flag is still 0.
						scrollSpeed = 5;
						if (objectData[i] == 0)
						{
							showMessage = true;
							hintMessage = "传送器启动确认传送请按3";
						}
						objectData[i] = 2;
					}
					else if (itemType == 8)
					{
						// The altar ends the game with a win once three relics are held.
						if (playerItems[4] >= 3)
						{
							changeState(winDisplayState);
						}
						else
						{
							showMessage = true;
							hintMessage = "还没集齐神器不能开启祭坛";
						}
					}
					else if (itemType == 9)
					{
						// A closed door opens only with a key, which is used up. While trapTimer
						// runs, further touches are ignored.
						if (playerItems[3] < 1 && trapTimer == 0)
						{
							showMessage = true;
							hintMessage = "没钥匙，打不开";
						}
						else if (trapTimer == 0)
						{
							trapTimer = 1;
							playerItems[3] = 0;
						}
					}
				}
			}
		}
	}
	
	// A switch starts the platform that belongs to its x position
	public void activatePlatform(int index)
	{
		// Record k of platformData starts at index 6 * k. The switch's x coordinate must match
		// exactly; type 0 makes the record move horizontally and type 1 vertically.
		if (currentLevel == 0)
		{
			if (objectData[index + 2] == 1358)
			{
				platformData[0] = 0;
			}
			else if (objectData[index + 2] == 658)
			{
				platformData[6] = 1;
			}
			else if (objectData[index + 2] == 196)
			{
				platformData[12] = 1;
			}
		}
		else if (currentLevel == 1)
		{
			if (objectData[index + 2] == 845)
			{
				platformData[0] = 0;
			}
			else if (objectData[index + 2] == 336)
			{
				platformData[6] = 0;
			}
			else if (objectData[index + 2] == 1036)
			{
				platformData[12] = 1;
			}
			else if (objectData[index + 2] == 644)
			{
				platformData[18] = 1;
			}
		}
		else if (currentLevel == 2)
		{
			if (objectData[index + 2] == 1274)
			{
				platformData[0] = 0;
			}
			else if (objectData[index + 2] == 756)
			{
				platformData[6] = 0;
			}
			else if (objectData[index + 2] == 1386)
			{
				platformData[12] = 1;
			}
		}
	}
	
	/**
	 * Each entity advances first, then at most one of three cases applies. The player's position
	 * is corrected by the frame offset in the facing direction. A transformed player is never
	 * harmed by entities.
	 */
	public void updateEntities()
	{
		int directionX = player.posX - player.direction * player.frameOffsets[player.frame];
		int directionY = player.posY;
		
		for (int i = 0; i < entities.length; i ++)
		{
			entities[i].advance();
			
			// Stunned entities (state 2) count stunTicks down and become active (state 1) again
			// when it reaches 0. While it is positive, drawEntities draws the overlay from sheet
			// 5.
			if (entities[i].state == 2)
			{
				entities[i].stunTicks --;
				if (entities[i].stunTicks == 0)
				{
					entities[i].state = 1;
				}
			}
			else if (!transformed &&  entities[i].state == 1
			&& Math.abs(directionX - entities[i].posX) < tileSize + (tileSize>>1))
			{
				// && binds tighter than ||, so the wider window, from 27 px below to 45 px above
				// the player, applies only to mode 3 entities. Touching an active entity either
				// stuns it, if the player is attacking, or kills the player.
				if (Math.abs(directionY - entities[i].posY) < tileSize 
				|| entities[i].mode == 3
				&& entities[i].posY - directionY < 27 && directionY - entities[i].posY < 45)
				{
					// mode 4: the player is attacking
					if (player.mode == player.modeAttack)
					{
						entities[i].posX += player.direction * tileSize;
						entities[i].changeMode(2);
						// Stun time is stunSeconds turned into ticks. With frameDelay 100, a
						// value of 3 gives 30 ticks. The hit also knocks the entity one tile in
						// the player's facing direction.
						entities[i].stunTicks = (entities[i].stunSeconds * 1000/ (int)frameDelay);
					}
					else if (player.mode != player.modeDie)
					{
						player.setMode(player.modeDie);
					}
				}
			}
			else if (!transformed &&  entities[i].state == 0
			&& Math.abs(directionX - entities[i].posX) < tileSize
			&& (entities[i].mode == 7)
			&& entities[i].posY - directionY >= 0 && entities[i].posY - directionY <= tileSize)
			{
				// A mode 7 entity in state 0 kills a player standing within a tile horizontally
				// and up to one tile above it.
				if (player.mode != player.modeDie)
				{
					player.setMode(player.modeDie);
				}
			}
		}
	}
	
	/**
	 * Each record is first tested for carrying the player: posX must lie within 42 px to the right
	 * of its x, and posY between its y and y + maxSpeed. The record then moves by type: -1 is
	 * skipped, 0 moves horizontally, 1 vertically, 2 sinks under the player, and 3, 13 and 23 form
	 * a timed collapse. Types above 13 never carry the player, so a collapsed 23 lets the player
	 * fall through.
	 */
	public void updatePlatforms()
	{
		triggerActive = 0;
		
		for (int i = 0; i < platformData.length; i += 6)
		{
			if (platformData[i] <= 13
				&& player.posX <= platformData[i + 1] + segmentLength
				&& player.posX >= platformData[i + 1]
				&& player.posY >= platformData[i + 2]
				&& player.posY - player.maxSpeed <= platformData[i + 2])
			{
				if (player.mode == player.modeAttack
					|| player.mode == player.modeFall 
					|| player.mode == player.modeTurn 
					|| player.mode == player.modeForward 
					|| player.mode == player.modeReverse
					|| player.mode == player.modeStop
					|| player.mode == player.modeIdle
					|| player.mode == player.modeLand
					|| player.mode == player.modeRun
					|| player.mode == player.modeJump)
				{
					// In the listed modes the player is snapped to the platform top, and a jump or
					// fall becomes a landing.
					player.posY = platformData[i + 2];
					if (player.mode == player.modeJump
					|| player.mode == player.modeFall)
					{
						player.sequenceLength = 0;
						player.setMode(player.modeLand);
					}
					onPlatform = true;
				}
				triggerActive = 1;
			}
			else
			{
				onPlatform = false;
			}
			
			if (platformData[i] == -1)	
			{
				continue;
			}
			else if (platformData[i] == 0)
			{
				// x moves by the speed and carries a player standing on it; the sign flips once x
				// reaches [3] or [4].
				platformData[i + 1] += platformData[i + 5];
				if(onPlatform)
				{
					player.posX += platformData[i + 5];
				}
				
				if (platformData[i + 1] <= platformData[i + 3] || platformData[i + 1] >= platformData[i + 4])
				{
					platformData[i + 5] = -platformData[i + 5];
				}
			}
			else if (platformData[i] == 1)
			{
				// y is clamped back into the range [3] to [4] and the speed flips.
				platformData[i + 2] += platformData[i + 5];
				if (onPlatform)
				{
					player.posY += platformData[i + 5];
				}
				
				if (platformData[i + 2] < platformData[i + 3])
				{
					platformData[i + 2] = platformData[i + 3];
					platformData[i + 5] = -platformData[i + 5];
				}
				else if (platformData[i + 2] > platformData[i + 4])
				{
					platformData[i + 2] = platformData[i + 4];
					platformData[i + 5] = -platformData[i + 5];
				}
			}
			else if (platformData[i] == 2)
			{
				// Drops by [5] per tick under the player down to [4], carrying posY with it, and
				// rises back toward [3] when the player is off it.
				if (onPlatform && platformData[i + 2] <= platformData[i + 4])
				{
					platformData[i + 2] = Math.min(platformData[i + 2] + platformData[i + 5], platformData[i + 4]);
					player.posY = platformData[i+2];
				}
				
				if (!onPlatform && platformData[i + 2] >= platformData[i + 3])
				{
					platformData[i + 2] -= platformData[i + 5];
				}
			}
			else if (platformData[i]%10 == 3)
			{
				// Types 13 and 23 count [5] down by one per tick; a type 23 that reaches 0 returns
				// to the idle type 3.
				if (platformData[i + 5] != 0 && platformData[i] > 3)
				{
					platformData[i + 5]--;
					
					if (platformData[i] == 3 + 10
					&& platformData[i + 5] == 1)
					{
						// Timed platforms convert seconds to ticks: 1000 / frameDelay ticks per
						// second. With frameDelay 100 and a value of 2 that is 20 ticks. At a
						// count of 1, type 13 turns into 23 and the player is forced into modeFall.
						platformData[i + 5] = (platformData[i + 4]*1000/ (int)frameDelay);
						platformData[i] = 23;
						player.setMode(player.modeFall);
					}
					else if (platformData[i] > 3
					&& platformData[i] == 23
					&& platformData[i + 5] == 0)
					{
						platformData[i] = 3;
					}
				}
				
				// Stepping on an idle type 3 arms it as type 13 with [3] seconds of ticks;
				// stepping off before the collapse disarms it. Example: [3] of 2 gives 20, and the
				// collapse comes 19 ticks later, when the count reaches 1.
				if (onPlatform && platformData[i] == 3 && platformData[i + 5] == 0)
				{
					platformData[i + 5] = (platformData[i + 3] * 1000/ (int)frameDelay);
					platformData[i] = 13;
				}
				else if (!onPlatform && platformData[i] == 13 && platformData[i + 5] != 0)
				{
					platformData[i + 5] = 0;
					platformData[i] = 3;
				}
			}
		}
	}
	
	/**
	 * Clears input and scroll, frees the images of the state being left, loads what the new state
	 * needs, restarts frameCounter at 0 and asks for garbage collection.
	 */
	public void changeState(int newScreen)
	{
		inputKey = 0;
		scrollOffset = 0;
		
		switch(screenState)
		{
			case introState: 
				introImage = null;
				break;
			case boxState:
				boxImage = null;
				break;
			case menuState:
				logoImage = null;
				logoFrames[0] = null;
				logoFrames[1] = null;
				logoFrames[2] = null;
				logoFrames[3] = null;
				break;
			case winDisplayState:
				creditLines = null;
				break;
			case loseState:
				creditLines = null;
				break;
			case loadingState:
				// On leaving the loading screen, game images are loaded only if thingSprites,
				// characterFrames or platformSprites is null; leaving the dialog always reloads
				// them.
				if (thingSprites == null || characterFrames == null || platformSprites == null)
				{
					 loadGameImages();
				}
				break;
			case dialogState:
				expressionImages[0]=null;
				expressionImages[1]=null;
				expressionImages[2]=null;
				loadGameImages();
				break;
			case transitionState:
				playStateMusic();
				break;
			default:
				break;
		}
		
		switch(newScreen)
		{
			case introState: 
				introImage = ImageLoader.loadImage("first");
				break;
			case boxState:
				boxImage = ImageLoader.loadImage("box");
				break;
			case menuState:
				logoImage = ImageLoader.loadImage("logo");
				logoFrames[0] = ImageLoader.loadImage("logo_0");
				logoFrames[1] = ImageLoader.loadImage("logo_1");
				logoFrames[2] = ImageLoader.loadImage("logo_2");
				logoFrames[3] = ImageLoader.loadImage("logo_3");
				// Entering the menu takes the level tables from a new SpriteData; a game started
				// from the menu uses them unless loadGame overwrites them.
				SpriteData bs = new SpriteData();
				levelObjectData = bs.levelObjects;
				levelPlatformData = bs.levelPlatforms;
				fadeProgress = 0;
				break;
			case pauseMenuState:
				showMessage = false;
				break;
			case loseState:
				stopMusic();
				playMusic("E_D",-1);
				eventImage = null;
				eventImage = ImageLoader.loadImage("lost");
				break;
			case winDisplayState:
				fadeProgress = 0;
				creditLines = null;
				creditLines = wrapDialog(endingText, 216, font);
				showMessage = false;
				currentLevel = 0;
				eventImage = null;
				eventImage = ImageLoader.loadImage("win");
				frameCounter = 1;
				creditScroll = 0;
				stopMusic();
				playMusic("E_V",-1);
				break;
			case loadingState:
				stopMusic();
				playMissionMusic(nextLevel);
				break;
			case dialogState:
				for (int i = 0; i < expressionImages.length; i ++)
				{
					expressionImages[i] = ImageLoader.loadImage("expression" + String.valueOf(i));
				}
				break;
			case transitionState:
				stopMusic();
				break;
			default:
				break;
		}
		
		// Every state starts counting from 0.
		frameCounter = 0;
		
		// lastState is kept when entering transitionState from a menu, except when coming from
		// prologueState, so returning goes back to that menu.
		if (!(newScreen == transitionState
		&& ((lastState == pauseMenuState || lastState == menuState) && screenState != prologueState)))
		{
			lastState = screenState;
		}
		
		screenState = newScreen;	
		// Asks the VM to reclaim the images released above.
		System.gc();
	}
	
	/**
	 * Builds the stage for nextLevel. It resets the player, takes the level constants from
	 * SpriteData, points objectData and platformData at the stored level tables, places the player
	 * at spawn startIndex, and loads tiles and images. Each seven-int spawn record gives an entity
	 * its initial stunTicks, constructor argument, y, x (also minX), maxX, stunSeconds and step;
	 * 21 values give three entities.
	 */
	public void loadStage()
	{
		currentLevel = nextLevel;
		System.out.println("nowLevel="+currentLevel+"  nextLevel="+nextLevel);
		player.mode = player.modeIdle;
		player.finished = false;
		player.direction = directionBackward;
		transformed = false;
		SpriteData bs = new SpriteData();
		ladderTile = bs.ladderTiles[currentLevel];
		mapWidth = bs.frameSizes[currentLevel][0];
		mapHeight = bs.frameSizes[currentLevel][1];
		objectData = levelObjectData[currentLevel];
		platformData = levelPlatformData[currentLevel];
		stageSpawnData = bs.sequence[currentLevel];
		player.screenY = bs.spawnScreenY[startIndex];
		player.posY = bs.spawnY[startIndex];
		player.screenX = bs.spawnScreenX[startIndex];
		player.posX = bs.spawnX[startIndex];	
		
		loadMap(currentLevel);
		mapTiles = ImageLoader.loadTiles("map"+currentLevel, tileSize, tileSize);
		mapBackground = ImageLoader.loadImage("mapBg0");
		stageNameImage = ImageLoader.loadImage("stageName" + String.valueOf(currentLevel));
		entities = new Sequencer[stageSpawnData.length/7];
		
		// seven values per entity
		for (int i = 0; i < stageSpawnData.length; i += 7)
		{
			entities[i/7] = new Sequencer(stageSpawnData[i + 1]);
			entities[i/7].stunTicks = stageSpawnData[i];
			entities[i/7].screenX = stageSpawnData[i +3];		
			entities[i/7].posX = stageSpawnData[i + 3];
			entities[i/7].screenY = stageSpawnData[i +2];	
			entities[i/7].posY = stageSpawnData[i + 2];	
			entities[i/7].minX = stageSpawnData[i + 3];	
			entities[i/7].maxX = stageSpawnData[i + 4];
			entities[i/7].stunSeconds = stageSpawnData[i + 5];			
			entities[i/7].step = stageSpawnData[i + 6];				
		}
		
		bs = null;
		System.gc();
	}
	
	/**
	 * Loads each character sheet /res/<i>.png and its frame list; a sheet that fails to load is
	 * reported and left null. Then loads the object, platform, flash and attack tiles at their
	 * fixed sizes.
	 */
	public void loadGameImages()
	{
		thingSprites = null;
		platformSprites = null;
		new SpriteData();
		
		for (int i = 0; i < characterFrames.length; i++)
		{
			try
			{
				spriteSheets[i] = null;
				spriteSheets[i] = Image.createImage("/res/" + i + ".png");
			}
			catch (IOException e)
			{ 
				System.out.println("create image error in " + i);
				e.printStackTrace();
			}
			characterFrames[i] = null;
			characterFrames[i] = ImageLoader.loadSprites(i);
		}
		
		thingSprites = ImageLoader.loadTiles("thing" , tileSize, tileSize);
		platformSprites = ImageLoader.loadTiles("plat", segmentLength, 7);
		flashSprites = ImageLoader.loadTiles("diamondFlash", 4, 4);
		attackSprites = ImageLoader.loadTiles("attackSpark", 27, 24);
		System.gc();
	}
	
	/**
	 * Respawns after a death: the player returns to spawn startIndex facing forward, and stunned
	 * entities become active again. Objects and platforms keep their state, so collected items
	 * stay collected. Screen coordinates get world values here, and updateCamera corrects them.
	 */
	public void resetStage()
	{
		player.finished = false;
		player.mode = player.modeIdle;
		player.setMode(player.modeIdle);
		player.direction = directionForward;
		SpriteData bs = new SpriteData();
		player.screenY = bs.spawnY[startIndex];
		player.posY = bs.spawnY[startIndex];
		player.screenX = bs.spawnX[startIndex];
		player.posX = bs.spawnX[startIndex];
		
		for (int i = 0; i < entities.length; i ++)
		{
			if (entities[i].state == 2)
			{
				entities[i].stunTicks = 0;
				entities[i].state = 1;
			}
		}
		
		transformed = false;
		actionTimer = 0;
		inputKey = 0;
	}
	
	/**
	 * Any key while paused only resumes play, restarting the music for the state or for the menu
	 * the screen was opened from. Otherwise the key is handled according to screenState.
	 */
	public void keyPressed(int keyCode)
	{
		inputKey = keyCode;
		gameAction = this.getGameAction(keyCode);
		if(paused)
		{
				paused = false;
				 if (screenState == gameplayState
				 || screenState == pauseMenuState
				 || (lastState == pauseMenuState
				 && (screenState == helpState
				 || screenState == optionState
				 || screenState == serviceState))
				 || screenState == loadingState)
				 {
					playMusic("Mission", -1);
				 }
				 else if (screenState == winDisplayState)
				 {
					 playMusic("E_V", 1);
				 }
				 else if(screenState == loseState)
				 {
					 playMusic("E_D", 1);
				 }
				 else if (screenState == menuState || lastState == menuState && (  screenState == helpState || screenState == optionState || screenState == serviceState))
					{
						playMusic("Menu", 1); 
					}
			return; 
		}
		
		// Soft and select keys give negative codes: 6 is the left soft key, 7 the right soft key, 5 the select key
		switch(screenState){
			case menuState:
				fadeProgress = 0;
				// The selection wraps at both ends.
				if (gameAction == UP || gameAction == LEFT)
				{
					menuIndex --;
					if (menuIndex < 0) menuIndex = mainMenuItems.length - 1;
				}
				else if (gameAction == DOWN || gameAction == RIGHT)
				{
					menuIndex ++;
					if (menuIndex > mainMenuItems.length - 1) menuIndex = 0;
				}
				else if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 5 || Math.abs(keyCode) == Canvas.KEY_NUM5)
				{
					switch (menuIndex)
					{
					case 0:
						// New game: 3 lives and all other counters cleared, level 0 at spawn 4.
						// The first dialog entry is wrapped to 205 px and the prologue starts.
						for (int i = 1; i < playerItems.length; i ++)
							playerItems[i] = 0;
						playerItems[0] = 3;
						currentLevel = 0;
						nextLevel = 0;
						startIndex = 4;
						prepareDialog(dialogTexts[dialogIndex],205);
						changeState(prologueState);
						break;
					case 1:
						// Load game: the same defaults are set first, so a missing record still
						// starts level 0 from the loading screen.
						for (int i = 1; i < playerItems.length; i ++)
							playerItems[i] = 0;
						playerItems[0] = 3;
						currentLevel = 0;
						nextLevel = 0;
						startIndex = 4;
						loadGame();
						changeState(loadingState);
						break;
					case 2: changeState(helpState); break;
					case 3: changeState(optionState); break;
					case 4: changeState(serviceState); break;
					case 5: changeState(quitState); break;
					}
				}
				break;
			case missionState:
				// Key 6 loads the save and plays; key 7 goes back.
				if (Math.abs(keyCode) == 6)
				{
					loadGame();
					changeState(gameplayState);
				}
				else if (Math.abs(keyCode) == 7)
					changeState(lastState);
				break;
			case optionState:
				if (gameAction == LEFT || gameAction == RIGHT)
				{
					// Toggling restarts the music for the screen behind the options; turning sound
					// off ends in playMusic's stop branch.
					soundEnabled = !soundEnabled;
					stopMusic();
					playStateMusic();
				}
				
				if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 5)
				{
					changeState(lastState); 
				}
				break;
			case helpState:
			case serviceState:
			{
				if (gameAction == UP)
				{
					// UP scrolls back toward 0 in 20 px steps. DOWN moves 20 px further, at most
					// 40 px past scrollLimit, and only when the page is longer than the view.
					scrollOffset = Math.min(0, scrollOffset + 20);
				}
				
				if (gameAction == DOWN && scrollLimit < 0)
				{
					scrollOffset = Math.max(scrollLimit - 40, scrollOffset - 20);
				}
				
				if (Math.abs(keyCode) == 7)
				{
					scrollOffset = 0;
					changeState(lastState); 
				}
			}
			break;
			case quitState: changeState(quitState); break;
			case prologueState:
				// A key press fast-forwards the crawl by 40 ticks.
				frameCounter += 40;
				break;
			case loseState:
				// Any key on the lose screen restores 3 lives and clears the gems; only key 6
				// returns to the menu.
				playerItems[0] = 3;
				playerItems[5] = 0;
				if (Math.abs(keyCode) == 6)
					changeState(menuState); 
				break;
			case winDisplayState:
				// Keys first page through the credits one line at a time; key 6 returns to the
				// menu only after the last line.
				if (creditLines.size() > 0 && creditScroll < creditLines.size())
				{
					creditScroll ++;
					break;
				}
				if (Math.abs(keyCode) == 6)
					changeState(menuState);
				break;
			case dialogState:
				// Each key moves on by three lines. Past the end, the next entry is wrapped; after
				// the last entry the loading screen starts the stage.
				if (textScroll < dialogLines.size())
				{
					textScroll += 3;
					if  (textScroll >= dialogLines.size() && dialogIndex < dialogTexts.length)
					{
						dialogIndex ++;
						textScroll = 0;
						if (dialogIndex < dialogTexts.length)
						{
							prepareDialog(dialogTexts[dialogIndex],205);
						}
						else
						{
							dialogIndex = 0;
							textScroll = 0;
							changeState(loadingState);
						}
					}
				}
				break;
			case pauseMenuState:
				if (gameAction == UP || gameAction == LEFT)
				{
					menuIndex --;
					if (menuIndex < 0) menuIndex = pauseMenuItems.length - 1;
				}
				else if (gameAction == DOWN || gameAction == RIGHT)
				{
					menuIndex ++;
					if (menuIndex > pauseMenuItems.length - 1) menuIndex = 0;
				}
				else if (Math.abs(keyCode) == 7)
					changeState(gameplayState);
				else if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 5 || Math.abs(keyCode) == Canvas.KEY_NUM5)
				{
					switch (menuIndex)
					{
					case 0:
						// Returning to the main menu resets lives to 3 and gems to 0.
						playerItems[0] = 3;
						playerItems[5] = 0;
						changeState(menuState);
						break;
					case 1: changeState(helpState); break;
					case 2: changeState(optionState); break;
					case 3: changeState(serviceState); break;
					case 4: changeState(quitState); break;
					}
				}
				break;
			case gameplayState:
				// During play only key 6 is handled here; movement keys are read each tick from
				// gameAction by handleGameplayInput.
				if (Math.abs(keyCode) == 6)
					changeState(pauseMenuState);
				break;
				
			default:
					break;
		}
	}
	
	/**
	 * Releasing any key clears the held action and stops air steering and the double jump, so the
	 * tick sees no input until the next press.
	 */
	public void keyReleased(int keyCode)
	{
		inputKey = 0;
		gameAction = 0;
		player.steering = false;
		player.doubleJump = false;
	}
	
	// Player mode values are the ones used by PathWalker.setMode
	public void handleGameplayInput()
	{		
		// Reads the held gameAction once per tick. The default branch also runs when no key is
		// held, which is how walking stops and climbing pauses on the ladder.
		switch (gameAction)
		{
			case UP:
				if (!transformed)
				{
					// The ladder tile is checked one row above the player's feet for UP, and in the
					// player's own cell for DOWN.
					if (mapData[player.posY / tileSize - 1][player.posX / tileSize] == ladderTile)
					{
						player.setMode(player.modeClimbUp);
					}
					else if (player.blocked > 0)
					{
						// Each tick with UP held lowers a positive blocked count instead of
						// jumping.
						player.blocked --;
					}
					else if (player.mode == player.modeJump && playerItems[1] > 0)
					{
						// Holding UP during a jump with the double-jump item sets doubleJump;
						// keyReleased clears it.
						player.doubleJump = true;
					}
					else if (player.mode != player.modeJump)
					{
						player.setMode(player.modeJump);
					}
				}
				break;
			case LEFT:
				player.direction = directionBackward;
				// In the air, LEFT and RIGHT only steer. On the ground they start walking, unless
				// the player is on a ladder or already on the first frame of limitRoute.
				if (player.mode == player.modeJump
				|| player.mode == player.modeFall)
				{
					player.steering = true;
				}
				else if (player.frame != player.limitRoute[0]
				&& player.mode != player.modeOnLadder
				&& player.mode != player.modeClimbDown
				&& player.mode != player.modeClimbUp)
				{
					player.setMode(player.modeReverse);
				}
				break;
			case RIGHT:
				player.direction = directionForward;				
				if (player.mode == player.modeJump
				|| player.mode == player.modeFall)
				{
					player.steering = true;
				}
				else if (player.frame != player.limitRoute[0]
				&& player.mode != player.modeOnLadder
				&& player.mode != player.modeClimbDown
				&& player.mode != player.modeClimbUp)
				{
					player.setMode(player.modeForward);
				}
				break;
			case DOWN:
				// DOWN needs a ladder tile in the player's own cell: posY 140 and posX 300 check
				// mapData[10][21].
				if (!transformed && mapData[player.posY / tileSize][player.posX / tileSize] == ladderTile)
				{
					player.setMode(player.modeClimbDown);
				}
				break;
			case FIRE:
				// Attacks happen only on the ground, off ladders and untransformed.
				if (player.mode != player.modeJump
				&& player.mode != player.modeRun
				&& !transformed
				&& player.mode != player.modeClimbDown
				&& player.mode != player.modeClimbUp
				&& player.mode != player.modeOnLadder)
				{
					player.setMode(player.modeAttack);
				}
				break;
			default:
				if (inputKey == KEY_NUM1 && 
				player.mode != player.modeDie
				)
				{
					// Key 1 toggles the transformation when the item is held and no animation is
					// running. Changing back needs headroom: the cell at row (posY - 35) / 14 must
					// be empty, otherwise a message appears and the form stays. In every case
					// actionTimer 5 replays the animation.
					if (actionTimer == 0 && playerItems[2] > 0)
					{
						if (!transformed)
						{
							transformed = true;
						}
						else if(mapData[(player.posY - segmentLength + 7) / tileSize][player.posX / tileSize] > 0)
						{
							showMessage = true;
							hintMessage = "太低没法变身";
						}
						else
						{
							transformed = false;
						}
						player.frame = 0;
						player.mode = player.modeIdle;
						actionTimer = 5;
					}
					break;
				}
				
				// Key 3 on an active teleporter picks the destination from the level. Level 0 goes
				// to level 1 spawn 1. Level 1 goes to level 2 spawn 3 when posX is below 200,
				// otherwise to level 0 spawn 0. Level 2 goes to level 1 spawn 2. The game is saved
				// before loading.
				if (inputKey == KEY_NUM3 && scrollSpeed == 5)
				{
					showMessage = false;
					if (currentLevel == 0){
						startIndex = 1;
						nextLevel = 1;
					}
					else if(currentLevel == 1)
					{
						if (player.posX < 200){
							startIndex = 3;
							nextLevel = 2;
						}
						else{
							startIndex = 0;
							nextLevel = 0;
						}
					}
					else
					{
						startIndex = 2;
						nextLevel = 1;
					}
					saveGame();
					changeState(loadingState);
					break;
				}
				
				// With no direction held, walking ends in a stop (or idle when transformed), and
				// climbing halts on the ladder.
				if (player.mode == player.modeTurn 
				|| player.mode == player.modeReverse
				|| player.mode == player.modeForward)
				{
					if (!transformed)
					{
						player.setMode(player.modeStop);
					}
					else
					{	
						player.setMode(player.modeIdle);
					}
				}
				
				if ((!transformed && player.mode == player.modeClimbDown)
				|| player.mode == player.modeClimbUp)
				{
					player.setMode(player.modeOnLadder);
				}
				break;
		}
	}
	
	/**
	 * Reads the save in the order saveGame writes it: nine item counters, nextLevel, startIndex,
	 * then every object int and every platform int of the three levels. levelObjectData must
	 * already be set; entering the menu does this. On an exception the trace is printed, and
	 * fields read before it keep their new values.
	 */
	public void loadGame()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("EmilyIII", false);
			
			byte [] data = recordStore.getRecord(1);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			for (int p = 0; p < playerItems.length; p ++)
			{
				playerItems[p] = dis.readInt();
			}
			
			nextLevel = dis.readInt();
            startIndex = dis.readInt();
			
			for (int i = 0; i < 3; i ++)
			{
				for (int p = 0; p < levelObjectData[i].length; p ++)
				{
					levelObjectData[i][p] = dis.readInt( );
				}
			}
			
			for (int k = 0; k < 3; k ++)
			{
				for (int l = 0; l < levelPlatformData[k].length; l ++)
				{
					levelPlatformData[k][l] = dis.readInt( );
				}
			}
			
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			recordStore = null;
		}
	}
	
	/**
	 * Writes a single record in the layout loadGame reads. It is added when the store is empty;
	 * otherwise record 1 is overwritten.
	 */
	public void saveGame()
	{
		try
		{
			recordStore = RecordStore.openRecordStore("EmilyIII", true);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			for (int p = 0; p < playerItems.length; p ++)
			{
				dos.writeInt(playerItems[p]);
			}
			
			dos.writeInt(nextLevel);
			dos.writeInt(startIndex);
			
			for (int i = 0; i < 3; i ++)
			{
				for (int p = 0; p < levelObjectData[i].length; p ++)
				{
					dos.writeInt( levelObjectData[i][p]);
				}
			}
			
			for (int k = 0; k < 3; k ++)
			{
				for (int l = 0; l < levelPlatformData[k].length; l ++)
				{
					dos.writeInt( levelPlatformData[k][l]);
				}
			}
			
			byte [] data = baos.toByteArray();
			
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			}
			else
			{
				recordStore.setRecord(1, data, 0, data.length);
			}
			
			dos.close();
			baos.close();
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			recordStore = null;
		}
	}
	
	// Returns how many characters fit on the first line, or 0 if the whole text fits
	private int measureLine(String content, Font font, int maxLineLength, boolean isTrim) {
        int measuredLen = 0;
        int width = 0;
        char c1;
        // Counts by character width. With 12 px characters and a limit of 205, 17 characters fit
        // (204 px); the 18th overflows, and 17 is returned. A newline at index i returns i + 1, so
        // the newline is counted; one at index 0 returns 1.
        for (int i = 0; i < content.length(); i++) {
            if (content.charAt(i) == '\n') {
                if (i == 0)
                    return measuredLen + 1;
                return measuredLen + 2;
            }
            c1 = content.charAt(i);
            width += font.charWidth(c1);
            if (width > maxLineLength) {
                // With isTrim, the break moves back to the last character below '0' or at 0x80 and
                // above.
                if (isTrim) {
                    for (int j = measuredLen; j >= 0; j--) {
                        if (content.charAt(j) < '0' ||
                                content.charAt(j) >= 0x80) {
                            measuredLen = j;
                            break;
                        }
                    }
                }
                return measuredLen + 1;
            }
            measuredLen = i;
        }
        return 0;
    }
	
	private void prepareDialog(String dialog, int width)
	{
		dialogLines = wrapDialog(dialog, width, font);
	}
	
	/**
	 * Cuts lines with measureLine until the rest fits; a counted newline is dropped from its line.
	 * An empty text gives one empty line.
	 */
	private Vector wrapDialog(String text, int width, Font font)
	{
		String temp;
  
		Vector lines = new Vector();
		while (true){
			int count = measureLine(text, font, width, false);
			if (count == 0) {
				lines.addElement(text);
				break;
			}
			if (text.charAt(count - 1) == '\n')
				temp = text.substring(0, count - 1);
			else
				temp = text.substring(0, count);
			lines.addElement(temp);
			text = text.substring(count, text.length());
		}
		return lines;
	}

	/**
	 * Even entries use portrait 2, or 3 for entry 10; odd entries use 0 before entry 5 and 1
	 * after. Portraits 0 and 1 sit 20 px left of centre. Below them, up to three dialog lines from
	 * textScroll fill the 72 px box, 24 px apart.
	 */
	private void drawDialogPortrait(Graphics g)
	{
		
		int dialogboxHeight = 72;
		int textHeight = dialogboxHeight / 3;
		
		if (dialogIndex % 2 == 0)
		{
			if (dialogIndex == 10)
			{
				portraitFrame = 3;
			}
			else
			{
				portraitFrame = 2;
			}
		}
		else
		{
			if (dialogIndex<5)
			{
				portraitFrame = 0;
			}
			else
			{
				portraitFrame = 1;
			}
		}
		try
		{
			g.setColor(0x494949);
			g.fillRect(0, 0, screenWidth, screenHeight - dialogboxHeight);
			
			switch (portraitFrame)
			{
				case 0:
				case 1:
					g.drawImage(expressionImages[portraitFrame], (screenWidth>>1) - 20, screenHeight - dialogboxHeight, Graphics.BOTTOM | Graphics.HCENTER);	
					break;
				case 2:
				case 3:
					g.drawImage(expressionImages[portraitFrame], (screenWidth>>1), screenHeight - dialogboxHeight, Graphics.BOTTOM | Graphics.HCENTER);	
					break;
			}
			
			g.setColor(0xffffff);
			g.setFont(font);
			
			if (dialogLines != null)
			{
				for (int i = 0; i < 3; i ++)
				{
					if (textScroll + i < dialogLines.size())
						g.drawString(dialogLines.elementAt(textScroll + i).toString(), 18, screenHeight - dialogboxHeight + textHeight * (1 + i) - 5,Graphics.BOTTOM | Graphics.LEFT );
				}
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each sparkle drifts -2..2 px sideways and rises scrollSpeed px per tick. Past about -35 px
	 * (jittered by -4..4) it drops back 35 px and returns to x = i * 5.
	 */
	private void updateBackground()
	{
		for (int i = 0; i < sparkles.length; i ++)
		{
			sparkles[i][0] = sparkles[i][0] + (random.nextInt() % 3);
			sparkles[i][1] = sparkles[i][1] - scrollSpeed;
			if (sparkles[i][1] < -(35 + (random.nextInt()%5)))
			{
				sparkles[i][0] = i * 5;
				sparkles[i][1] = sparkles[i][1] + 35;
			}
		}
	}
	
	/**
	 * Draws active teleporters and their sparkles. Standing more than 21 px right of the pad's x,
	 * or more than 7 px left of it, switches the teleporter off again.
	 */
	private void drawPickupSparks(Graphics g)
	{
		int sequenceSize = 0;
		for (int i = 0; i < objectData.length; i += 4)
		{
			if (objectData[i] == 1 
			|| Math.abs(objectData[i+2] - player.posX) >= 240	
			|| Math.abs(Math.abs(objectData[i+3]) - player.posY) >= 240)
			{
			}
			else if (objectData[i + 1] == 7)
			{	
				for (int j = 0; j < sparkles.length; j ++)
				{
						g.drawImage(flashSprites[3], cameraOffsetX + objectData[i+2] - tileSize + ((tileSize>>1) + 2) + sparkles[j][0], cameraOffsetY + objectData[i+3] + sparkles[j][1], Graphics.TOP | Graphics.LEFT);
				}
				
				if ((objectData[i + 2] - player.posX < -21
				|| objectData[i + 2] - player.posX > 7)
				&& scrollSpeed == 5)
				{
					scrollSpeed = 2;
					objectData[i] = 0;
				}
					
				// The pad spans three tiles: image 14, image 15 at x, and image 14 mirrored.
				g.drawImage(thingSprites[14], cameraOffsetX + objectData[i+2] - tileSize , cameraOffsetY + objectData[i+3], Graphics.TOP | Graphics.LEFT);
				g.drawImage(thingSprites[15], cameraOffsetX + objectData[i+2] , cameraOffsetY + objectData[i+3], Graphics.TOP | Graphics.LEFT);
				directGraphics.drawImage(thingSprites[14], cameraOffsetX + objectData[i+2] + tileSize, cameraOffsetY + objectData[i+3],Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			}	
		}
	}
	
	/**
	 * Draws frame depth of sheet frame by clipping to the frame's rectangle and offsetting the
	 * whole sheet by the frame's position in it; HCENTER, RIGHT, VCENTER and BOTTOM are applied by
	 * hand from the frame size. The clip is then reset to the full screen in translated
	 * coordinates, because drawMapTiles has shifted the origin by offsetX and offsetY.
	 */
	private void drawFrame(Graphics g, int destX, int destY, int frame, int depth, int anchor) {
        try {
            if ((anchor &  Graphics.HCENTER) ==  Graphics.HCENTER) 
			{
                destX -= SpriteData.widths[frame][depth] / 2;
            } 
			else if ((anchor &  Graphics.RIGHT) ==  Graphics.RIGHT) 
			{
                destX -= SpriteData.widths[frame][depth];
            }

            if ((anchor &  Graphics.VCENTER) ==  Graphics.VCENTER) 
			{
                destY -= SpriteData.heights[frame][depth] / 2;
            } 
			else if ((anchor &  Graphics.BOTTOM) ==  Graphics.BOTTOM) 
			{
                destY -= SpriteData.heights[frame][depth];
            }

            g.setClip(destX, destY, SpriteData.widths[frame][depth], SpriteData.heights[frame][depth]);
            g.drawImage(spriteSheets[frame], destX - SpriteData.xOffsets[frame][depth], destY - SpriteData.yOffsets[frame][depth], 0);
        } 
		catch (Exception e) 
		{
            e.printStackTrace();
            return;
        }
		finally
		{
			g.setClip(-offsetX, -offsetY, screenWidth, screenHeight);
		}
    }
	
	/**
	 * Uses the same frame data through Graphics.drawRegion. Callers pass transform 2,
	 * Sprite.TRANS_MIRROR, for entities and the player facing backward.
	 */
	private void drawRegion(Graphics g, int destX, int destY, int frame, int depth, int anchor, int transform)
	{
		try{
			g.drawRegion(spriteSheets[frame], SpriteData.xOffsets[frame][depth], SpriteData.yOffsets[frame][depth], SpriteData.widths[frame][depth], SpriteData.heights[frame][depth],  transform, destX, destY, anchor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
