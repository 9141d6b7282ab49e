import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Effects.FullScreen {	
	
	public boolean reallyStarting = false;
	private static final int UNUSED_EIGHT = 8;
	
	
	// Number of catches needed to level up
	private static final int LEVEL_CATCHES = 50;
	
	private MenuScreen menu;
	private Random random;
	
	
	private static final int START_Y = -10;	// Where fallers start above the screen
	
	private static int groundY;  // When a faller has fallen this far they have "landed" and can be caught
	private static int deathY;   // When a faller has fallen this far we're past the point of catching them, so be the unlucky swimmer!
	
	
	private Timer frameTimer;
	private FrameUpdateTask frameTask;
	private Timer spareTimer;

	private Image unusedImage;
	private Graphics unusedGraphics;
	
	
	/**
	 * A slot is free when im == EMPTY. addFaller and resetState rely on that, and so does every
	 * loop over fallers.
	 */
	private class Faller {
		int x;				// Position in pixels
		int y;				// Position in pixels
		int path;	
		int phase;			// Where in the path we currently are	
		
		// Parachute stage; 0 draws no parachute, otherwise chuteImages[chuteLev - 1]
		int chuteLev;     // 0 to 4;
		int chuteCtr;
		
		int im;				// Index in to toyImages
		
		// The faller is considered removed if its image is equal to -1
		
		public boolean pack(DataOutputStream os){
			try {

				// Empty slots write nothing, so the stream holds only active fallers. The field
				// order must match loadFaller.
				if (this.im == GameScreen.EMPTY) {
					return true;
				}
				
				os.writeInt(x);
				os.writeInt(y);
				os.writeInt(path);
				os.writeInt(phase);

				os.writeInt(chuteLev);
				os.writeInt(chuteCtr);

				os.writeInt(im);
				
				return true;
			}
			catch(IOException e){
				return false;
			}
		}
		
		
	}
	
	private int[][] swayOffsets = {
			{ 0 },
			{ 2,1,0,0,0,-1,-2,-2,-1,0,0,0,1,2 },
			{ 3,2,1,0,-1,-2,-3,-2,-1,0,1,2 },
			{ 2,1,0,0,-1,-2,-1,0,0,1 },
			{ 3,2,1,1,0,0,-1,-1,-2,-3,-3,-2,-1,-1,0,0,1,1,2,3 },
			{ 3,2,1,0,-1,-2,-3,-2,-1,0,1,2 },
			{ 4,4,3,2,1,0,-1,-2,-3,-4,-4,-4,-3,-2,-1,0,1,2,3,4 },
			{ 4,3,1,-1,-3,-4,-3,-1,1,3 },
			{ 1,0,-1,-2,-2,-2,-1,0,1,1 },
			{ 2,2,1,0,-1,-1,-1,0,1,2 },
			{ 2,1,0,-1,-2,-3,-4,-4,-4,-3,-2,-1,0,1,2,2 },
			{ 4,4,3,2,1,0,-1,-2,-2,-2,-1,0,1,2,3,4 },
	};
	
	private static final int MODE_NONE = 0;
	private static final int MODE_ONE = 1;
	private static final int MODE_TWO = 2;
	private static final int MODE_THREE = 3;
	
	
	
	private int screenWidth;
	private int screenHeight;
	
	
	// Per level: number of sway patterns in use, spawn guard,
	// spawn chance in percent, and frames per second
	private int levelParams[][] = {
			{ 3, 5, 15, 6 },
			{ 4, 5, 15, 7 },
			{ 5, 5, 20, 8 },
			{ 6, 5, 25, 9 },
			{ 7, 5, 25,10 },
			{ 7, 4, 25, 10 },
			{ 9, 4, 30, 10 },
			{ 11, 4, 33, 10 },
			{ 11, 4, 36, 10 },
			{ 11, 3, 36, 10 },
			{ 11, 3, 40, 10 },
			{ 11, 3, 44, 10 },
			{ 11, 3, 48, 10 },
			{ 11, 3, 52, 10 },
			{ 11, 3, 56, 10 },
			{ 11, 3, 60, 10 },
	};

	private static final int CATCH_RANGE = 15;	// Size of Santa's arms
	private static final int EMPTY = -1;		// Indicates an unused slot in certain arrays
	private static final int NO_SWIMMER_X = -100;
	
	
	// X pixel position of each column indexed by difficulty
	private int columnX[][] = {
		{  5, 27, 50, 72, 95 },
		{  5, 35, 65, 95 },
		{  5, 50, 95 },
	};
	
	
	// The points awarded per catch indexed by difficulty
	private int catchPoints[] = {
			4, 3, 2
	};
	
	
	private static final int FALLER_SLOTS = 12;	// Maximum concurrent fallers in flight
	private static final int SWIMMER_SLOTS = 12;	// Maximum concurrent swimmers in water
	
	private Faller[] fallers;	
	

	private class Swimmer {
		int x;
		int phase;	// Animation frame in to splashImages
		
		public boolean pack(DataOutputStream os){
			try {

				// Only x is stored. On load addSwimmer restarts the splash at phase 0.
				if (this.x == GameScreen.NO_SWIMMER_X) {
					return true;
				}
				
				os.writeInt(x);

				return true;
			}
			catch(IOException e){
				return false;
			}
			
			
		}
	}
	
	private Swimmer[] swimmers;
	
	private int column;		// Which column Santa is standing on
	
	
	private int catchIndex = 0;	// Number of frames the most recently spawned toy
								// takes before it hits the ground

	private int level;			// The current level
	private int catches;		// Number of toys caught
	private int difficulty;		// Column layout index (2 = fewest columns)
	private int score;			
	private int misses;		 // Number of missed catches
	private int animTick;
	
	// Keep track of the number of fallers and swimmers outstanding
	// (used to save/restore in the middle of play)
	private int activeFallers;
	private int activeSwimmers;
	
	boolean running;		// False after the game is over
	boolean paused;
	
	
	
	
	// The list of columns that toys are falling down, with -1 meaning
	// there is no drop in a certain time slot
	byte futureCatches[] = new byte[100];
	
		
	boolean[] skyind = new boolean[40];
	int[] displacement = new int[40];
	int treeind = 0;
	int treeind2 = 0;
	
	// Resource images
	private Image skyImage;
	private Image treeImage;
	private Image santaImage;
	
	
	private Image chuteImages[];
	private Image splashImages[];
	private Image toyImages[];
	 

	
	private static final int LIFE_ICON = 7;
	
	
	public GameScreen(MenuScreen m) {	
		menu = m;
		

		try {
			loadResources();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private boolean loadFaller(DataInputStream is) {
		try {
			int x = is.readInt();
			int y = is.readInt();
			int p = is.readInt();
			int ph = is.readInt();
			
			int cl = is.readInt();
			int cc = is.readInt();
			
			int im = is.readInt();
			
			addFaller(x,y,p,ph,cl,cc,im);
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	private boolean loadSwimmer(DataInputStream is) {

		try {
			
			int sx = is.readInt();
			
			addSwimmer(sx);
			
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Force add a faller with a specific set of properties
	 */
	private void addFaller(int x, int y, int p, int ph, int chutelev, int chutectr, int img) {
		int f;
		
		for(f = 0; f < FALLER_SLOTS; f++) {
			if (fallers[f].im == EMPTY) break;
		}
		
		// When every slot is busy, the faller is dropped and activeFallers is left unchanged.
		if (f == FALLER_SLOTS) return;
		
		fallers[f].x = x;
		fallers[f].y = y;
		fallers[f].path = p;
		fallers[f].phase = ph;
		fallers[f].im = img;
		
		fallers[f].chuteLev = chutelev;
		fallers[f].chuteCtr = chutectr;
		
		activeFallers++;
	}
	
	
	private void addSwimmer(int x) {
		int s;
		for(s = 0; s < SWIMMER_SLOTS; s++) {
			if (swimmers[s].x == NO_SWIMMER_X) {
				break;
			}
		}
		if (s == SWIMMER_SLOTS) {
			return;
		}

		swimmers[s].x = x;
		swimmers[s].phase = 0;
		activeSwimmers++;
	}
	
	
	private void startTimer() {
		
		animTick = 0;
		
		if (frameTimer == null) {
			frameTimer = new Timer();
		}

		if (frameTask != null) {
			frameTask.cancel();
		}
		
		frameTask = new FrameUpdateTask();
		// The level's frames per second become the timer period. For example, 6 fps gives 1000/6 =
		// 166 ms.
		frameTimer.schedule(frameTask, 0, (1000 / levelParams[level][3]));
	}
	
	private void stopTimer() {
		// Only the task is cancelled, so startTimer can reuse the same Timer. cleanUp cancels the
		// Timer itself.
		frameTask.cancel();
	}
	
	
	private void loadResources() throws Exception {
		try {
			int x,y;
			
			random = new Random();
			screenWidth = getWidth();
			screenHeight = getHeight();

			// groundY, deathY and the chute speeds below all derive from this adjusted height.
			if (screenHeight == 146) {
				screenHeight = 160;
			}
			
			for(x = 0; x < chuteSpeeds.length; x++) {
				// Speeds are a percent of screen height, so the fall time stays about the same on
				// any display. With a height of 160, {12,9,6,4,3} becomes {19,14,9,6,4} px per
				// frame.
				chuteSpeeds[x] = (chuteSpeeds[x] * screenHeight) / 100;
			}
			
			for(x = 1; x < 40; x++){
				// Java's % keeps the sign of the dividend, so each step is 1..7 and displacement
				// only grows.
				displacement[x] = ((random.nextInt() % 4) + 4) + displacement[x - 1];
			}
			
			groundY = screenHeight - 21;
			
			// A toy between groundY and groundY+5 can be caught. Once it reaches deathY it becomes
			// a swimmer.
			deathY = groundY + 10;
			
			fallers = new Faller[FALLER_SLOTS];
			for(x = 0; x < FALLER_SLOTS; x++) {
				fallers[x] = new Faller();
			}

			swimmers = new Swimmer[SWIMMER_SLOTS];
			for(x = 0; x < SWIMMER_SLOTS; x++) {
				swimmers[x] = new Swimmer();
			}
			
			// Scale columns to display resolution
			for(x = 0; x < columnX.length; x++) {
				for(y = 1; y < columnX[x].length; y++) {
					// Column 0 stays at 5. The others are spaced evenly: with width 128 and five
					// columns, the step is 118/5 = 23, giving 5, 28, 51, 74, 97.
					columnX[x][y] =  5 + (((screenWidth - 10) / columnX[x].length) * y);
				}
			}
			
			


			toyImages = new Image[5];
			chuteImages = new Image[4];
			splashImages = new Image[8];
			skyImage = GameMidlet.getImage("sky");
			treeImage = GameMidlet.getImage("tree");
			santaImage = GameMidlet.getImage("santa");
			for(x = 0; x < toyImages.length; x++) {
				toyImages[x] = GameMidlet.getImage("toy" + x);
			}

			for(x = 0; x < chuteImages.length; x++) {
				chuteImages[x] = GameMidlet.getImage("chute" + x);
			}
			splashImages[0] = GameMidlet.getImage("misc0");
			splashImages[1] = GameMidlet.getImage("misc1");
			splashImages[2] = GameMidlet.getImage("misc2");
			splashImages[3] = GameMidlet.getImage("misc3");
			
			splashImages[7] = GameMidlet.getImage("misc7");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	public void showNotify() {	
		
		
		
		// Unless a caller sets reallyStarting just before showing, the screen returns paused. The
		// flag lasts for one show only.
		if (reallyStarting == false) {
			paused = true;
		}
		
		
		reallyStarting = false;
		startTimer();
	}
	
	public void hideNotify() {	
		stopTimer();
	}
	
	
	public void pause() {
		if (!running) return;
		stopTimer();
		paused = true;
	}

    public void resume() {
    	if (!running) return;
    	startTimer();
    }	


	public void keyPressed(int keyCode) {

		int game = getGameAction(keyCode);
		
		
		// While paused, any key only unpauses and is otherwise ignored.
		if (paused) {
			paused = false;
			return;
		}
		
		
		
		if (keyCode == KEY_NUM6) {
			if (column < columnX[difficulty].length - 1 && !paused) {
				column++;
				checkCatches();
			}
		}
		else if (keyCode == KEY_NUM4) {
			if (column > 0 && !paused) {
				column--;
				checkCatches();
			}
		}
		else if (game == Canvas.RIGHT) {
			if (column < columnX[difficulty].length - 1 && !paused) {
				column++;
				checkCatches();
			}
		} 
		else if (game == Canvas.LEFT) {
			if (column > 0 && !paused) {
				column--;
				checkCatches();
			}
		}

		else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9 ||
				 keyCode == KEY_NUM5 || keyCode == KEY_NUM3 || keyCode == KEY_NUM2 ||
				 keyCode == KEY_NUM8 || game == Canvas.UP || game == Canvas.DOWN ||
				 game == Canvas.FIRE) {
			// Other number keys and directions are ignored
		}
		
		else if (keyCode == KEY_NUM0) {
			paused = !paused;
		}
		
		else {
			// Any key not handled above saves the game and returns to the menu.
			quickSave();
			menu.showMenu();
		}
	}

	public void keyReleased(int keyCode) {
	}


	public void newGame(){
		
		// Clear old game state
		resetState();
		
		startTimer();
	}
	
	private void resetState() {
		
		int x;
		
		
		for(x = 0; x < FALLER_SLOTS; x++) {
			fallers[x].im = EMPTY;
		}

		for(x = 0; x < SWIMMER_SLOTS; x++) {
			swimmers[x].x = NO_SWIMMER_X;
		}
		
		for(x = 0; x < futureCatches.length; x++) {
			futureCatches[x] = -1;
		}
		
		
		column = 0;
		score = 0;
		catches = 0;
		misses = 0;
		// Selection 0 maps to layout 2, which has the fewest columns and gives the fewest points
		// per catch.
		difficulty = (2 - menu.difficulty.getSelectedIndex());
		// Each menu level step skips two entries of levelParams.
		level = menu.level.getSelectedIndex() * 2;
		
		activeFallers = 0;
		activeSwimmers = 0;
		
		paused = false;
		running = true;
	}
	
	
	private void levelUp() {
		
		// At the last entry of levelParams the level stays put.
		if (level == levelParams.length-1) return;


		level++;

		// Every second level one miss is forgiven.
		if (level % 2 == 0 && misses > 0) {
			misses--;
		}

		// The timer is restarted so the new level's frame rate takes effect.
		stopTimer();
		startTimer();
	}
	
	
	private void addScore(int pts) {
		
		// Only positive amounts are added to the score
		if (pts > 0) {
			score += pts;
		}
	}
	
	
	
	/**
	 * The x offset, landing frame and column reservation all come from computeLanding, so it must
	 * be called before isBlocked and addFaller.
	 */
	private void spawnFaller() {
		

		int column = Math.abs(random.nextInt()) % columnX[difficulty].length;
		// Only the first levelParams[level][0] sway rows are used, so later levels get more varied
		// paths.
		int path  = Math.abs(random.nextInt()) % Math.min(swayOffsets.length,levelParams[level][0]);
		int phase = Math.abs(random.nextInt()) % swayOffsets[path].length;
		// On the first two levels a toy starts at chute stage 1 or 2. From the third level on it
		// can start at 0. A higher chuteLev means a slower fall.
		int chuteLev = (level < 2) ? 1 + (Math.abs(random.nextInt()) % 2) : (Math.abs(random.nextInt()) % 3);
		int chuteCtr = Math.abs(random.nextInt()) % 3;
		
		// Get the sideways drift of the toy before it lands
		int landX = computeLanding(0, path, phase, chuteLev, chuteCtr);

		// Where in the array will this toy "land"
		int futurePos = catchIndex;
		

		// Prevent certain combinations
		if (isBlocked(futurePos,levelParams[level][1],column)) {
			return;
		}
		
		// Block out the landing position so that if we interleave fallers
		// we know another catch is coming
		futureCatches[futurePos] = (byte)column;
		
		// Start far enough to the side that the sway brings the toy over Santa's column
		addFaller(columnX[difficulty][column] + 16 - landX , START_Y,
				  path, phase, chuteLev, chuteCtr, Math.abs(random.nextInt()) % toyImages.length);

		
	}
	
	
	/**
	 * Returns true if this column choice is a bad idea, based on catchrange/guard and
	 * what's in the pipeline already
	 */	
	private boolean isBlocked(int pos, int guard, int column) {
		
		// With a negative guard, every column is allowed.
		if (guard < 0) return false;
		
		
		// Scan up to 3*guard frames either side of the landing frame. Any pending landing within
		// guard frames blocks the spawn no matter which column it is in.
		for(int b = -(guard * 3); b <= guard * 3; b ++) {
			if (pos + b < 0 || pos + b >= futureCatches.length) continue;
			
			// Check if we've set the guard on this column
			// (only if it is simultaneous, otherwise just don't
			// overlap catch ranges)
			if (b >= -guard && b <= guard && futureCatches[pos + b] != -1)
				return true;
			
			if (futureCatches[pos + b] == -1) continue;

			int dist = Math.abs(futureCatches[pos + b] - column);
				
			// Outside the tight window, only far-apart columns (more than 2 apart) are refused,
			// and a wider gap needs more time. For example, with guard 5 and a distance of 3, any
			// landing within 9 frames blocks.
			if (dist > 2 && Math.abs(b) < guard * (dist - 1)) {
				return true;
			}
		}
		
		return false;
	}

	int chuteSpeeds[] = { 12, 9, 6, 4, 3 };

	/**
	 * Given certain parameters of the toy's descent, return the
	 * x position it will land at
	 */
	private int computeLanding(int x, int p, int ph, int chcl, int chct) {
		int f;
		
		int startX = x;
		int startY = START_Y;
		int startPh = ph;
		int startChCl = chcl;
		int startChCt = chct;
		// This loop must apply the same per-frame steps in the same order as updateFallers (fall,
		// sway, wrap phase, advance chute every 4 frames up to level 4). If they drift apart, the
		// spawn x offset no longer lands the toy over its column.
		for(f = 0; startY < groundY; f++) {
			
			startY += chuteSpeeds[startChCl];
			startX = startX + swayOffsets[p][startPh++];
			
			if (startPh == swayOffsets[p].length) {
				startPh = 0;
			}
			
			if (startChCl < 4 && ++startChCt == 4) {
				startChCl++;
				startChCt = 0;
			}
		}
		
		// Side effect: catchIndex becomes the number of frames from spawn to landing, and
		// spawnFaller uses it right after this call as the futureCatches slot to reserve.
		catchIndex = f;
		return startX;
	}
	
	
	
	// Did any fallers just hit the ground?
	private void checkCatches() {

		for(int f = 0; f < FALLER_SLOTS; f++) {
			// Fallers are considered hitting the ground up to 5px below
			// groundY then need enough left-right overlap with Santa to
			// be caught...
			if (fallers[f].im != EMPTY)
			{
				// checkCatches also runs when Santa moves, so stepping under a toy inside this
				// window catches it.
				if (fallers[f].y >= groundY && fallers[f].y <= groundY + 5) {
					// Santa's centre is columnX + 16. A catch needs less than CATCH_RANGE px
					// between it and the toy's x.
					if (Math.abs(((columnX[difficulty][column] + 16) - fallers[f].x)) < CATCH_RANGE) {
						fallers[f].im = EMPTY;
						activeFallers--;
						addScore(catchPoints[difficulty]);
						catches++;
						
						if (catches % LEVEL_CATCHES == 0) {
							levelUp();
						}
						
						Effects.playSound1();
					}
				}
			}
		}
	}
	
	
	
	private void updateFallers(){

		int f;
	
		for(f = 0; f < FALLER_SLOTS; f++) {
			if (fallers[f].im == EMPTY) continue;

			fallers[f].y += chuteSpeeds[fallers[f].chuteLev];
			fallers[f].x += swayOffsets[fallers[f].path][fallers[f].phase];
			if (++fallers[f].phase == swayOffsets[fallers[f].path].length) {
				fallers[f].phase = 0;
			}
			
			// Has this toy been missed?
			if (fallers[f].y >= deathY) {
				
				// Turn off the faller
				fallers[f].im = EMPTY;
				activeFallers--;
				
				// Create a swimmer in the water
				addSwimmer(fallers[f].x);
				Effects.playSound2();
				Effects.vibrate();

			}
			
			// The chute advances one stage every 4 frames until stage 4, the last entry of
			// chuteSpeeds.
			if (fallers[f].chuteLev < 4 && ++fallers[f].chuteCtr == 4) {
				fallers[f].chuteLev++;
				fallers[f].chuteCtr = 0;
			}
			
		}
		
		// Did any fallers just hit the ground?
		checkCatches();
		

		// Shift the schedule one frame earlier each tick, so index 0 is the current frame and
		// index n is n frames ahead. This matches catchIndex, which counts frames from now.
		for(f = 0; f < futureCatches.length - 1; f++) {
			futureCatches[f] = futureCatches[f + 1];
		}

		
		// levelParams[level][2] is the percent chance of a spawn attempt on each tick. isBlocked
		// can still reject it.
		if ((Math.abs(random.nextInt()) % 100) < levelParams[level][2]) {
			spawnFaller();
		}
	}
	
	
	private void updateSwimmers(){
		
		for(int s = 0; s < SWIMMER_SLOTS; s++) {
			if (swimmers[s].x != NO_SWIMMER_X) {
				
				// A swimmer counts as a miss once its splash reaches phase 3. The third miss ends
				// the game.
				if (swimmers[s].phase >= 3) {
					swimmers[s].x = NO_SWIMMER_X;
					activeSwimmers--;
					misses++;
					if (misses == 3) {
						running = false;						
						menu.showGameOver(score);						
					}
				}
				
				swimmers[s].phase++;
				
			}
		}
		
	}
	
	/**
	 * Called when "tick" happens (i.e. with the run timer)
	 */
	private void tick() {
		
		if (!running) return;

		updateFallers();
		updateSwimmers();
		
	}
	
	private class FrameUpdateTask extends TimerTask {	

		public void run() {

			// Game logic runs inside paint, so the repaint rate is also the tick rate.
			repaint();
		}
	}

	
	private void drawScene(Graphics g) { 

		for(int y = screenWidth; y > -150; y-= 150){
			g.setClip(y -150, screenHeight-50, 150,50); 
			g.drawImage(skyImage, y, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		int x;
		
		
		int y = 0;
		for(x = screenWidth; x + displacement[y + 1] > -50; y++, x-=50){
			
			g.setClip(x-50 + displacement[y + 1], screenHeight - 100, 50, 50);
			if(random.nextInt() % 128  < -120){
				skyind[y] =! skyind[y]; 
			}
			if(skyind[y]){
				g.drawImage(skyImage,x - 100 + displacement[y + 1], screenHeight - 100, Graphics.TOP | Graphics.LEFT);
			}
			else{
				g.drawImage(skyImage,x - 50 + displacement[y + 1], screenHeight - 100, Graphics.TOP | Graphics.LEFT);
			}
			
		}
		
		// Each row starts again at index 0, so the 40 entries are enough for any screen height.
		for(int z = screenHeight - 150; z > -50; z-=50){
			for(x = screenWidth, y = 0; x + displacement[y + 1] > -50; y++, x-=50){
				
				g.setClip(x-50 + displacement[y + 1], z, 50, 50);
				if(random.nextInt() % 128  < -120){
					skyind[y] =! skyind[y]; 
				}
				if(skyind[y]){
					g.drawImage(skyImage,x - 200 + displacement[y + 1], z, Graphics.TOP | Graphics.LEFT);
				}
				else{
					g.drawImage(skyImage,x - 150 + displacement[y + 1], z, Graphics.TOP | Graphics.LEFT);
				}
				
			}
		}
		
		if(random.nextInt() % 64  < -50){
			treeind =  random.nextInt() % 3 + 2;
		}
		
		g.setClip(screenWidth - 29, screenHeight - 31 - 30, 29, 31);
		g.drawImage(treeImage, screenWidth - 47 - (47 * treeind), screenHeight - 31 - 30, Graphics.TOP | Graphics.LEFT);
		
		
		if(random.nextInt() % 64  < -50){
			treeind2 =  random.nextInt() % 3 + 2;
		}
		
		g.setClip(screenWidth - 40, screenHeight - 31 - 24, 18, 31);
		g.drawImage(treeImage, screenWidth - 40 - (47 * treeind2), screenHeight - 31 - 24, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(0,0,screenWidth,screenHeight);
		
		g.setColor(0x000000);
		g.drawString(Integer.toString(score), 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		
		x = columnX[difficulty][column] + 16;
		if(animTick/2 % 6 < 3 ){
			g.setClip(x - 10 + animTick/2 % 6, screenHeight - 23, 19, 23);
			g.drawImage(santaImage, x - 10 - (animTick/2 % 3) * 19 + ((animTick/2) % 6) * 2, screenHeight - 23, Graphics.TOP | Graphics.LEFT);
		}
		else{
			g.setClip(x - 10 + 6 - animTick/2 % 6, screenHeight - 23, 19, 23);
			g.drawImage(santaImage, x - 10 - (animTick/2 % 3) * 19 + (6 - (animTick/2) % 6) * 2, screenHeight - 23 - 23, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0,0,screenWidth,screenHeight);
		
		for(x = 0; x < FALLER_SLOTS; x++) {
			if (fallers[x].im == EMPTY) continue;

			g.drawImage(toyImages[fallers[x].im],fallers[x].x,fallers[x].y, (Graphics.VCENTER | Graphics.HCENTER));
			if (fallers[x].chuteLev > 0) {
				g.drawImage(chuteImages[fallers[x].chuteLev - 1], fallers[x].x, fallers[x].y - 12 - chuteImages[fallers[x].chuteLev - 1].getHeight() / 2,(Graphics.VCENTER | Graphics.HCENTER));
			}
		}
		
		for(x = 0; x < SWIMMER_SLOTS; x++) {
			if (swimmers[x].x != NO_SWIMMER_X) {
				g.drawImage(splashImages[swimmers[x].phase], swimmers[x].x, screenHeight, (Graphics.BOTTOM | Graphics.HCENTER));
			}
		}
		
		for(x = 0; x < misses; x++) {
			g.drawImage(splashImages[LIFE_ICON], screenWidth - 2 - x * 8, screenHeight - 1, (Graphics.BOTTOM | Graphics.RIGHT));
		}
		
		
		// animTick cycles 0..59 and sets Santa's sprite frame and bob.
		if (!paused) {
			animTick++;
		}
		if (animTick == 60) {
			animTick = 0;
		}
	}
	
    public void update(Graphics g) {	
		
			paint(g);
			
	}
	
	
	protected void paint(Graphics g) {
	
		
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawScene(g);
		// While paused the scene is still drawn, but the game state does not advance.
		if (!paused) {
			tick();
		}
		else {
			g.setColor(0x000000);
			g.drawString("Paused", screenWidth / 2, screenHeight / 2, (Graphics.BASELINE | Graphics.HCENTER));
		}
	}


	public void cleanUp() {

		if (frameTimer != null) {
			frameTimer.cancel();
		}

		// The game is saved only while it is still in progress.
		if (running) {
			quickSave();
		}
	}
		
	
	public boolean quickSave() {
		
		 ByteArrayOutputStream bos = new ByteArrayOutputStream();
		 DataOutputStream dos = new DataOutputStream(bos);
		 
		 if (!writeState(dos)) return false;
		 
		 byte[] buf = bos.toByteArray();
		 
		 if (!SingleItemDB.save("QuickSave", buf)) return false;

		 return true;
	}
	

	public boolean quickLoad() {
		
		byte[] buf = SingleItemDB.load("QuickSave");
		
		if (buf == null) return false;
		
		ByteArrayInputStream bis = new ByteArrayInputStream(buf);
		DataInputStream dis = new DataInputStream(bis);
		
		if (!readState(dis)) return false;
		
		// The save is removed only after a successful read, so a failed load leaves it in place.
		SingleItemDB.delete("QuickSave");
		
		return true;
	}
	
	
	private boolean writeState(DataOutputStream os) { 
		
		// The field order must match readState exactly. The fallers and swimmers that follow are
		// counted by activeFallers and activeSwimmers.
		try {
			
			// First save all the regular member variables
			os.writeInt(level);
			os.writeInt(score);
			os.writeInt(misses);
			os.writeInt(difficulty);
			os.writeInt(catches);
			os.writeInt(catchIndex);
			os.writeInt(column);
			
			
			os.writeInt(activeFallers);
			os.writeInt(activeSwimmers);
			
			for(int f = 0; f < fallers.length; f++) {
				if (fallers[f].pack(os) == false) {
					return false;
				}
			}

			for(int s = 0; s < swimmers.length; s++) {
				if (swimmers[s].pack(os) == false) {
					return false;
				}
			}
			
			return true;

			
		} catch (IOException e) {
			return false;
		}
		
		
		
	}
	
	
	private boolean readState(DataInputStream is) {

		// Clearing first empties every slot, so addFaller can refill them. It also zeroes the
		// active counters, which addFaller rebuilds.
		resetState();

		try {
			level = is.readInt();
			score = is.readInt();
			misses = is.readInt();
			difficulty =
				is.readInt();
			catches = is.readInt();
			catchIndex = is.readInt();
			column = is.readInt();
			
			// Locals are used so the stored counts only drive the read loops. Adding to the fields
			// as well would count each item twice.
			int activeFallers = is.readInt();
			int activeSwimmers = is.readInt();
			
			for(int f = 0; f < activeFallers; f++) {
				if (loadFaller(is) == false) {
					return false;
				}
			}

			for(int s = 0; s < activeSwimmers; s++) {
				if (loadSwimmer(is) == false) {
					return false;
				}
			}
		
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		

		paused = true;
		
		startTimer();
		
		return true;
	}

	
}
