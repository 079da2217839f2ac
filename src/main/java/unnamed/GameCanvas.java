/*
 * Runs a one-button bouncing game on a MIDP canvas: a background thread steps the game about every
 * 40 ms, and paint draws into an off-screen image before copying it to the screen. Most positions
 * are in hundredths of a pixel. Platforms, birds and pickups keep world Y and are drawn offset by
 * scrollY, which the player's vertical speed drives. state goes from 0 (start screen) to 1 (play)
 * on any key. It goes to 2 once the player has fallen for over a second and dropped below the
 * screen, and back to 0 on the next key. The best score is one big-endian int in record 1 of a
 * record store.
 */
package unnamed;

import app.AppUtil;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	private Startup midlet;
	private Command quitCommand;//这里出现的是退出命令（菜单命令）
//双缓冲
	private Graphics bufferGraphics;
	private Image bufferImage;
	/**
	 * Added to minGap, minSpacing and maxSpacing at each ten-second speed-up. All three are in
	 * hundredths of a pixel.
	 */
	private static final int MIN_GAP_DELTA = 100;
	private static final int MIN_SPACING_DELTA = 200;
	private static final int MAX_SPACING_DELTA = 200;
	/**
	 * Cap on downward speed per frame, in hundredths of a pixel. Gravity adds 40 each frame, so
	 * from rest the cap is reached after ten frames.
	 */
	private static final int MAX_Y_SPEED = 400;
	/**
	 * Drawn in every state above the world: the player and helperSprite.
	 */
	private Vector sprites = new Vector(5);

	private Random random = new Random(System.currentTimeMillis());

	//波形表，用于漂浮物的上下起伏
	private char[] waveTable = new char[256];

	private static final int START_SCREEN = 0;

	  private int state = START_SCREEN;
	private AnimatedSprite helperSprite;
	private AnimatedSprite player;
	private Image[] platformImages = new Image[6];

	private Image startScreenImage;

	/**
	 * Upward speed the next key press gives. It is reset to MAX_BOUNCE on starting play, on
	 * landing and on hitting a bird, and each press shrinks it.
	 */
	private int bounceStrength;

	private boolean bounced;

	private boolean falling;

	/**
	 * Vertical world offset in hundredths of a pixel. Items are drawn at posY - scrollY, so a
	 * rising scrollY moves them up the screen.
	 */
	private int scrollY;

	private Image nextPlatformImage;

	/**
	 * Birds, held in world coordinates; paint subtracts scrollY only while drawing them.
	 */
	private Vector enemies = new Vector();

	private int ticksSinceSpawn;

	/**
	 * World Y of the newest platform. The next one is placed a random gap above or below it, and a
	 * miss is judged against it.
	 */
	private int lastItemY;

	private int nextX;

	private int minGap;

	private int nextSpawnTick;

	private int maxGap;

	private int minSpacing;

	private int maxSpacing;

	/**
	 * resetGame replaces this default with 9000 before the first frame. scrollStep turns it into
	 * hundredths of a pixel per frame.
	 */
	private int scrollSpeed = 90;

	private long lastSpeedUpTime;

	private int speedLevel;

	private static final int gravity = 40;

	private static final int MAX_BOUNCE = 800;

	/**
	 * Vertical speed in hundredths of a pixel per frame, negative upward, added to scrollY every
	 * frame.
	 */
	private int velocityY;

	private long lastKeyTime;

	private Image carrotImage;

	private Image starImage;

	private int startX;

	private int groundY;

	private int score;

	/**
	 * Platforms as Scene objects. Each may carry one sprite and a Vector of carrot Scenes.
	 */
	private Vector items = new Vector();

	private Font smallFont;

	private Font largeFont;

	private Font tinyFont;

	private BlinkingText startLabel;

	private BlinkingText speedLabel;

	private BlinkingText newHighLabel;

	private long fallStartTime;

	private Emitter particleField;

	private boolean hitEnemy = false;

	private Image bigCarrotImage;

	/**
	 * Stays null if opening fails; both score methods check for that and fall back.
	 */
	private RecordStore recordStore = null;

	private boolean newHighScore;

	private int previousScore;

  public GameCanvas(Startup midlet)
	{
		this.midlet = midlet;
		quitCommand = new Command("Quit", Command.EXIT, 0);//参数分别是显示名、类型、优先级（越低越靠前）
		this.addCommand(quitCommand);
		this.setCommandListener(this);
	//初始化双缓冲
		bufferImage = Image.createImage(getWidth(), getHeight());//双缓冲图像
		bufferGraphics = bufferImage.getGraphics();//双缓冲图形指针
 //速度调整系数
		Drifter.timeScale = 40;
		// Rest point of the player during play, in hundredths of a pixel, scaled from a 1024 by
		// 768 layout. A 240-pixel-wide screen gives 312 * 100 * 240 / 1024 = 7312, about 73
		// pixels.
		startX = 312 * 100 * getWidth() / 1024;
		// Same scaling for height: a 320-pixel screen gives 284 * 100 * 320 / 768 = 11833.
		groundY = 284 * 100 * getHeight() / 768;

		particleField = new Emitter(100, startX, groundY, 0, 40, getWidth(), getHeight());

		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		startLabel = new BlinkingText("< press  to  play >", 500, smallFont, 16539648, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
		speedLabel = new BlinkingText("< administering  speed >", 500, smallFont, 16539648, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
		newHighLabel = new BlinkingText("New High Score!!!", 500, smallFont, 16539648, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);

		// run reads this table at index 255 - elapsed % 256 and multiplies the entry by 4 to lift
		// a touched floating sprite.
		char[] w = waveTable;
		w[0] = 128; w[1] = 131; w[2] = 134; w[3] = 137;
		w[4] = 140; w[5] = 143; w[6] = 146; w[7] = 149;
		w[8] = 152; w[9] = 156; w[10] = 159; w[11] = 162; w[12] = 165; w[13] = 168; w[14] = 171; w[15] = 174;
		w[16] = 176; w[17] = 179; w[18] = 182; w[19] = 185; w[20] = 188; w[21] = 191; w[22] = 193; w[23] = 196;
		w[24] = 199; w[25] = 201; w[26] = 204; w[27] = 206; w[28] = 209; w[29] = 211; w[30] = 213; w[31] = 216;
		w[32] = 218; w[33] = 220; w[34] = 222; w[35] = 224; w[36] = 226; w[37] = 228; w[38] = 230; w[39] = 232;
		w[40] = 234; w[41] = 236; w[42] = 237; w[43] = 239; w[44] = 240; w[45] = 242; w[46] = 243; w[47] = 245;
		w[48] = 246; w[49] = 247; w[50] = 248; w[51] = 249; w[52] = 250; w[53] = 251; w[54] = 252; w[55] = 252;
		w[56] = 253; w[57] = 254; w[58] = 254; w[59] = 255; w[60] = 255; w[61] = 255; w[62] = 255; w[63] = 255; w[64] = 255; w[65] = 255;
		w[66] = 255; w[67] = 255; w[68] = 255; w[69] = 255; w[70] = 254; w[71] = 254; w[72] = 253;
		w[73] = 252; w[74] = 252; w[75] = 251; w[76] = 250; w[77] = 249; w[78] = 248; w[79] = 247;
		w[80] = 246; w[81] = 245; w[82] = 243; w[83] = 242; w[84] = 240; w[85] = 239; w[86] = 237;
		w[87] = 236; w[88] = 234; w[89] = 232; w[90] = 230; w[91] = 228; w[92] = 226; w[93] = 224; w[94] = 222; w[95] = 220;
		w[96] = 218; w[97] = 216; w[98] = 213; w[99] = 211; w[100] = 209; w[101] = 206;
		w[102] = 204; w[103] = 201; w[104] = 199; w[105] = 196; w[106] = 193; w[107] = 191;
		w[108] = 188; w[109] = 185; w[110] = 182; w[111] = 179; w[112] = 176; w[113] = 174;
		w[114] = 171; w[115] = 168; w[116] = 165; w[117] = 162; w[118] = 159; w[119] = 156;
		w[120] = 152; w[121] = 149; w[122] = 146; w[123] = 143; w[124] = 140;
		w[125] = 137; w[126] = 134; w[127] = 131; w[128] = 128; w[129] = 124; w[130] = 121;
		w[131] = 118; w[132] = 115; w[133] = 112; w[134] = 109; w[135] = 106; w[136] = 103;
		w[137] = 99; w[138] = 96; w[139] = 93; w[140] = 90; w[141] = 87; w[142] = 84;
		w[143] = 81; w[144] = 79; w[145] = 76; w[146] = 73; w[147] = 70; w[148] = 67;
		w[149] = 64; w[150] = 62; w[151] = 59; w[152] = 56; w[153] = 54; w[154] = 51;
		w[155] = 49; w[156] = 46; w[157] = 44; w[158] = 42; w[159] = 39; w[160] = 37;
		w[161] = 35; w[162] = 33; w[163] = 31; w[164] = 29; w[165] = 27; w[166] = 25;
		w[167] = 23; w[168] = 21; w[169] = 19; w[170] = 18; w[171] = 16; w[172] = 15;
		w[173] = 13; w[174] = 12; w[175] = 10; w[176] = 9; w[177] = 8; w[178] = 7;
		w[179] = 6; w[180] = 5; w[181] = 4; w[182] = 3; w[183] = 3; w[184] = 2;
		w[185] = 1; w[186] = 1; w[198] = 1; w[199] = 1; w[200] = 2;
		w[201] = 3; w[202] = 3; w[203] = 4; w[204] = 5; w[205] = 6;
		w[206] = 7; w[207] = 8; w[208] = 9; w[209] = 10; w[210] = 12;
		w[211] = 13; w[212] = 15; w[213] = 16; w[214] = 18; w[215] = 19;
		w[216] = 21; w[217] = 23; w[218] = 25; w[219] = 27; w[220] = 29;
		w[221] = 31; w[222] = 33; w[223] = 35; w[224] = 37; w[225] = 39;
		w[226] = 42; w[227] = 44; w[228] = 46; w[229] = 49; w[230] = 51;
		w[231] = 54; w[232] = 56; w[233] = 59; w[234] = 62; w[235] = 64;
		w[236] = 67; w[237] = 70; w[238] = 73; w[239] = 76; w[240] = 79;
		w[241] = 81; w[242] = 84; w[243] = 87; w[244] = 90; w[245] = 93;
		w[246] = 96; w[247] = 99; w[248] = 103; w[249] = 106; w[250] = 109;
		w[251] = 112; w[252] = 115; w[253] = 118; w[254] = 121; w[255] = 124;

		try
		{
			// Created on first use. If this fails, recordStore stays null and no score is kept.
			recordStore = RecordStore.openRecordStore("scorestr", true);
		} catch (Exception e)
		{
			System.out.println("Error opening record store!");
		}

		player = new AnimatedSprite(new String[] { "/rrr1.png", "/rrr2.png", "/rrr3.png", "/rrr4.png" }, 5);
		player.playAnimation(0, 2);
		player.scale = 100;
		sprites.addElement(player);

		// setPlayerPosition moves this sprite with the player.
		helperSprite = new AnimatedSprite(new String[] { "/raahead2.png"}, 0);
		helperSprite.scale = 100;
		sprites.addElement(helperSprite);
		// A failed load prints the trace and leaves the later images null. stretchImage passes a
		// null start image through, and paint skips it.
		try
		{
			carrotImage = Image.createImage("/carrot1.png");
			bigCarrotImage = Image.createImage("/carrotbig.png");
			starImage = Image.createImage("/star1.png");
			platformImages[0] = Image.createImage("/plat1.png");
			platformImages[1] = Image.createImage("/plat2.png");
			platformImages[2] = Image.createImage("/plat3.png");
			platformImages[3] = Image.createImage("/plat4.png");
			platformImages[4] = Image.createImage("/plat5.png");
			platformImages[5] = Image.createImage("/plat6.png");

			startScreenImage = Image.createImage("/startscreen.png");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		startScreenImage = stretchImage(startScreenImage, getWidth(), getHeight());

		// Sets state and scrollSpeed before the thread starts, so the first frame sees them.
		resetGame();
    //开始线程
    (new Thread(this)).start();
  }

	public final void commandAction(Command c,
								 Displayable displayable)
	{
		if (c == quitCommand)
		{
			//退出程序
			AppUtil.quit();
		}
	}

	public final void run()
	{
		long frameTime;
		int sleepTime;

		while (true)
		{
			frameTime = System.currentTimeMillis();
			// keyPressed changes the same fields, so a frame runs under the same lock.
			synchronized (this) {
			switch (state)
			{
			case START_SCREEN:
				// Start screen: the player walks right at the scroll step. Once fully past the
				// right edge, it is put back just off the left edge at mid-height.
				movePlayer(scrollStep(scrollSpeed), 0);
				if (this.player.posX > getWidth() * 100 + player.getFrameWidth(0) * 100) {
					setPlayerPosition(-player.getFrameWidth(0) * 100, getHeight() / 2 * 100);
				}
				break;
			case 1:
				velocityY += gravity;
				if (velocityY > MAX_Y_SPEED)
				{
					velocityY = MAX_Y_SPEED;
				}
				// Stars trail the player only while rising and within 300 ms of the last key
				// press.
				if ((velocityY < 0) && (System.currentTimeMillis() - lastKeyTime < 300L))
				{
					particleField.emit(starImage, randomBetween(1, 2), -300, 0, 100, 200);
				}

				// Landing is tested only while moving down. It is skipped for one frame after a
				// kind-1 sprite pushes the player down, because bounced is set late in a frame
				// and read here in the next one.
				if ((velocityY > 0) && (!bounced))
				{
					for (int i = 0; i < items.size(); i++) {
						Scene item = (Scene)this.items.elementAt(i);
						int px = player.posX;
						int py = player.posY;
						int ix = item.posX + item.image.getWidth() / 2 * 100;
						int iy = item.posY + item.image.getHeight() / 2 * 100 - scrollY;
						int margin = player.getFrameHeight(0) * 100 / 2 + item.image.getHeight() / 2 * 100;
						// Hit when the player's centre is above the platform's by less than the
						// two half heights combined, and the horizontal centres are closer than
						// the two half widths.
						if ((py < iy) && (py > iy - margin) && (Math.abs(ix - px) < 100 * item.image.getWidth() / 2 + player.getFrameWidth(0) * 100 / 2)) {
							velocityY = 0;
							bounceStrength = MAX_BOUNCE;
							// Shifts the world so the player sits on the platform. Afterwards the
							// platform top is one hundredth of a pixel above the player's bottom
							// edge relative to groundY, so the two just overlap.
							scrollY += iy - groundY - player.getFrameHeight(0) / 2 * 100 - item.image.getHeight() / 2 * 100 + 1;
						}
					}

					// Whenever the player's animation is not running, this restarts the loop and
					// puts the player (and helperSprite) back at the rest point.
					if (!player.animating)
					{
						player.playAnimation(0, 2);

						setPlayerPosition(startX, groundY);
					}
					// Once scrollY runs more than 10000 (100 pixels) past lastItemY + maxGap, the
					// player has missed. falling is set once, and it stops further speed-ups.
					if ((scrollY - (lastItemY + maxGap) > 10000) && (!falling))
					{
						falling = true;
						fallStartTime = System.currentTimeMillis();
					}

				}

				// The world moves instead of the player; only after a miss does the player itself
				// move down as well.
				scrollY += velocityY;
				if (falling) {
					movePlayer(0, velocityY);
				}
				//移动粒子，飞出范围的删除
				for (int i = 0; i < particleField.particles.size(); i++) {
					Particle particle = (Particle)particleField.particles.elementAt(i);
					// A particle is dropped once it leaves the emitter's bounds plus its size.
					particle.x += particle.velocityX;
					particle.y += particle.velocityY;
					if ((particle.x >= -particle.size) && (particle.x <= particleField.maxX + particle.size) && (particle.y >= -particle.size) && (particle.y <= particleField.maxY + particle.size))
					{
						particle.velocityX += particleField.accelerationX;
						particle.velocityY += particleField.accelerationY;
					} else {
						particleField.particles.removeElementAt(i);
						i--;
					}
				}
				bounced = false;

				// Every 10 seconds, unless falling, platforms spread further apart. Every fourth
				// step also raises scrollSpeed by 300, which adds 12 to scrollStep, and shows the
				// speed label for 4 seconds.
				if ((System.currentTimeMillis() > lastSpeedUpTime + 10000L) && (!falling))
				{
					speedLevel += 1;
					minGap += MIN_GAP_DELTA;
					minSpacing += MIN_SPACING_DELTA;
					maxSpacing += MAX_SPACING_DELTA;
					lastSpeedUpTime = System.currentTimeMillis();
					if (speedLevel % 4 == 0)
					{
						scrollSpeed += 300;
						speedLabel.reset();
						speedLabel.showFor(4000);
					}
				}

				// About 3 chances in 2001 per frame that a bird enters at the left edge, at a
				// world Y within half a screen above or below the rest height.
				if (randomBetween(0, 2000) < 3)
				{
					AnimatedSprite bird = new AnimatedSprite(new String[] { "/bird1.png", "/bird2.png" }, 5);
					bird.playAnimation(0, 1);
					bird.scale = 100;
					bird.posX = (-bird.getFrameWidth(0) / 2 * 100);
					bird.posY = (scrollY + groundY);
					bird.posY -= getHeight() * 100 / 2;
					bird.posY += randomBetween(0, getHeight() * 100);
					bird.mover = new Drifter(randomBetween(10, 30) * 100, 0);
					enemies.addElement(bird);
				}

				for (int j = 0; j < enemies.size(); j++) {
					AnimatedSprite enemy = (AnimatedSprite)this.enemies.elementAt(j);
					int a2 = enemy.getPosX();
					int b2 = enemy.getPosY();
					int a1 = player.getPosX();
					int b1 = player.getPosY();
					int c1 = b2 - (scrollY / 100) - b1;
					int distSQ = (a2 - a1) * (a2 - a1) + c1 * c1;
					// Within 14 pixels (14 squared is 196), the bird is sped away and the player
					// is thrown up at 1200 to 1600, harder than any key press, with bounceStrength
					// refilled.
					if (distSQ < 196)
					{
						enemy.mover.accelerate(8000);
						velocityY = (-MAX_BOUNCE - randomBetween(MAX_BOUNCE / 2, MAX_BOUNCE));
						bounceStrength = MAX_BOUNCE;
						// Rewritten for every bird, so after the loop it reflects only the last
						// one.
						this.hitEnemy = true;
					} else {
						this.hitEnemy = false;
					}

					if (enemy.getPosX() > getWidth() + 10)
					{
						this.enemies.removeElementAt(j);
						j--;
					}
				}

				if (ticksSinceSpawn > nextSpawnTick) {
					nextX = (randomBetween(minSpacing, maxSpacing) + nextPlatformImage.getWidth() * 100);
					// Frames to wait so the next platform comes about nextX further on. With
					// spacing 1000 and a 40-pixel image, nextX is 5000, and at scrollStep 360 the
					// wait is 13 frames.
					nextSpawnTick = (nextX / scrollStep(scrollSpeed));
					// A value of 1 keeps the sign and 2 becomes -1, so the next platform is higher
					// or lower with roughly even odds.
					int yAlternateSign = randomBetween(1, 2);
					if (yAlternateSign == 2) {
						yAlternateSign = -1;
					}
					int currentY = lastItemY + randomBetween(minGap, maxGap) * yAlternateSign;
					Scene item = new Scene();
					item.posY = currentY;
					item.posX = getWidth() * 100;
					item.image = nextPlatformImage;
					int extraChance = randomBetween(0, 1000);
					int c;
					// The bands overlap. Below 625 gives carrots, 601 to 624 a single big carrot,
					// 501 to 524 a kind-0 sprite and 701 to 714 a kind-1 sprite. So a kind-0
					// sprite always comes with carrots.
					if (extraChance < 625) {
						c = randomBetween(1, 4);
						boolean big = extraChance > 600;
						Image image = this.carrotImage;
						if (big) {
							c = 1;
							image = this.bigCarrotImage;
						}
						item.sprites = new Vector(c);
						int xinc = item.image.getWidth() / 2;
						int yinc = image.getHeight() + randomBetween(0, 3) * 10;
						for (int j = 0; j < c; j++) {
							Scene v = new Scene();
							v.image = image;
							// Carrots are placed in pixels relative to the platform, 8 apart
							// around its middle. With c = 3 on a 40-pixel platform, xinc is 20 and
							// the offsets are 8, 16 and 24.
							v.posX = (xinc + (j << 3) - (c << 2));
							// Each carrot sits its own height plus 0 to 30 pixels above the
							// platform top, with up to 2 pixels of jitter.
							v.posY = (-yinc - randomBetween(0, 2));
							item.sprites.addElement(v);
						}

					}

					if ((extraChance > 500) && (extraChance < 525)) {
						AnimatedSprite cloud = new AnimatedSprite(new String[] { "/ccc1.png", "/ccc2.png", "/ccc3.png" }, 5);
						cloud.playAnimation(0, 2);
						cloud.scale = 100;
						cloud.kind = 0;
						item.sprite = cloud;
					}
					if ((extraChance > 700) && (extraChance < 715)) {
						AnimatedSprite cloud = new AnimatedSprite(new String[] { "/po1.png", "/po2.png", "/po3.png" }, 5);
						cloud.playAnimation(0, 2);
						cloud.scale = 100;
						cloud.kind = 1;
						item.sprite = cloud;
					}

					items.addElement(item);

					nextPlatformImage = platformImages[randomBetween(0, platformImages.length - 1)];
					lastItemY = currentY;
					ticksSinceSpawn = 0;
				}
				ticksSinceSpawn++;
				int tx = scrollStep(scrollSpeed);
				for (int i = 0; i < items.size(); i++) {
					Scene item = (Scene)items.elementAt(i);
					item.posX -= tx;

					// Dropped once its left edge is more than twice its width past the left side
					// of the screen.
					if (item.posX + (item.image.getWidth() * 100 << 1) < 0) {
						items.removeElementAt(i);
						i--;
					} else {
						if (item.sprite != null) {
							item.sprite.posX = (item.posX + item.image.getWidth() * 100 / 2);
							item.sprite.posY = (item.posY - scrollY - item.sprite.getFrameHeight(0) * 100 / 2);
							if (item.sprite.timestamp > 0L) {
								int elapsedTime = (int)(System.currentTimeMillis() - item.sprite.timestamp);
								// The lift is 4 times the table entry in hundredths of a pixel,
								// and the index repeats every 256 ms after first contact.
								item.sprite.posY -= 4 * waveTable[256 - 1 - elapsedTime % 256];
							}

							int a2 = item.sprite.posX / 100;
							int b2 = item.sprite.posY / 100;
							int a1 = player.getPosX();
							int b1 = player.getPosY();
							int c = b2 - b1;
							int dist = (a2 - a1) * (a2 - a1) + c * c;
							// Within 18 pixels (18 squared is 324), a kind-0 sprite throws the
							// player up at MAX_BOUNCE. Any other kind pushes the player down and
							// sets bounced, so the next frame skips the landing test.
							if (dist < 324) {
								int kind = item.sprite.kind;
								if (kind == 0) {
									velocityY = -MAX_BOUNCE;
								} else {
									bounced = true;
									velocityY = MAX_BOUNCE;
								}
								// Only the first contact stamps the time. For kind 0 with a
								// positive score, it also scatters carrots and takes 12 to 50 off
								// the score, floored at zero.
								if (item.sprite.timestamp == 0L) {
									item.sprite.timestamp = System.currentTimeMillis();
									if ((kind == 0) && (score > 0)) {
										particleField.emit(carrotImage, randomBetween(8, 12), -200, -100, 50, 100);
										this.score -= randomBetween(12, 50);
										if (this.score < 0) {
											this.score = 0;
										}
									}
								}
							}
						}

						if (item.sprites != null) {
							int x = item.posX / 100;
							int y = (item.posY - scrollY) / 100;
							for (int j = 0; j < item.sprites.size(); j++) {
								Scene v = (Scene)item.sprites.elementAt(j);
								int a2 = x + v.posX + v.image.getWidth() / 2;
								int b2 = y + v.posY + v.image.getHeight() / 2;

								int a1 = player.getPosX();
								int b1 = player.getPosY();
								int c = b2 - b1;
								int dist = (a2 - a1) * (a2 - a1) + c * c;
								// Small carrots are collected within 14 pixels for 1 point and
								// removed. A big carrot scores 100 once within 20 pixels, then
								// stays and rises 10 pixels each frame.
								if (v.image == carrotImage) {
									if (dist < 196) {
										score += 1;
										item.sprites.removeElementAt(j);
										j--;
									}
								}
								else if (!v.active) {
									if (dist < 400) {
										score += 100;
										v.active = true;
									}
								} else {
									v.posY -= 10;
								}
							}
						}
					}

				}

				// The round ends more than a second after the miss, once the player is more than
				// 50 below the screen height.
				if ((falling) && (System.currentTimeMillis() - fallStartTime > 1000L) && (player.getPosY() > getHeight() + 50))
				{
					this.state = 2;
					// The old best is read first so the result screen can show it. This read also
					// creates record 1 holding 0 when it is absent, which the setRecord on record
					// 1 needs.
					previousScore = getHighScore();
					this.newHighScore = saveIfHighScore();
					// Parks the player far to the left, so the sprite pass in paint draws it
					// off-screen, and clears the world for the next round.
					setPlayerPosition(-10000, 0);
					items.removeAllElements();
					enemies.removeAllElements();
				}

		break;
			}
			}
		//刷新
		repaint();
		serviceRepaints();
		//暂停一会
		sleepTime = (int)(System.currentTimeMillis() - frameTime);
		// Paces frames to 40 ms: a frame that took 15 ms sleeps 25 ms, and a slower one starts the
		// next at once.
		if (sleepTime < 40) {
			try {
				Thread.sleep(40 - sleepTime);
			} catch (Exception e) {
			}
		}
    }
  }

	/**
	 * Item sprites, birds and the sprites list are advanced one frame here by animate, so their
	 * animation runs at paint rate.
	 */
	public final void paint(Graphics g)
	{
		Graphics g2 = this.bufferGraphics;

		switch (this.state) {
		case START_SCREEN:
			if (this.startScreenImage != null) {
				g2.drawImage(this.startScreenImage, 0, 0, 0);
			}
			break;
		case 1:
			g2.setColor(16777080);
			g2.fillRect(0, 0, getWidth(), getHeight());

			for (int i = 0; i < items.size(); i++) {
				Scene item = (Scene)this.items.elementAt(i);
				// World positions become pixels here. Platform carrots are already stored in
				// pixels relative to the platform.
				int x = item.posX / 100;
				int y = (item.posY - scrollY) / 100;
				g2.drawImage(item.image, x, y, 0);
				if (item.sprites != null) {
					for (int j = 0; j < item.sprites.size(); j++) {
						Scene v = (Scene)item.sprites.elementAt(j);
						g2.drawImage(v.image, x + v.posX, y + v.posY, 0);
					}
				}
				if (item.sprite != null) {
					item.sprite.paint(g2);
					item.sprite.animate();
				}

			}

			for (int j = 0; j < enemies.size(); j++) {
				AnimatedSprite enemy = (AnimatedSprite)this.enemies.elementAt(j);
				//临时按滚动位置偏移后绘制，再恢复原位置
				int savedY = enemy.posY;
				enemy.posY += -scrollY;
				enemy.paint(g2);
				enemy.posY = savedY;
				enemy.animate();
			}

			for (int i = 0; i < particleField.particles.size(); i++) {
				Particle particle = (Particle)particleField.particles.elementAt(i);
				// A particleField scale of 1 means particle coordinates are pixels; otherwise they
				// are divided by it.
				if (particleField.scale == 1)
					g2.drawImage(particle.image, particle.x, particle.y, Graphics.HCENTER | Graphics.VCENTER);
				else
					g2.drawImage(particle.image, particle.x / particleField.scale, particle.y / particleField.scale, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 2:
			g2.setColor(16777080);
			g2.fillRect(0, 0, getWidth(), getHeight());
		}

		// Drawn in every state, above the world and below the text.
		for (int i = 0; i < sprites.size(); i++) {
			((AnimatedSprite)sprites.elementAt(i)).paint(g2);
			((AnimatedSprite)sprites.elementAt(i)).animate();
		}

		switch (state)
		{
		case START_SCREEN:
			startLabel.render(g2);
			g2.setFont(tinyFont);
			g2.drawString("http://m.studio.example", getWidth() / 2, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
			break;
		case 1:
			speedLabel.render(g2);
			g2.drawImage(this.carrotImage, 10, 10, 0);
			g2.setFont(smallFont);
			g2.setColor(16539648);
			g2.drawString(score+"", this.carrotImage.getWidth() + 15, 10, Graphics.TOP | Graphics.LEFT);

			break;
		case 2:
			g2.setColor(16539648);

			// Starts above the middle so the block is roughly centred. Each line moves down by its
			// own font height before drawing, and is centred on its baseline.
			int textY = getHeight() / 2 - (smallFont.getHeight() << 1) - largeFont.getHeight();

			g2.setFont(smallFont);
			textY += g2.getFont().getHeight();
			g2.drawString("CONGRATULATIONS", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);

			g2.setFont(largeFont);
			textY += g2.getFont().getHeight();
			g2.drawString(score+"", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);

			g2.setFont(smallFont);
			textY += g2.getFont().getHeight();
			g2.drawString("Carrots", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);

			if (this.newHighScore) {
				textY += g2.getFont().getHeight();
				newHighLabel.textY = textY;
				newHighLabel.render(g2);
				g2.setFont(tinyFont);

				textY += g2.getFont().getHeight();
				g2.drawString("you're pretty awesome :)", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);

				g2.setFont(tinyFont);
				textY += g2.getFont().getHeight();
				g2.drawString("previous score was", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);

				textY += g2.getFont().getHeight();
				g2.drawString(previousScore + "", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);
			} else {
				g2.setFont(tinyFont);
				textY += g2.getFont().getHeight();
				g2.drawString("but you didn't beat ", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);
				textY += g2.getFont().getHeight();
				g2.drawString("the high score of " + previousScore + " :-(", getWidth() / 2, textY, Graphics.HCENTER | Graphics.BASELINE);
			}
			break;
		}

		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Scales tile to width by height one pixel at a time. Each 1x1 clip shows the tile shifted so
	 * that its pixel (x * tileW / width, y * tileH / height) lands on (x, y). With a 120-pixel
	 * tile on a 240-pixel screen, x = 100 draws the tile at 50, showing its pixel 50. Returns null
	 * for a null tile, and an immutable copy otherwise.
	 */
	private static Image stretchImage(Image tile, int width, int height)
	{
		if (tile == null) return null;
		int tileW = tile.getWidth();
		int tileH = tile.getHeight();
		Image background = Image.createImage(width, height);
		Graphics bg = background.getGraphics();
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				bg.setClip(x, y, 1, 1);
				bg.drawImage(tile, x - x * tileW / width, y - y * tileH / height, Graphics.TOP | Graphics.LEFT);
			}
		}

		return Image.createImage(background);
	}

	/**
	 * Inclusive of both ends: randomBetween(1, 4) adds r % 4 to 1, giving 1 to 4.
	 */
	private int randomBetween(int min, int max) {
		int r = this.random.nextInt();
		if (r < 0) r = -r;
		return min + r % (max - min + 1);
	}

	/**
	 * Converts a scroll speed to hundredths of a pixel per 40 ms frame: 9000 gives 360 (3.6
	 * pixels), and 90 gives 3.
	 */
	private static int scrollStep(int scrollSpeed) {
		return scrollSpeed * 40 / 1000;
	}

	/**
	 * Big-endian: 300 becomes 0, 0, 1, 44, and getHighScore reverses this.
	 */
	private static byte[] intToBytes(int num)
	{
		byte[] b = new byte[4];

		b[0] = ((byte)(num >> 24));
		b[1] = ((byte)(num >>> 16));
		b[2] = ((byte)(num >>> 8));
		b[3] = ((byte)num);
		return b;
	}

	/**
	 * Reads record 1 as the stored best. A missing record is created with 0; a short record, a
	 * missing store and any other failure all yield 0.
	 */
	private int getHighScore()
	{
		byte[] score = null;
		if (this.recordStore == null)
		{
			System.out.println("Get score error: no record store!");
			return 0;
		}
		try {
			score = this.recordStore.getRecord(1);
			if (score == null) {
				return 0;
			}
			if (score.length < 4) {
				System.out.println("bytesToInt error");
				return 0;
			}
			// Only the top byte keeps its sign. The lower three are masked so their high bit
			// doesn't spread.
			int value = score[0] << 24;

			value += ((score[1] & 0xFF) << 16);

			value += ((score[2] & 0xFF) << 8);

			value += (score[3] & 0xFF);

			return value;
		} catch (InvalidRecordIDException e) {
			try {
				this.recordStore.addRecord(intToBytes(0), 0, 4);
				return 0;
			} catch (Exception _e) {
				System.out.println("setRecord failed in getHighScore(): " + _e.toString());
				return 0;
			}
		}
		catch (Exception e) {
			System.out.println("Error reading high score!");
		}
		return 0;
	}

	private boolean saveIfHighScore()
	{
		if (this.recordStore == null)
		{
			System.out.println("Check score error: no record store!");
			return false;
		}
		// Only a strictly higher score is saved, so a tie returns false. true is returned even if
		// setRecord throws.
		if (this.score > getHighScore()) {
			try {
				this.recordStore.setRecord(1, intToBytes(this.score), 0, 4);
			} catch (Exception e) {
				System.out.println("setRecord failed: " + e.toString());
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns to the start screen with the player just off the left edge. The 9000 scrollSpeed
	 * carries into the next round, since keyPressed does not set it.
	 */
	private void resetGame() {
		this.state = START_SCREEN;
		this.player.playAnimation(0, 2);
		setPlayerPosition(-this.player.getFrameWidth(0) * 100, getHeight() / 2 * 100);
		this.startLabel.reset();

		this.scrollSpeed = 9000;
	}

	public final synchronized void keyPressed(int keyCode)
	{
		switch (this.state) {
		case START_SCREEN:
			this.state = 1;
			setPlayerPosition(this.startX, this.groundY);
			this.nextPlatformImage = this.platformImages[0];
			this.minGap = 700;
			this.maxGap = 1500;
			this.minSpacing = 700;
			this.maxSpacing = 1500;
			this.nextX = 0;
			// First platform height scaled from row 668 of 768: a 320-pixel screen gives 278
			// pixels, stored as 27800.
			this.lastItemY = (getHeight() * 668 / 768 * 100);
			this.ticksSinceSpawn = 0;
			this.nextSpawnTick = 0;

			this.score = 0;

			this.lastSpeedUpTime = System.currentTimeMillis();
			this.speedLevel = 0;
			this.speedLabel.enabled = false;
			this.scrollY = (-this.player.posY);
			this.velocityY = 0;
			this.bounceStrength = MAX_BOUNCE;
			this.falling = false;
			this.bounced = false;
			break;
		case 1:
			// Each press launches at bounceStrength and cuts it to (b + b / 4) / 2. From 800, the
			// presses give 800, 500, 312, 195 and 121; then it falls under 100 and is zeroed until
			// a landing or bird hit refills it.
			if ((this.bounceStrength > 0) && (!this.falling)) {
				this.velocityY = (-this.bounceStrength);
				this.bounceStrength += this.bounceStrength / 4;
				this.bounceStrength /= 2;
				this.player.stopOnFrame(3);
				// Lifts helperSprite higher than the offset setPlayerPosition gives it.
				this.helperSprite.posX = (this.startX + 100);
				this.helperSprite.posY = (this.groundY - 1300);
				this.lastKeyTime = System.currentTimeMillis();
				if (this.bounceStrength < 100) this.bounceStrength = 0;
			}
			break;
		case 2:
			resetGame();
		}
	}

	public final void keyReleased(int keyCode) {
	}

	  /**
	   * Each call also places helperSprite 5 pixels right of and 5 above the player.
	   */
	  private void setPlayerPosition(int x, int y)
	  {
	    this.player.posX = x;
	    this.player.posY = y;
	    this.helperSprite.posX = (x + 500);
	    this.helperSprite.posY = (y - 500);
	  }

	private void movePlayer(int x, int y)
	{
		setPlayerPosition(this.player.posX + x, this.player.posY + y);
	}
}
