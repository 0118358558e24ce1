/*
 * Runs the game's startup sequence, its menu system and the switch into the race scene, all as
 * static state shared by the paint and update paths. In mode 0, updateFrame walks updatePhase
 * through steps 0 to 10 (options, menus, language, sprite loading, splash images), and paint draws
 * the splash and a loading bar. In mode 1, menus are rows of levelData and levelEntries: gotoEntry
 * and layoutLevel move through them, and drawMenu draws them. In mode 2 the scene draws and ticks.
 * Menu entries hold command bytes that processCommand handles or passes to the two views in order;
 * options and high scores persist in two record stores named from saveNames, so loadAppInfo has to
 * run before phase 1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class SaveData
{
    /**
     * The scene sits at index 0 and a ProductMenu at 1. Loops over this array ask index 0 first,
     * and for handleCommand, acceptsInput and menuCondition the first view that answers ends the
     * loop.
     */
    public static Screen[] views = new Screen[2];
    public static GameScene scene;
    /**
     * Index 0 holds the upper-cased MIDlet-Name, which prefixes both record store names; index 1
     * holds MIDlet-Version. loadHelpText passes both as text parameters.
     */
    private static String[] saveNames = new String[2];
    /**
     * One row per screen. Bytes 0-1 hold the title text id, written high byte first by setTitleId,
     * with -1 for none. Byte 2 is the screen type. Bytes 3 and 4 are the left and right soft-key
     * item ids that gotoEntry hands to GfxUtil.setButtons.
     */
    public static byte[][] levelData;
    /**
     * Per screen, a list of six-byte rows. Bytes 0-1 are the text id, written high byte first.
     * Bytes 2 and 3 are the command and argument for processCommand. Byte 4 is the enabled flag
     * recomputed by updateLevelFlags, and byte 5 is the condition type tested by isEntryEnabled.
     */
    public static byte[][][] levelEntries;
    /**
     * recordScore remembers the level, score and mode multiplier when a score qualifies;
     * insertScore later reads all three.
     */
    private static int insertLevel;
    private static int insertValue;
    /**
     * Startup step. Only advancePhase changes it, so the keys are reset at each step. canPlay is
     * true past 5, and a value of 10 or more means the menus have been reached.
     */
    private static int phase;
    /**
     * Splash stage being shown (0 to 2), or -1 for none. isStageActive counts only stages above 0,
     * so fire cannot skip stage 0.
     */
    private static int stage;
    private static int frameCount;
    /**
     * lastTime, elapsed and delay time the current splash stage in GfxUtil.getTime units;
     * checkStageTimeout compares them.
     */
    private static long lastTime;
    private static int elapsed;
    private static int delay;
    /**
     * The first switchScreen call records this value as the screen being left.
     */
    private static int screenId = 22;
    /**
     * Index of the selected row in getRows(screenId). On type 2 screens it is the top line of the
     * wrapped text rather than a cursor.
     */
    private static int selected;
    /**
     * Vertical list offset in pixels, kept between -scrollMax and 0. scrollPos holds the same
     * value times 1024.
     */
    private static int scrollOffset;
    /**
     * Per-screen back target read by command 0x03: a screen id, -2 to enter the game or -3 to
     * return to startup mode. switchScreen with animate records the screen being left here.
     */
    private static byte[] screenFlags;
    /**
     * Per-screen row to restore on re-entry. It is stored as a byte.
     */
    private static byte[] savedSelection;
    private static int rowSpacing;
    /**
     * Divisor for the loading bar, replaced by setLoadTotal. With this default, loadDone 305 fills
     * the bar.
     */
    private static int loadTotal = 305;
    private static int insertIndex;
    private static int listTop;
    private static int listBottom;
    private static int listHeight;
    private static int scrollPos;
    private static int scrollMax;
    private static int listX;
    private static int listBottomY;
    private static boolean needsRepaint;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static int arrowGap;
    public static int headerY;
    private static int rightEdge;
    private static boolean allowLeft;
    private static boolean allowRight;
    /**
     * Two marquee states, [0] for the title and [1] for the selected row. The six slots are:
     * active flag, position times 1024, far limit, near limit, start delay and direction.
     * setScrollBounds sets them and nextScrollStep advances them.
     */
    private static final int[][] arrowBounds = new int[2][6];
    private static SoundPlayer scroller;
    private static String overlayText;
    private static int iconId;
    private static int subIndex;
    private static byte[][] popupRows;
    private static int hintIndex;
    /**
     * Volatile, so a write from one thread is seen by paint and updateFrame, which both test it
     * before anything else.
     */
    private static volatile boolean overlayShown;
    /**
     * Set by showPopup and cleared by hidePopup. switchScreen checks it before restarting the
     * popup sound on screen 0.
     */
    private static boolean musicOn = false;
    /**
     * Latch set by onHide and cleared only when setMode enters the game. Repeated hide events in
     * between do nothing.
     */
    private static boolean busy;
    /**
     * Frames left before switching to autoReturnScreen. updateFrame decrements it on every menu or
     * game frame, so only a positive value counts down to 0 and fires. The game scene ticks only
     * while it is negative.
     */
    private static int autoReturnCountdown;
    /**
     * Persistent settings, 51 ints. [0] is the sound flag, [1] and [2] are volumes scaled by [0],
     * and [4] is the language index or its negative code. setBitFlag can store bits in any index.
     */
    public static int[] options;
    private static int baseY = 0;
    public static int textOffset;
    /**
     * Countdown run by tickIdle. -1 means stopped, and resetIdle restarts it at 20.
     */
    private static int idleTimer = -1;

    /**
     * Best score per level: 19 levels, one slot each, stored in record 1.
     */
    private static int[][] highScores;
    /**
     * 0 is startup, 1 menus, 2 the game scene. Only setMode changes it.
     */
    private static int mode;
    /**
     * Label width per row of the current screen. layoutRowWidths fills it, and updateRowMarquee
     * reads the entry for the selected row.
     */
    private static int[] rowWidths;
    private static int redrawCount;
    /**
     * Text id that command 0x14 shows as overlay text while it applies a language. rememberSlot
     * takes it from table 303.
     */
    private static int lastSlot;
    private static int autoReturnScreen;

    /**
     * Progress value from setLoadProgress, which drawStartup scales against loadTotal.
     */
    private static int loadDone;

    /**
     * Area the next drawMenu call clips to. An empty rectangle means the whole screen.
     */
    private static final int[] dirtyRect = new int[4];
    private static final int[] textPos = new int[2];

    /**
     * Index of the row drawLevelList is drawing, or -1 outside that loop. It is public, so code
     * called while drawing can read it.
     */
    public static int cursorRow = -1;

    private SaveData(){}


    public static boolean canContinue() {
        return true;
    }

    /**
     * True once startup is past phase 5, when the views have been initialised. Drawing code uses
     * it to choose between a plain fill and the scene background.
     */
    public static final boolean canPlay(){
        if(phase > 5){
            return true;
        }
        return false;
    }

    /**
     * The scene must exist before phase 1, because resetOptions calls scene.resetSelection, and
     * both views must exist before phase 5 calls their init. The GfxUtil runnable starts on its
     * own thread here.
     */
    public static void init(){
        scene = new RaceTrackView();
        views[0] = scene;
        views[1] = new ProductMenu();
        
        Thread scheduler = new Thread(new GfxUtil());
		scheduler.start();
    }

    /**
     * After startup, a hidden canvas also shows overlay 150 and clears the sprites. wasHidden is
     * always cleared.
     */
    public static void update(){
        if(GfxUtil.wasHidden){
			hidePopup();
			if(phase >= 10){
                showOverlayText(150);
                freeSprites();
            }
			GfxUtil.wasHidden = false;
        }
    }

    private static void freeSprites(){
        SpriteData.clearSprites();
    }

    /**
     * The overlay takes priority over every mode. Mode 2 hands drawing to the scene, and any other
     * value draws nothing.
     */
    public static final void paint(Graphics graphics){
		if(overlayShown){
			drawOverlay(graphics);
			return;
        }
        
		switch(mode){
			case 0:
				drawStartup(graphics);
				return;
				
			case 1:
				drawMenu(graphics, screenId);
				return;

			case 2:
				scene.paintScene(graphics);
				break;

			default:
				break;
		}
    }

    /**
     * Called once per startup frame. Phases 1 and 2 do not return, so a single call can load
     * options, menus and levels and reach the language test at phase 3. Phases 4, 6, 8 and 9 wait:
     * updatePhase never moves phase 4 on (advanceTick does), and the others wait for their splash
     * stage to end.
     */
    private static final void updatePhase(){
        if(phase == 0){
            stage = -1;
            advancePhase();
            return;
        }

        if(phase == 1){
            loadOptions();
            advancePhase();
        }

        if(phase == 2){
            loadMenus();
            GfxUtil.resetKeys();
            initLevels();
            advancePhase();
        }
         
        if(phase == 3){
            // With no usable language index saved, screen 26 is shown and the phase stays at 3.
            // Command 0x14 later advances it.
            if(options[4] < 0){
                switchScreen(26, false);
                return;
            }
            advancePhase();
        }

        if(phase == 4){
            // Loading is started only while the load state is 0, so it begins once.
            if(SpriteData.getLoadState() == 0){
                SpriteData.startLoad();
            }
            return;
        }

        if(phase == 5){
            for(int i = 0; i < views.length; i++){
                views[i].init();
            }
            GfxUtil.resetKeys();
            advancePhase();
            return;
        }

        if(phase == 6){
            // The sound player is created here, so showScroller and updateScrollerBounds do
            // nothing before phase 6. The stage waited on is stage 0, begun by setLoadProgress,
            // and fire cannot skip it.
            ensurePopup();
            checkStageTimeout(isFirePressed());
            return;
        }

        if(phase == 7){
            // Commands 0x26 and 0x27 set options[0], advance past this phase and return to mode 0.
            // Until one runs, switchScreen has put the game in menu mode, so updatePhase is not
            // called.
            switchScreen(25, false);
            return;
        }

        // Stage 1 lasts up to 3400 time units and stage 2 up to 3000, and fire can skip both.
        // endStage moves the phase on.
        if(phase == 8){
            if(stage >= 0){
                checkStageTimeout(isFirePressed());
				return;
            }
            beginStage(1, 3400);
            return;
        }
        
        if(phase == 9){
            if(stage >= 0){
                checkStageTimeout(isFirePressed());
                return;
            }
            beginStage(2, 3000);
            return;
        }

        if(phase == 10){
            // Entering screen 0 switches to menu mode, after which updatePhase is no longer
            // called.
            switchScreen(0, false);
        }

    }

    //
    // Display management
    //

    public static final void markDirty(){
        // Requests a full repaint by emptying the dirty rectangle, which drawMenu treats as the
        // whole screen.
        needsRepaint = true;
        SpriteData.clearRect(dirtyRect);
    }

    public static final void addDirtyRect(int x, int y, int w, int h){
        // Three cases. If a partial area is pending, the new area is merged in. If nothing is
        // pending, the new area becomes the area. If a full repaint is pending (needsRepaint with
        // an empty rectangle), it already covers everything, so after markDirty a call with 0, 3,
        // 240, 14 changes nothing.
        if(needsRepaint && !SpriteData.isRectEmpty(dirtyRect)){
            SpriteData.mergeRect(dirtyRect, x, y, w, h);
        }else if(!needsRepaint){
            SpriteData.setRect(dirtyRect, x, y, w, h);
            needsRepaint = true;
        }
    }

    private static void loadMenus(){
        SpriteData.loadMenus(0);
    }

    private static final void advancePhase(){
        // Resetting keys here stops a press from one phase being read in the next.
        GfxUtil.resetKeys();
        phase++;
    }

    /**
     * Order matters. The overlay freezes everything, startup mode runs only updatePhase, and a
     * soft-key press consumes the frame before the game tick, the auto-return countdown and menu
     * navigation run.
     */
    public static final void updateFrame(){
        if(overlayShown){
            return;
        }

        tickIdle();
        if(mode == 0){
            updatePhase();
            return;
        }
        
        if(scroller != null){
            scroller.tick();
        }

        if(handleKeyEvents()){
            return;
        }

        // The scene ticks only while no auto-return countdown is running.
        if(mode == 2 && autoReturnCountdown < 0){
            scene.updateTick();
        }

        // From 0 this drops to -1 without firing; only a positive countdown reaches 0 and switches
        // screens.
        if(--autoReturnCountdown == 0){
            switchScreen(autoReturnScreen, false);
        }

        if(mode == 1){
            // Any view reporting busy blocks all menu input for this frame. Type 3 screens also
            // ignore the cursor keys.
            boolean locked = false;
            int type;
            Screen view;
            for(int i = 0; i < views.length; i++){
                view = views[i];
                if(locked = view.isBusy()){
                    break;
                }
            }
        
            if(!locked && (type = getLevelType(screenId)) != 3){
                
                // Up and down pass their direction as the step, so gotoEntry skips disabled rows
                // in the same direction.
                if(GfxUtil.isUpPressed()){
                    setCursor(screenId, selected - 1, -1, false);
                }
                
                if(GfxUtil.isDownPressed()){
                    setCursor(screenId, selected + 1, 1, false);
                }
                
                if(GfxUtil.isFireHeld()){
                    int btn = GfxUtil.getLeftItem();
                    // Item 1 is never activated by fire. The right item stands in when the left one
                    // is item 1 or none.
                    if(btn < 0 || btn == 1){
                        btn = GfxUtil.getRightItem();
                    }

                    if(btn >= 0 && btn != 1){
                        activateSelected();
                    }
                }

                // Only the first view that accepts input on this screen receives left or right.
                for(int i = 0; i < views.length; i++){
                    Screen v = views[i];
                    if(v.acceptsInput(screenId)){
                        if(GfxUtil.isLeftPressed()){
                            v.moveSelection(screenId, -1);
                        }else if(GfxUtil.isRightPressed()){
                            v.moveSelection(screenId, 1);
                        }
                        break;
                    }
                }

                // On screen 29, left and right step through the hints with command 0x1C.
                if(screenId == 29){
                    if(GfxUtil.isLeftPressed()){
                        processCommand(28, -1);
                    }
                    if(GfxUtil.isRightPressed()){
                        processCommand(28, 1);
                        return;
                    }
                }
                return;
            }
        }
    }

    private static final boolean isStageActive(){
        if(stage > 0){
            return true;
        }
        return false;
    }

    /**
     * Fire counts only during stages 1 and 2; in stage 0 and outside any stage this returns false.
     */
    private static final boolean isFirePressed(){
        if(isStageActive()){
            return GfxUtil.isKeyDown(GfxUtil.FIRE);
        }
        return false;
    }

    private static final void beginStage(int newStage, int delayValue){
        // Restarts the timer, frees the previous stage's splash image and loads this stage's. For
        // stage 0, getSplashImage(-1) is -1, so nothing is freed.
        lastTime = GfxUtil.getTime();
        delay = delayValue;
        stage = newStage;
        
        int id;
        if((id = getSplashImage(stage - 1)) >= 0){
            SpriteData.freeImage(id);
        }

        SpriteData.loadImage(getSplashImage(stage));
        GfxUtil.requestRepaint();
    }

    private static final void checkStageTimeout(boolean fire){
        // Fire ends the stage at once. Otherwise the stage ends once elapsed passes delay: with
        // delay 3400, elapsed 3400 keeps waiting and 3401 ends it.
        if(!fire){
            elapsed = (int)(GfxUtil.getTime() - lastTime);
            if(elapsed <= delay){
                return;
            }
        }
        endStage();
    }

    private static void endStage(){
        // Does nothing without a running stage, so repeated timeouts cannot advance the phase
        // twice. The image is freed before stage is cleared, because getSplashImage needs the old
        // stage.
        if(stage >= 0){
            advancePhase();
            int id;
            if((id = getSplashImage(stage)) >= 0){
                SpriteData.freeImage(id);
            }
            stage = -1;
        }
    }

    //
    // Option/game state persistence
    //

    private static final void resetOptions(boolean keepOnly){
        // true restores every default: [4] to -1 so phase 3 asks for a language, [0] and [3] to 0,
        // and [1] and [2] to 50. false keeps [0] to [4]. [5] is never changed here, and [6] to
        // [50] are always zeroed. The scene must already exist.
        if(options == null){
            options = new int[51];
        }

        if(keepOnly){
            options[4] = -1;
        }

        if(keepOnly){
            options[0] = 0;
            options[1] = 50;
            options[2] = 50;
            options[3] = 0;
        }

        for(int i = 6; i < 51; i++){
            options[i] = 0;
        }
        
        scene.resetSelection();
    }

    public static final int getOption(int index){
        return options[index];
    }

    public static final void setOption(int index, int value){
        options[index] = value;
    }

    private static final void loadOptions(){
        // Record 0 holds the options and record 1 the high scores, both named from saveNames[0],
        // so loadAppInfo must have run.
        String[] recordNames =
        {
            saveNames[0] + "_opt",
            saveNames[0] + "_his"
        };
        
        SpriteData.openStores(recordNames);
        options = SpriteData.readIntArray(0);
        
        // Missing options, or save state 1, give fresh defaults. A stored array of the wrong
        // length has its store deleted and is replaced by defaults.
        if(options == null || SpriteData.getSaveState() == 1){
            resetOptions(true);
        }else{
            if(options.length != 51){
                SpriteData.deleteStore(0);
                options = null;
                resetOptions(true);
                SpriteData.closeStore(0);
            }
        }
        
        loadHighScores();
        // The saved index goes to LanguageSelector.search, and the result is stored as is, so
        // options[4] may be negative. A negative result n selects language -(n + 1): -3 becomes 2.
        int savedIndex = getOption(4);
        LanguageSelector searcher = new LanguageSelector();
        int found = searcher.search(App.midlet, SpriteData.getLanguageCodes(), savedIndex, true);
        setOption(4, found);
        if(found < 0){
            found = -(found + 1);
        }
        SpriteData.setLanguage(found);
    }

    private static final void saveHighScores(){
        // Writes 19 big-endian ints (76 bytes) to record 1 and then persists that slot. Any
        // exception is swallowed, leaving the in-memory scores as they are. The stream is closed
        // in every case.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);
        
        try{
            for(int i = 0; i < 19; i++){
                for(int j = 0; j < 1; j++){
                    stream.writeInt(highScores[i][j]);
                }
            }
            stream.close();
            SpriteData.writeRecord(1, byteStream.toByteArray());
            persistSlot(1);
        }catch(Exception e){
            return;
        }finally{
            SpriteData.closeStream(stream);
        }
    }

    private static final void loadHighScores(){
        // Starts from all zeros. A missing record, save state 1 or a read error partway through
        // leaves the remaining levels at 0, which isEntryEnabled treats as no score.
        highScores = new int[19][1];
        byte[] data;
        if((data = SpriteData.readRecord(1, false)) != null && SpriteData.getSaveState() != 1){
            DataInputStream stream = SpriteData.openInput(data);
            
            try{
                for(int i = 0; i < 19; i++){
                    for(int j = 0; j < 1; j++){
                        highScores[i][j] = stream.readInt();
                    }
                }
            }catch(Exception e){
                return;
            }finally{
                SpriteData.closeStream(stream);
            }
        }
    }

    public static final void onHide(){
        // Keys are reset on every call. Later calls return at once until setMode(2) clears busy.
        // In startup mode, or on a type 4 screen outside the game, nothing else happens; otherwise
        // returnToMenu leaves the game if it is running.
        GfxUtil.resetKeys();
        if(busy){
            return;
        }
        busy = true;
        if(mode == 0 || 
           (mode != 2 &&
           getLevelType(screenId) == 4)){
            return;
        }
        returnToMenu();
    }

    private static void returnToMenu(){
        // Acts only in the game. A pending auto-return is cancelled and its target used at once;
        // otherwise screen 9 opens.
        if(mode == 2){
            int returnScreen;
            if(autoReturnCountdown > 0){
                autoReturnCountdown = -1;
                returnScreen = autoReturnScreen;
            }else{
                returnScreen = 9;
            }
            switchScreen(returnScreen, false);
        }
    }

    private static final void tickIdle(){
        if(!GfxUtil.wasHidden || idleTimer < 0){
            return;
        }
        
        // Runs only while GfxUtil.wasHidden is set. At exactly 0, it may show the popup, then drops
        // to -1 and stops until resetIdle sets it back to 20.
        if(idleTimer == 0 && options != null &&
           getOption(0) == 1 &&
           (getMode() == 1 ||
            getMode() == 0) &&
            scene.isTitleVisible()){
            showPopup(true);
        }

        idleTimer--;
    }

    public static final void resetIdle(){
        // Also forces a full repaint.
        markDirty();
        idleTimer = 20;
    }

    private static int getLevelType(int index){
        // Types as used here: 1 and 4 hide disabled rows; 2 shows wrapped text from popupRows; 2
        // and 5 use font 5 rows and scroll with selected as the top row; 3 ignores the cursor
        // keys.
        return levelData[index][2];
    }

    private static int getTitleId(int index){
        // -1 marks a screen without a title.
        return SpriteData.readShort(levelData[index], 0);
    }

    private static final void activateSelected(){
        // On type 2 screens selected counts wrapped lines, so the command always comes from entry
        // 0. Command and argument are read unsigned, 0 to 255. With rows but none enabled nothing
        // happens, and with no selection the back command 0x03 runs.
        if(selected >= 0){
            if(getLevelCount(screenId) > 0){
                byte[] entry;
                int type = getLevelType(screenId);
                int row = (type == 2) ? 0 : selected;
                entry = levelEntries[screenId][row];
                processCommand(entry[2] & 0xFF, entry[3] & 0xFF);
            }
            return;
        }
        invokeCommand(0x03);
    }

    private static final void toggleOption(int index){
        // Only option 0 is flipped here; for any other index the rest still runs. Volumes are then
        // reapplied, so turning sound off drops them to 0. An effect or the popup sound then
        // plays, depending on the screen's back target.
        int value = options[index];
        if(index == 0)
        {
            options[index] = (value == 0) ? 1 : 0;
        }
        
        updateScrollerBounds();

        if(screenFlags[screenId] == 0x09){
            playEffect(scene.getMenuCount());
        }else{
            showPopup(true);
        }
    
        refreshView();
    }

    private static final void updateSoundLabel(){
        // Text parameter 2 gets text 49 while sound is off and 48 while it is on.
        int option;
        SpriteData.setParam(2, SpriteData.text((option = options[0]) == 0 ? 49 : 48));
    }

    //
    // Command routing
    //

    public static final void invokeCommand(int command){
        // 255 marks the argument as unused.
        processCommand(command, 255);
    }

    /**
     * Each code listed here returns after its own handling. Any other code goes to the views in
     * order until one returns true.
     */
    public static final void processCommand(int command, int arg){
        switch(command){
            case 0x00:
                return;

            case 0x01:
                activateSelected();
                return;
                
            case 0x02:
                invokeCommand(0x03);
                return;

            case 0x03:
                // Back: the screen's back target chooses between entering the game (-2), returning
                // to startup mode (-3) or opening that screen without animate.
                if(screenFlags[screenId] != -2){
                    if(screenFlags[screenId] == -3){
                        setMode(0, -1);
                        return;
                    }
                    switchScreen(screenFlags[screenId], false);
                    return;
                }
                invokeCommand(0x04);
                return;

            case 0x04:
                setMode(0x02, -1);
                return;

            // Exit confirmed (screen 24): the MIDlet ends.
            case 41:
                App.quit();
                return;

            case 0x05:
                returnToMenu();
                return;

            case 0x06:
                // 0x06 opens a screen with animate, which saves the current row and makes the
                // current screen the new one's back target; 0x07 and 0x08 do neither.
                switchScreen(arg, true);
                return;
            
            case 0x07:
            case 0x08:
                switchScreen(arg, false);
                return;

            case 0x09:
                // 0x09 restarts and 0x0F starts the level. Both then enter the game, and 0x09
                // clears the soft keys first.
                GfxUtil.setButtons(-1, -1);
                scene.restartLevel(true);
                setMode(0x02, -1);
                return;

            case 0x0F:
                scene.startLevel(true);
                setMode(0x02, -1);
                return;

            case 0x12:
                // 0x12 opens screen 0 through command 8.
                processCommand(8, 0);
                return;
            
            case 0x13:
                // 0x13 runs the hidden-canvas handling now.
                update();
                return;

            case 0x15:
                // Full reset behind an overlay. SpriteData.clearAll runs, options [6] to [50] are
                // zeroed (sound, volumes and language stay), scores are reloaded, the overlay is
                // removed, and back runs.
                showOverlayText(151);
                SpriteData.clearAll();
                resetOptions(false);
                loadHighScores();
                scene.resetSelection();
                restoreAfterOverlay();
                invokeCommand(0x03);
                return;

            case 0x17:
                // Flips any option between 0 and 1. Any nonzero value becomes 0.
                int value = options[arg];
                options[arg] = (value == 0) ? 1 : 0;
                refreshView();
                return;

            case 0x1B:
                // 0x1B opens screen 29 with its back key set for the current mode.
                openWithBackKey(29);
                return;

            case 0x1C:
                String text;
                // Steps hintIndex by arg, wrapping both ways, until a hint with visible text is
                // found. With 5 hints, index 4 and arg 1 give 5, which wraps to 0.
                do{
                    hintIndex += arg;
                    if(hintIndex < 0){
                        hintIndex = SpriteData.getHintCount() - 1;
                    }
                    if(hintIndex >= SpriteData.getHintCount()){
                        hintIndex = 0;
                    }
                }while((text = SpriteData.getHint(hintIndex)) == null || text.trim().length() <= 0);
                SpriteData.setText(235, SpriteData.getHint(hintIndex));
                showHint();
                refreshView();
                return;
            
            case 0x14:
                // The overlay shows the text id rememberSlot saved for the chosen row. options[4]
                // stores the language index SpriteData settles on, not arg.
                showOverlayText(lastSlot);
                SpriteData.setLanguage(arg);
                options[4] = SpriteData.languageIndex;
                saveOptions();
                loadHelpText();
                restoreAfterOverlay();

                // After startup, the menu simply goes back. During startup the phase moves past 3,
                // startup mode resumes, and updateFrame runs at once so phase 4 begins without
                // waiting a frame.
                if(phase >= 10){
                    invokeCommand(0x03);
                    return;
                }

                advancePhase();
                setMode(0, -1);
                updateFrame();
                return;

            case 0x16:
                toggleOption(arg);
                return;

            case 0x26:
                // 0x26 turns sound on and starts the popup sound; 0x27 turns it off. Both continue
                // the startup sequence and save the choice.
                options[0] = 1;
                advancePhase();
                setMode(0, -1);
                saveOptions();
                showPopup(true);
                return;

            case 0x27:
                options[0] = 0;
                advancePhase();
                setMode(0, -1);
                saveOptions();
                return;
        }
        
        for(int i = 0; i < views.length; i++){
            Screen v = views[i];
            if(v.handleCommand(command, arg)){
                return;
            }
        }
    }

    //
    // Level state changes
    //

    private static final void openWithBackKey(int index){
        // Byte 4 of the screen row becomes its right soft-key item: 4 in the game, 1 in the menus.
        // If the last entry has text id 23, its command becomes 0x04 (enter the game) in the game
        // or 0x03 (back) in the menus.
        int state = (mode == 2) ? 4 : 1;
        levelData[index][4] = (byte)state;
        
        int last = getEntryCount(index) - 1;
        if(getEntryId(index, last) == 23){
            int entryState = (mode == 2) ? 4 : 3;
            levelEntries[index][last][2] = (byte)entryState;
        }
        
        switchScreen(index, true);
    }

    public static final void platformRequest(String url){
        // Stops the sound and waits 500 ms before opening the URL; update then handles a hidden
        // canvas. Any exception ends the call quietly.
        try{
            hidePopup();
            try{
                Thread.sleep(500L);
            }catch(Exception exception){}

            Browser.openUrl(App.midlet, url);
            update();
        }catch(Exception exception1){
            return;
        }
    }

    public static final void refreshView(){
        if(mode != 1){
            return;
        }
        
        // Rebuilds the current screen in place, then restores the old row. On list screens this
        // happens only if that row still exists and is enabled; otherwise the row switchScreen
        // chose stays.
        int previous = selected;
        switchScreen(screenId, false);
        boolean shouldSelect = true;
        
        int type;
        if((type = getLevelType(screenId)) != 2 &&
           type != 5){
            shouldSelect = previous < levelEntries[screenId].length &&
                    levelEntries[screenId][previous][4] != 0;
        }
        
        if(shouldSelect){
            setCursor(screenId, previous, 0, false);
        }
    }

    private static final int getSplashImage(int index){
        // Splash image ids by stage. Stage 2 has none while GfxUtil.isAvailable is true, and any
        // other index, such as -1, has none.
        switch(index){
            case 0:
                return 10;

            case 1:
                return 11;

            case 2:
                if(GfxUtil.isAvailable()){
                    return -1;
                }
                return 12;
        }
        
        return -1;
    }

    public static final void drawLines(Graphics g, Vector lines, int x, int y, int w, int t, int a){
        // Each string goes through drawLocalizedText, so the scene may draw it. Lines are one font
        // height apart.
        int lineHeight = GfxUtil.fontHeight(t);
        for(int i = 0, count = lines.size(); i < count; i++){
            drawLocalizedText(g, t, (String)lines.elementAt(i), x, y, w, a);
            y += lineHeight;
        }
    }

    private static final void drawStartup(Graphics graphics){
        // Stage 0 is drawn at once; stages 1 and 2 wait until their image is loaded.
        if(stage >= 0 && stage <= 2){
            int g = getSplashImage(stage);
            
            if(stage != 0 && !SpriteData.isLoaded(g)){
                return;
            }
            graphics.setColor((phase <= 9) ? -1 : -12896208);
            graphics.fillRect(0, 0, GfxUtil.screenWidth, GfxUtil.screenHeight);
            GfxUtil.drawSprite(graphics, g, GfxUtil.screenWidth >> 1, GfxUtil.screenHeight >> 1, 3);
        }

        boolean stageActive = isStageActive();
        if(phase >= 4 && phase <= 6 && !stageActive){
            // Bar sizes are fractions of the screen in steps of 1/1024. On a 240 by 320 screen the
            // frame is 190 by 12 at 23,287, after x1 rounds down to even. The fill starts at
            // 25,290, is 6 high and at most 185 wide.
            if(SpriteData.getLoadedCount() < SpriteData.getLoadState()){
                int x1 = GfxUtil.screenWidth * 819 >> 10;
                int y1 = GfxUtil.screenHeight * 41 >> 10;
                int x2 = GfxUtil.screenWidth * 102 >> 10;
                int y2 = GfxUtil.screenHeight * 921 >> 10;
			    
                int x3 = GfxUtil.screenWidth * 798 >> 10;
                int y3 = GfxUtil.screenHeight * 20 >> 10;
			    
                // Even sizes make the frame-to-fill difference even, so the fill sits centred with
                // equal margins.
                if((x1 & 1) != 0){
                    x1--;
                }

                if((y1 & 1) != 0){
                    y1--;
                }
			    
                if((x3 & 1) != 0){
                    x3--;
                }

                if((y3 & 1) != 0){
                    y3--;
                }

                // The fill stays at least 2 pixels smaller than the frame. A frame under 4 pixels
                // high is forced to 4 with a 2-pixel fill.
                if(x1 - x3 < 2){
                    x3 = x1 - 2;
                }

                if(y1 - y3 < 2){
                    y3 = y1 - 2;
                }

                if(y1 < 4){
                    y1 = 4;
                    y3 = 2;
                }

                int x4 = x2 + (x1 - x3 >> 1);
                int y4 = y2 + (y1 - y3 >> 1);
			    
                // Fill width scales loadDone/loadTotal onto x3. With x3 186 and loadTotal 305,
                // barWidth is 624, and loadDone 305 gives a fill of 185 pixels.
                int barWidth = (x3 << 10) / loadTotal;
			    
                int d = barWidth * loadDone >> 10;
			    
                // Nothing is drawn until some progress exists.
                if(d > 0){
                    graphics.setColor(-4144960);
                    graphics.fillRect(x2, y2, x1, y1);
                    
                    graphics.setColor(-864252);
                    graphics.fillRect(x4, y4, d, y3);
                }
            }
        }else if(stageActive){
            // During stages 1 and 2, a prompt sits centred 5 pixels above the bottom.
            int y = GfxUtil.screenHeight - GfxUtil.fontHeight(6) - 5;
            y += 0;
            drawText(graphics, SpriteData.text(224), GfxUtil.screenWidth >> 1, y, 17);
        }
        
        frameCount++;
    }

    private static void drawText(Graphics graphics, String text, int x, int y, int anchor){
        GfxUtil.drawString(graphics, 6, text, x, y, anchor);
    }

    public static final void resetListTop(){
        listTop = baseY;
    }

    public static final void setListTop(int top){
        listTop = top;
    }

    private static void layoutMenu(){
        // The header holds the title line, the down arrow gets arrowGap above listBottom, and
        // listTop is where the list area ends. baseY keeps that value for resetListTop.
        arrowGap = GfxUtil.iconHeight(1) + 3;
        headerY = 3 + GfxUtil.fontHeight(1) + 3 + Math.abs(0);
        
        listBottomY = GfxUtil.contentBottom();
        listBottomY = Math.min(listBottomY, GfxUtil.screenHeight - SpriteData.count(17) - 2 - 1);
        listBottom = listBottomY;
        listTop = listBottom - arrowGap;
        baseY = listTop;
        rightEdge = GfxUtil.screenWidth - 8;
    }

    private static int getCellWidth(int lineType, int index){
        // Row height is the font height of lineType, so every row drawn in one font is equally
        // tall.
        int width = GfxUtil.fontHeight(lineType);
        if(GfxUtil.isLarge(lineType)){
            return width + 0;
        }
        return width;
    }

    public static final int getLineHeight(int lineType, int index){
        return getCellWidth(lineType, getLevelType(index));
    }

    public static final void refreshLayout(){
        // Geometry is recomputed before the current screen is rebuilt and before the views
        // relayout.
        layoutMenu();
        
        if(mode == 1){
            refreshView();
        }

        for(int i = 0; i < views.length; i++){
            if(views[i] != null){
                views[i].relayout();
            }
        }
    }

    //
    // Core level data
    //

    private static void initLevels(){
        // levelData must already be loaded (phase 2 calls loadMenus first), because the per-screen
        // arrays take its length. Screen 0 gets back target 0x18 and screen 8 gets 5.
        layoutMenu();
        screenFlags = new byte[levelData.length];
        setScreenState(0, 0x18);
        setScreenState(8, 5);
        savedSelection = new byte[levelData.length];
        rowWidths = new int[24];
        loadHelpText();
    }

    private static final void loadHelpText(){
        SpriteData.setParams(0, saveNames);
        SpriteData.setParam(0x0D, SpriteData.text(0xDF));
    }

    public static final void setLevelEntry(int index, int id, int x, int y, int z){
        // Appends at the end of the screen's rows.
        insertEntry(index, getEntryCount(index), id, x, y, z);
    }

    public static final void insertEntry(int index, int entry, int id, int x, int y, int z){
        byte[][] entries;
        // Copies into a list one longer. Rows before entry keep their index and the rest move down
        // one: with 3 rows and entry 1, old rows 0, 1, 2 go to 0, 2, 3 and the new row is 1. entry
        // must be between 0 and the old count. The new row is enabled until updateLevelFlags
        // recomputes it.
        int count = (entries = levelEntries[index]).length;
        byte[][] grown = new byte[count + 1][6];
        
        for(int i = 0; i < count; i++ ){
            System.arraycopy(entries[i], 0, grown[i < entry ? i : i + 1], 0, 6);
        }
        
        byte[] added;
        (added = grown[entry])[2] = (byte)x;
        added[3] = (byte)y;
        added[5] = (byte)z;
        added[4] = 1;
        writeInt16(added, id);
        levelEntries[index] = grown;
    }

    public static final int findEntryIndex(int index, int id){
        // Returns the first matching row, or -1.
        int found = -1;
        int count = getEntryCount(index);
        
        for(int i = 0; i < count; i++){
            if(getEntryId(index, i) == id){
                found = i;
                break;
            }
        }
        
        return found;
    }

    //
    // Scroller (popup)
    //

    private static final void ensurePopup(){
        if(scroller == null){
            scroller = new SoundPlayer();
        }
    }

    public static final void showPopup(boolean visible){
        // Starts sound 25 and marks the popup as playing. With no player yet nothing plays, but
        // musicOn is still set.
        showScroller(25, true, visible);
        musicOn = true;
    }

    public static final void playEffect(int index){
        // Skipped while sound is off.
        if(getOption(0) == 0){
            return;
        }
        showScroller(index, false, false);
    }

    private static final void showScroller(int index, boolean flag1, boolean flag2){
        if(scroller == null){
            return;
        }
        
        // Volumes are reapplied before each start, so option changes take effect with the next
        // sound.
        updateScrollerBounds();
        
        if(index >= 0){
            scroller.start(index, flag1, flag2);
        }
    }

    public static final void hidePopup(){
        // Exceptions from stopping are ignored, and musicOn is cleared regardless.
        try{
            if(scroller != null){
                scroller.stopAll();
            }
        }catch(Exception exception){}
        musicOn = false;
    }

    private static final void updateScrollerBounds(){
        if(scroller == null){
            return;
        }
        
        int[] bounds;
        // Volume is level times the sound flag: options 1, 50, 50 give 50 and 50, while a flag of
        // 0 gives 0 and 0.
        int a = (bounds = options)[0];
        int b = bounds[1];
        int c = bounds[2];
        scroller.setVolumes(b * a, c * a);
    }

    public static final boolean recordScore(int index, int score, byte[] name, int mode){
        // Qualifying only records a pending insert; nothing is stored until insertScore runs.
        boolean recorded;
        if(recorded = findScoreSlot(index, score, mode) > -1){
            insertLevel = index;
            insertValue = score;
            insertIndex = mode;
        }
        return recorded;
    }

    private static int findScoreSlot(int index, int score, int mode){
        int slot = -1;
        // mode acts as a sign: 1 means a higher score wins, -1 a lower one, by comparing negated
        // values. Stored 90, new 80, mode -1: -90 < -80, so slot 0. An empty slot (0) always
        // qualifies, and mode 0 makes every score qualify.
        int target = score * mode;
        for(int i = 0; i < 1; i++){
            int value;
            if((value = highScores[index][0] * mode) == 0 || value < target){
                slot = 0;
                break;
            }
        }
        
        return slot;
    }

    public static final int insertScore(){
        int index = insertLevel;
        int value = insertValue;
        int slot = findScoreSlot(index, value, insertIndex);
        // The slot is searched again from the remembered values. With one slot per level, the new
        // value replaces the stored one and record 1 is saved. Returns the slot, or -1.
        int[] scores = highScores[index];

        if(slot >= 0){
            for(int i = -1; i >= slot; i--){
                scores[i + 1] = scores[i];
            }
        
            scores[slot] = value;
            saveHighScores();
        }
        
        return slot;
    }

    //
    // Rendering
    //

    private static final void drawOverlay(Graphics g){
        // Draws on a full-screen clip and restores the caller's clip afterwards. Before the views
        // are initialised, a plain fill replaces the scene background.
        GfxUtil.pushClip(g);
        g.setClip(0, 0, GfxUtil.screenWidth, GfxUtil.screenHeight);
        if(mode == 0 || !canPlay()){
            g.setColor(-12896208);
            g.fillRect(0, 0, GfxUtil.screenWidth, GfxUtil.screenHeight);
        }else{
            scene.drawBackground(g, -1, textOffset);
        }
        
        redrawCount++;
        
        if(overlayText != null){
            // Overlay text sits 5 pixels in from the left and 5 above the bottom.
            drawLocalizedText(g, 0x0A, overlayText, 5, GfxUtil.screenHeight - GfxUtil.fontHeight(0x0A) - 5, 20, 5);
        }
        
        GfxUtil.popClip(g);
    }

    private static final void drawMenu(Graphics g, int index){
        // Nothing is drawn unless a repaint was requested. The flag is cleared first, so a request
        // made while drawing, such as a marquee's addDirtyRect, schedules the next frame.
        GfxUtil.pushClip(g);
        if(!needsRepaint){
            GfxUtil.popClip(g);
            return;
        }
        needsRepaint = false;
        
        // A partial rectangle clips this frame to it and is then emptied; an empty one leaves the
        // pushed clip.
        if(!SpriteData.isRectEmpty(dirtyRect)){
            GfxUtil.applyClip(g, dirtyRect);
            SpriteData.clearRect(dirtyRect);
        }
        
        if(!canPlay()){
            g.setColor(-12896208);
            g.fillRect(0, 0, GfxUtil.screenWidth, GfxUtil.screenHeight);
        }
        
        int type = getLevelType(index);
        byte[][] rows;
        if((rows = getRows(index)) == null){
            return;
        }
        
        int rowCount = rows.length;
        textOffset = 0;
        int rightX = rightEdge;
        int centerX = GfxUtil.screenWidth >> 1;
        
        if(iconId >= 0){
            GfxUtil.drawSprite(g, iconId, GfxUtil.screenWidth - SpriteData.imageWidth(iconId) - 4, getHeaderHeight() - SpriteData.count(iconId) - 4, 20);
        }
        
        if(canPlay()){
            scene.drawBackground(g, index, textOffset);
        }

        // Views return flag bits: 2 hides the title, 1 hides the list and its arrows.
        int flags = 0;
        if(canPlay()){
            for(int i = 0; i < views.length; i++){
                flags |= views[i].paintLayer(g, index, selected, textOffset);
            }
        }
        
        if((flags & 2) == 0){
            int titleId = getTitleId(index);
            
            int titleX = textOffset + 2;
            if(titleId != -1){
                // A title wider than the area scrolls, and each frame marks the title line dirty
                // so it keeps moving.
                if(arrowBounds[0][0] != 0){
                    titleX = GfxUtil.screenWidth - nextScrollStep(arrowBounds[0]);
                    addDirtyRect(0, 3, GfxUtil.screenWidth, GfxUtil.fontHeight(1) + 1);
                }
                drawLocalizedText(g, 1, SpriteData.text(titleId), titleX, 3, 20, 1);
            }
        }
        
        int levelCount;
        if(rowCount <= 0 || (flags & 1) != 0 || (levelCount = getLevelCount(index)) <= 0){
            GfxUtil.popClip(g);
            return;
        }

        // Layout is redone on each drawn frame before the list is clipped to its area.
        layoutLevel(screenId, false);
        int scrollY = getScrollY();
        
        GfxUtil.pushClip(g);
        if(GfxUtil.clipRect(g, textOffset + 4, listX, rightX, listHeight + 1)){
            drawLevelList(g, type, rows, rowCount, textOffset, scrollY);
        }
        GfxUtil.popClip(g);
        
        // Arrows sit just above and just below the list area.
        int upY = listX - 0 - GfxUtil.iconHeight(1);
        int downY = listX + listHeight + 0;
        
        // hasNextLevel draws marks 2 and 3 at both ends; marks 0 and 1 then show which way more
        // rows lie.
        if(hasNextLevel(index)){
            GfxUtil.drawMark(g, 1, centerX, upY, 2);
            GfxUtil.drawMark(g, 1, centerX, downY, 3);
        }
        
        if(canScrollUp){
            GfxUtil.drawMark(g, 1, centerX, upY, 0);
        }
        
        if(canScrollDown){
            GfxUtil.drawMark(g, 1, centerX, downY, 1);
        }
        
        GfxUtil.popClip(g);
    }

    private static boolean hasNextLevel(int index){
        // True only for list screens with at least two enabled rows, and then only when the scene
        // reports the row dirty.
        boolean result = false;
        int type = getLevelType(index);
        int unlocked;
        if((unlocked = getLevelCount(index)) < 2){
            return false;
        }
        if(type != 2 && type != 3 && type != 5 && countUnlocked(index, unlocked) > 0 ){
            result = scene.isRowDirty(index);
        }

        return result;
    }

    private static int getScrollY(){
        int y;
        // scrollPos is in 1/1024 pixels, and adding 512 before the arithmetic shift rounds it:
        // -30720 gives -30, then listX is added.
        y = (scrollPos + 512 >> 10) + listX;
        return y;
    }

    public static final int getLevelCount(int index){
        // Counts enabled rows, not all rows.
        return countUnlocked(index, levelEntries[index].length);
    }

    private static int countUnlocked(int index, int limit){
        int unlocked = 0;
        byte[][] entries = levelEntries[index];
        // limit is clamped to the row count. Counting enabled rows before an index turns a row
        // index into a visible position on type 1 screens, where disabled rows are not drawn.
        int count = GfxUtil.clamp(limit, 0, entries.length);
        
        for(int i = 0; i < count; i++){
            if(entries[i][4] != 0){
                unlocked++;
            }
        }
        
        return unlocked;
    }

    private static int countPlayable(int index, int limit){
        // The same count, but using isSelectable, so on types other than 1 and 4 every row counts.
        // drawLevelList uses it to place the highlight.
        int playable = 0;
        byte[][] entries = levelEntries[index];
        int count = GfxUtil.clamp(limit, 0, entries.length);
        int type = getLevelType(index);
        for(int i = 0; i < count; i++){
            if(isSelectable(type, entries[i])){
                playable++;
            }
        }
        return playable;
    }

    private static final void clampScroll(int index, int step, int type){
        // Puts the selected row at the top, clamped to the scroll range. Step 20, row 5 and
        // scrollMax 60 give -100, which clamps to -60.
        scrollOffset = -(type == 1 ? countUnlocked(index, selected) : selected) * step;
        if(scrollOffset < -scrollMax){
            scrollOffset = -scrollMax;
        }
        if(scrollOffset > 0){
            scrollOffset = 0;
        }
    }

    private static final void layoutLevel(int index, boolean animate){
        // Sets listX, listHeight, scrollMax, scrollOffset and the arrow flags. With animate, the
        // offset is first aligned by clampScroll; otherwise the current offset moves by one row at
        // most.
        int type = getLevelType(index);
        canScrollUp = false;
        canScrollDown = false;
        
        byte[][] rows;
        if((rows = getRows(index)) == null){
            return;
        }

        int rowCount = rows.length;
        
        int available = listTop - getTopY() - 0;
        int contentHeight = measureRows(index);
        listX = getTopY() + 0;
        listHeight = listTop - 0 - listX;
        int stepSize = getRowHeight(rows[0], type);
        int oldHeight;
        
        // Everything fits: no scrolling, and the list is centred in the free space and shrinks to
        // the content.
        if(available >= contentHeight){
            scrollOffset = 0;
            listX = getTopY() + ((available - contentHeight) / 2);
            listHeight = contentHeight;
            scrollPos = scrollOffset << 10;
            scrollMax = contentHeight - listHeight;
            return;
        }

        oldHeight = listHeight;
        int visible;
        // The list shows whole rows only and is centred in the space left over. Height 110 and
        // step 20 give 5 rows, listHeight 100, and listX moved down 5.
        listHeight = (visible = (oldHeight / stepSize)) * stepSize;
        listX += ((oldHeight - listHeight) / 2);
        scrollMax = contentHeight - listHeight;
        if(!(type == 2 || type == 5)){
            if(animate){
                clampScroll(index, stepSize, type);
            }
            
            int target = selected;
            if(type == 1){
                target = countUnlocked(index, selected);
            }
            
            int first;
            int last;
            int off;
            last = (first = (off = -scrollOffset) / stepSize) + visible;
            
            // With more than two rows visible, the selection is kept off the first and last
            // visible rows. Content 200 (scrollMax 100), offset 0 and row 4 of 5 visible: 4 >=
            // last - 1, so the list scrolls down one row to offset -20.
            if(visible > 2 ){
                if(target <= first){
                    off -= stepSize;
                }
                
                if(target >= last - 1){
                    off += stepSize;
                }
            }else{
                if(target < first){
                    off -= stepSize;
                }
                
                if(target > last - 1){
                    off += stepSize;
                }
            }
            
            if(off > scrollMax){
                off = scrollMax;
            }
        
            if(off < 0){
                off = 0;
            }
            
            scrollOffset = -off;
        }else{
            // Text pages: selected is the top line, capped so the last page is full.
            if(selected > rowCount - visible){
                selected = rowCount - visible;
            }
            
            clampScroll(index, stepSize, type);
        }
        
        scrollPos = scrollOffset << 10;
        // The up arrow shows when the list is scrolled at all; the down arrow shows while more
        // rows lie below.
        canScrollUp = scrollOffset < 0;
        canScrollDown = scrollOffset > -scrollMax;
    }

    private static final void drawLevelList(Graphics g, int type, byte[][] rows, int count, int x, int y){
        // Rows are centred in the area right of x. The highlight is placed by counting selectable
        // rows before the selection, because hidden rows take no space.
        int centerX = x + (GfxUtil.screenWidth - x >> 1);
        int currentY = y;
        int rowTypeSize;
        int rowType = type != 2 ? 2 : 5;
        rowTypeSize = GfxUtil.fontHeight(rowType);
        int[] marquee = arrowBounds[1];
        int itemWidth = getCellWidth(rowType, type);
        int textX = (itemWidth - rowTypeSize) >> 1;
        int clipY;
        int clipBottom = (clipY = g.getClipY()) + g.getClipHeight();
        
        byte[] selectedRow;
        if(scene.isRowDirty(getCurrentScreen()) &&
           type != 2 &&
           readEntryId(selectedRow = rows[selected]) != -1 &&
           isSelectable(type, selectedRow)){
            drawRowHighlight(g, x, y + (itemWidth * countPlayable(getCurrentScreen(), selected)), rowTypeSize);
        }
    
        for(int i = 0; i < count; i++){
            byte[] row = rows[i];
            
            cursorRow = i;
            boolean rowEnabled = (row[4] != 0);
            
            boolean visibleRow;
            // Rows hidden by isSelectable take no vertical space. Disabled but visible rows draw
            // with item type 4, and the selected row with 3 when the scene reports dirty rows.
            if(visibleRow = isSelectable(type, row)){
                int itemType = rowEnabled ? rowType : 4;
                
                if(scene.isRowDirty(getCurrentScreen())){
                    itemType = (i == selected) ? 3 : itemType;
                }
                
                // Rows wholly above the clip are stepped over without drawing.
                if(currentY > clipY - rowTypeSize){
                    int textY = currentY + textX;
                    
                    int label;
                    if((label = readEntryId(row)) != -1){
                        if(type != 2){
                            // A selected row with an active marquee draws its full text scrolling
                            // and marks its band dirty for the next frame. Other rows draw the
                            // name layoutRowWidths fitted for that index.
                            if(i == selected && marquee[0] != 0){
                                int labelX = GfxUtil.screenWidth - nextScrollStep(marquee);
                                drawLocalizedText(g, itemType, SpriteData.text(label), labelX, textY, 20, 2);
                                addDirtyRect(0, currentY, GfxUtil.screenWidth, itemWidth + 1);
                            }else{
                                int itemX = centerX - (GfxUtil.stringWidth(SpriteData.getName(i), itemType) >> 1);
                                drawLocalizedText(g, itemType, SpriteData.getName(i), itemX, textY, 20, (i == selected) ? 2 : 0);
                            }
                        }else{
                            // Text pages draw the wrapped label centred on top.
                            drawAltText(g, 5, SpriteData.getLabel(label), centerX, textY, 17, 0);
                        }
                    }
                }
                
                currentY += itemWidth;
            }
            
            // Stops once rows pass the bottom of the clip.
            if(currentY >= clipBottom){
                break;
            }
        }
        
        cursorRow = -1;
    }

    private static void drawRowHighlight(Graphics g, int x, int y, int height){
        GfxUtil.pushClip(g);
        g.setClip(x, g.getClipY(), GfxUtil.screenWidth - x, g.getClipHeight());
        g.setColor(-8454144);
        g.fillRect(x, y + 1, GfxUtil.screenWidth - x, height - 2);
        GfxUtil.popClip(g);
    }

    private static final boolean isMenuType(int type){
        if(type == 1 || type == 4){
            return true;
        }
        return false;
    }

    private static final boolean isSelectable(int type, byte[] row){
        // Types 1 and 4 hide disabled rows; other types show every row.
        boolean rowEnabled = row[4] != 0 ? true : false;
        if(isMenuType(type) && !rowEnabled){
            return false;
        }
        return true;
    }

    private static final int nextScrollStep(int[] state){
        int result;
        int position;
        // Returns the current x offset in pixels, then moves. After a three-frame delay the
        // position changes by 1536 (1.5 pixels) each frame, reversing on reaching bounds[2] or
        // dropping below bounds[3].
        result = (position = state[1]) >> 10;

        if(--state[4] < 0){
            int min = state[2];
            int max = state[3];
            int next = position + (1536 * state[5]);
            state[1] = next;
            if(next >= min || next < max){
                state[5] *= -1;
            }
        }

        return result;
    }

    public static final void setRowSpacing(int spacing){
        rowSpacing = spacing;
    }

    public static final void drawLocalizedText(Graphics g, int type, String text, int x, int y, int flags, int unused){
        // The scene first gets to draw the text as a menu item. When drawMenuItem returns false,
        // GfxUtil draws it with the same font type and anchor.
        if(scene.isRowDirty(getCurrentScreen())){
            textPos[0] = x;
            textPos[1] = y;

            if(scene.hasFocus()){
                x = textPos[0];
                y = textPos[1];
            }
        }
        
        if(!scene.drawMenuItem(g, type, text, x, y, flags)){
            GfxUtil.drawString(g, type, text, x, y, flags);
        }
    }

    private static void drawAltText(Graphics g, int type, String text, int x, int y, int flags, int unused){
        if(scene.isRowDirty(getCurrentScreen())){
            textPos[0] = x;
            textPos[1] = y;
            
            if(scene.hasFocus()){
                x = textPos[0];
                y = textPos[1];
            }
        }

        // Nothing is drawn while the scene has an overlay.
        if(!scene.hasOverlay()){
            GfxUtil.drawString(g, type, text, x, y, flags);
        }
    }

    //
    // Data mutation
    //

    private static final void writeInt16(byte[] bytes, int value){
        // Writes the low 16 bits high byte first into bytes 0 and 1: 500 becomes 1 and 244, which
        // is -12 as a signed byte.
        bytes[0] = (byte)((value & 0xFF00) >> 8);
        bytes[1] = (byte)(value & 0xFF);
    }

    public static final void setTitleId(int index, int textId){
        // Same layout as writeInt16, applied to the screen row.
        levelData[index][0] = (byte)((textId & 0xFF00) >> 8);
        levelData[index][1] = (byte)(textId & 0xFF);
    }

    public static final int getEntryCount(int index){
        return levelEntries[index].length;
    }

    public static final int getEntryExtra(int index, int entry){
        // Returns the argument byte signed, so values above 127 come back negative, unlike the
        // unsigned read in activateSelected.
        return levelEntries[index][entry][3];
    }

    private static final int readEntryId(byte[] bytes){
        return SpriteData.readShort(bytes, 0);
    }

    public static final int getEntryId(int index, int entry){
        return SpriteData.readShort(levelEntries[index][entry], 0);
    }

    public static final void setEntryId(int index, int entry, int id){
        byte[] entryBytes;
        writeInt16(entryBytes = levelEntries[index][entry], id);
    }

    public static final void setEntryExtra(int index, int entry, int v){
        levelEntries[index][entry][3] = (byte)v;
    }

    public static final void setEntryCommand(int index, int entry, int v){
        levelEntries[index][entry][2] = (byte)v;
    }

    public static final void setEntryCondition(int index, int entry, int v){
        levelEntries[index][entry][5] = (byte)v;
    }

    private static void setScreenState(int index, int value){
        screenFlags[index] = (byte)value;
    }

    public static final int getFirstRowWidth(int index){
        return getRowHeight(levelEntries[index][0], getLevelType(index));
    }

    private static final int getRowHeight(byte[] row, int type){
        int typeConstant;
        // Row height depends only on the screen type: font 5 cells for types 2 and 5, font 2 cells
        // otherwise.
        typeConstant = (type == 2 || type == 5) ? 5 : 2;
        int width = getCellWidth(typeConstant, type);
        int count = 0;
        int height = width;
        return width;
    }

    private static final byte[][] getRows(int index){
        // Type 2 screens show popupRows, which stays null until wrapText fills it for that screen.
        if(getLevelType(index) != 2){
            return levelEntries[index];
        }
        return popupRows;
    }

    private static int measureRows(int index){
        byte[][] rows;
        // Menu types add one row height per enabled row, and other types count all rows. With no
        // rows, the result is one font 2 line.
        if((rows = getRows(index)) != null && rows.length > 0){
            int type;
            if(isMenuType(type = getLevelType(index))){
                int count = rows.length;
                int rowHeight = getRowHeight(rows[0], type);
                int total = 0;
                for(int i = 0; i < count; i++){
                    if(rows[i][4] != 0){
                        total += rowHeight;
                    }
                }
                
                return total;
            }else{
                return getRowHeight(rows[0], type) * rows.length;
            }
        }
        return GfxUtil.fontHeight(2);
    }

    public static final int getTopY(){
        // The list area starts below the header and the up-arrow gap.
        return getHeaderHeight() + arrowGap;
    }

    public static final int getHeaderY(){
        return headerY;
    }

    private static int getHeaderHeight(){
        // The header is the title line plus subIndex, plus the header image and a 4-pixel margin
        // when an image is set.
        int height = headerY + subIndex;
        
        if(iconId >= 0){
            height += SpriteData.count(iconId);
            height += 4;
        }
        
        return height;
    }

    public static final int getListY(){
        return listX;
    }
    
    private static final void layoutRowWidths(int index){
        byte[][] entries;
        int count = (entries = levelEntries[index]).length;
        int type = getLevelType(index);
        // Hidden rows get width 4. For the others, fitName prepares row i's label within the area
        // less twice rowSpacing, while the stored width is the full label plus that padding, so a
        // long label starts a marquee.
        for(int i = 0; i < count; i++){
            byte[] entry = entries[i];
            int width = 4;
            if(isSelectable(type, entry)){
                int pad = rowSpacing << 1;
                String label;
                SpriteData.fitName(label = SpriteData.text(readEntryId(entry)), i, rightEdge - textOffset - pad, 2);
                width = pad + GfxUtil.stringWidth(label, 2);
            }
            rowWidths[i] = width;
        }
    }

    //
    // Input handling
    //

    private static final boolean handleKeyEvents(){
        int keys;
        
        // In menu or game mode, any soft-key press ends the frame's input handling, even one that
        // leads to no command.
        if(mode == 0 || (keys = GfxUtil.getSoftKeysPressed()) == 0){
            return false;
        }

        int action = -1;
        
        // 131072 selects the left item and 262144 the right, each only when allowed. 524288 picks
        // the right item when its data type is 3, 4 or 19 or it is item 8, and picks the left item
        // when that is item 8; the left wins when both match.
        if(keys == 131072 && allowLeft){
            action = 3;
        }
        
        if(keys == 262144 && allowRight){
            action = 4;
        }

        int hover;
        if(keys == 524288){
            byte type;
            if(allowRight && (hover = GfxUtil.getRightItem()) >= 0 && ((type = GfxUtil.itemData[hover][3]) == 3 || type == 4 || type == 19 || hover == 8)){
                action = 4;
            }

            if(allowLeft && GfxUtil.getLeftItem() == 8){
                action = 3;
            }
        }
        
        int index = -1;
        
        int picked;
        if(action == 3){
            picked = GfxUtil.getLeftItem();
            index = picked;
        }else if(action == 4){
            picked = GfxUtil.getRightItem();
            index = picked;
        }

        byte type;
        if(index != -1){
            // Byte 3 of the item's data is the command run.
            invokeCommand(type = GfxUtil.itemData[index][3]);
        }
            
        return true;
    }
	
    //
    // Mode/scene control
    //

    private static final void setMode(int newMode, int arg){
        GfxUtil.resetKeys();
        
        // Entering the game clears the hide latch, stops the popup sound unless leaving screen 9,
        // resets screen 9's saved row to 0 and calls scene.onResume(true). Leaving the game for
        // the menus calls onResume(false) and stops the sound if the scene says it is pausable.
        // Startup mode clears the soft keys, and keys stay suppressed.
        if(newMode == 2){
            busy = false;
            if(screenId != 9){
                hidePopup();
            }
            
            savedSelection[9] = 0;
            allowLeft = true;
            allowRight = true;
            setCanvasPaused(true);
        }else if(newMode == 1){
            if(mode == 2){
                if(scene.isPausable(arg)){
                    hidePopup();
                }
                setCanvasPaused(false);
            }
        }else if(newMode == 0){
            GfxUtil.setButtons(-1, -1);
        }
        
        GfxUtil.suppressKeys = (newMode == 0);
        mode = newMode;
        
    }

    private static final void setCanvasPaused(boolean paused){
        scene.onResume(paused);
    }

    private static final void setDialog(String title, String text, int x, int y){
        // Title and text go to text slots 0xFC and 0xFD, and x and y become screen 27's soft-key
        // items.
        SpriteData.setText(0xFC, title);
        SpriteData.setText(0xFD, text);
        levelData[27][3] = (byte)x;
        levelData[27][4] = (byte)y;
    }

    private static void openDialog(String title, String text, int x, int y){
        setDialog(title, text, x, y);
        // The back target is set after switching, so it replaces anything switchScreen recorded.
        setScreenFlag(27, screenId);
    }

    /**
     * Same as the openDialog above, but with an explicit back target.
     */
    public static final void openDialog(String title, String text, int x, int y, int backTarget){
        setDialog(title, text, x, y);
        setScreenFlag(27, backTarget);
    }

    public static final void setTitleKeys(int titleId, int textId, int x, int y){
        openDialog(SpriteData.text(titleId), SpriteData.text(textId), x, y);
    }

    private static void setScreenFlag(int index, int value){
        switchScreen(index, false);
        setScreenState(index, value);
    }

    public static final int getCurrentScreen(){
        return screenId;
    }

    public static final int getTextWidth(){
        // Width for wrapped text: the right edge minus the offset minus two widths of 'X' in font
        // 5.
        return rightEdge - textOffset - 2 * GfxUtil.charWidth('X', 5);
    }

    public static final void switchScreen(int newScreen, boolean animate){
        // Order: save or reset the row of the screen being left, call onScreenEnter, enter menu
        // mode, then rebuild text pages, row widths, cursor, layout and subtitle. changed is true
        // for a new screen or when coming from another mode, and gotoEntry treats it as wrap.
        markDirty();
        GfxUtil.resetKeys();
        iconId = -1;
        subIndex = 0;
        
        if(animate){
            // Animate remembers the row being left, except on text pages, and makes the old screen
            // the new one's back target.
            if(getLevelType(screenId) != 2){
                savedSelection[screenId] = (byte)selected;
            }
            if(newScreen != screenId){
                setScreenState(newScreen, screenId);
            }
        }else{
            // Without animate, the selection is kept only when re-entering the same screen from
            // the menus (from the game, screen 9 opens at row 0 as setMode(2) left it), and never
            // for type 4 screens.
            byte saved = (byte)((screenId != newScreen || mode != 1) ? 0 : selected);
            if(levelData[screenId][2] == 4){
                saved = 0;
            }
            savedSelection[screenId] = saved;
        }

        boolean changed = (newScreen != screenId) || (mode != 1);
        
        onScreenEnter(screenId, newScreen);
        
        if(mode != 1){
            setMode(1, newScreen);
        }
        
        boolean autoReturn = false;
        // Arriving at screen 0 from any other screen restarts the popup sound when none is marked
        // playing.
        if((newScreen == 0 && screenId != 0)){
            autoReturn = true;
        }
        
        // Old wrapped text and labels are dropped on every switch.
        popupRows = null;
        SpriteData.clearLabels(0);
        
        int type;
        if((type = getLevelType(newScreen)) == 2){
            // These screens show overlay 149 while their text wraps.
            boolean wide = (newScreen == 17 || newScreen == 19 || newScreen == 20 || newScreen == 21 || newScreen == 22);
            wrapText(newScreen, 5, getTextWidth(), wide);
        }
        
        // Row widths must be ready before setCursor, because updateRowMarquee reads
        // rowWidths[selected].
        layoutRowWidths(newScreen);
        // With changed as wrap, walking past an end bounces back when the saved row is disabled.
        setCursor(newScreen, savedSelection[newScreen], 1, changed);
        layoutLevel(newScreen, false);
        updateSubtitle(newScreen);
        // Assigned last, so onScreenEnter above still sees the screen being left in screenId.
        screenId = newScreen;
        
        if(autoReturn && !musicOn){
            showPopup(true);
        }
    }

    public static final void setHeaderExtra(int value){
        // An unchanged value does nothing. A new header size re-lays the list with the selection
        // realigned.
        if(value == subIndex){
            return;
        }

        subIndex = value;
        layoutLevel(screenId, true);
    }

    private static final void onScreenEnter(int from, int to){
        // The language screen starts on the saved index, decoded from its negative form. The hint
        // screen (0x1D), when newly entered, starts at the first hint with text. Leaving screen 10
        // for its back target saves options, and entering it refreshes the sound label. The views
        // hear of the switch, then row flags are recomputed for the new screen.
        if(to == 0x1A){
            int slot;
            if((slot = getOption(4)) < 0){
                slot = -(slot + 1);
            }
            savedSelection[0x1A] = (byte)slot;
        }

        if(to == 0x1D && to != from){
            hintIndex = -1;
            processCommand(0x1C, 1);
        }

        if(from == 10 && to == screenFlags[10]){
            saveOptions();
        }

        if(to == 10){
            updateSoundLabel();
        }
        
        for(int i = 0; i < views.length; i++){
            views[i].onScreenChanged(to, from);
        }
        
        updateLevelFlags(to);
    }

    //
    // Level state update
    //

    public static final void updateLevelFlags(int index){
        byte[][] entries;
        // Each row's enabled byte comes from its condition byte, read signed, and its argument
        // byte, read unsigned.
        int count = (entries = levelEntries[index]).length;
        
        for(int i = 0; i < count; i++){
            int flag;
            byte[] entry;
            int id = (entry = entries[i])[5];
            int extra = entry[3] & 0xFF;
            flag = isEntryEnabled(id, extra) ? 1 : 0;
            entry[4] = (byte)flag;
        }
    }

    //
    // Navigation and layout
    //

    private static final void showHint(){
        // Parameter 18 gets the 1-based hint number and the hint count.
        SpriteData.setParamPair(18, String.valueOf(hintIndex + 1), String.valueOf(SpriteData.getHintCount()));
    }

    private static final void persistSlot(int slot){
        SpriteData.saveRecord(slot);
    }

    public static final void saveOptions(){
        // Options go to record 0, and then the slot is persisted.
        SpriteData.writeInts(0, options);
        persistSlot(0);
    }

    private static boolean isEntryEnabled(int type, int value){
        // 0xFFFFFFFF equals -1, which is a condition byte of 255 read signed. Conditions 2 and 3
        // hold while screen 10's back target is 0, 4 holds when level value has a score, and 6
        // follows GfxUtil.isAvailable. Any other condition asks the views in order: negative
        // disables, positive enables, 0 passes on, and with no answer the row stays enabled.
        switch(type){
            case 0xFFFFFFFF:
            case 0:
                return true;

            case 2:
                if(screenFlags[10] == 0){
                    return true;
                }
                return false;

            case 4:
                if(highScores[value][0] != 0){
                    return true;
                }
                return false;

            case 6:
                return GfxUtil.isAvailable();
        }
        
        if(type == 3){
            if(screenFlags[10] == 0){
                return true;
            }
            return false;
        }else{
            int state;
            for(int i = 0; i < views.length; i++){
                if((state = views[i].menuCondition(type, value)) < 0){
                    return false;
                }
                if(state > 0){
                    return true;
                }
            }
        }
        
        return true;
    }

    public static final void rememberSelection(int index, int value){
        savedSelection[index] = (byte)value;
    }

    public static final void setSelection(int value){
        // Layout follows, so the scroll keeps the new row in view.
        selected = value;
        layoutLevel(screenId, false);
    }

    private static final void setCursor(int index, int entry, int step, boolean wrap){
        gotoEntry(index, entry, step, wrap, false);
    }

    private static final void gotoEntry(int index, int entry, int step, boolean wrap, boolean force){
        // wrap marks entry into a screen: the old selection is not used as a fallback, and walking
        // past an end bounces back. force skips the scroll and layout steps.
        markDirty();
        int selectedValue;
        byte[][] entries = levelEntries[index];
        selectedValue = -1;
        if(!wrap){
            selectedValue = selected;
        }
        int type;
        boolean usesPopup;
        if((usesPopup = (type = getLevelType(index)) == 2)){
            entries = popupRows;
        }

        int length = entries.length;
        
        if(usesPopup && !wrap){
            int perPage = listHeight / getFirstRowWidth(index);
            int target;
            entry = GfxUtil.clamp((target = entry - step) + (perPage - 1) * step, 0, length - 1);
        }

        boolean clampedEnd;
        // List screens (not text pages or type 5) wrap around: -1 goes to the last row and length
        // goes to row 0. Other types clamp to the ends.
        if((clampedEnd = !usesPopup && type != 5 && (entry < 0 || entry >= length))){
            if(entry < 0){
                entry = length - 1;
            }
            if(entry >= length){
                entry = 0;
            }
        }else{
            if(entry < 0){
                entry = 0;
            }
            if(entry >= length){
                entry = length - 1;
            }
        }
        
        int enabledCount;
        if((enabledCount = countUnlocked(index, length)) != 0){
            if(!usesPopup && entry >= 0){
                // Disabled rows are walked over in the step direction. Without wrap, walking off
                // the bottom restores the previous row: with rows on, off, off, row 0 selected and
                // down pressed, the walk visits 1, 2 and then 3, so row 0 stays. Walking off the
                // top continues from the last row. With no enabled rows, row 0 is used.
                while(entries[entry][4] == 0){
                    if(step == 0){
                        step = 1;
                    }
                    
                    if((entry += step) < 0 ){
                        if(wrap){
                            entry = 0;
                            step = -step;
                        }else{
                            entry = length - 1;
                        }
                    }
                    
                    if(entry >= length){
                        if(wrap){
                            entry = 0;
                            step = -step;
                            continue;
                        }
                        entry = selectedValue;
                        break;
                    }
                }
            }
        }else{
            entry = 0;
        }

        selected = entry;
        byte[][] currentRows;
        // The scroll aligns the selection at the top. On entry or wraparound the full layout runs
        // as well.
        if(selected != -1 && !force && (currentRows = getRows(index)) != null){
            clampScroll(index, getRowHeight(currentRows[0], type), type);
        }

        if(clampedEnd || wrap){
            if(!force){
                layoutLevel(index, true);
            }
        }

        // Both soft keys start allowed. On screen 26 the right key is off unless its back target
        // is 10, and the chosen language's table row is looked up. Views veto keys with bits 1 and
        // 2, and allowed keys show the items in levelData bytes 3 and 4. Nothing changes while
        // keys are suppressed.
        allowLeft = true;
        allowRight = true;

        if(!GfxUtil.suppressKeys){
            int flags = 0;
            if(index == 26){
                if(screenFlags[index] != 10){
                    flags = 2;
                }
                rememberSlot(index, entry);
            }
        
            for(int i = 0; i < views.length; i++){
                flags |= views[i].getFlags(index);
            }
        
            allowLeft &= (flags & 1) == 0;
            allowRight &= (flags & 2) == 0;
            byte[] keys = levelData[index];
            GfxUtil.setButtons(allowLeft ? (int)keys[3] : -1, allowRight ? (int)keys[4] : -1);
        }

        updateRowMarquee(index);
    }

    private static final void rememberSlot(int index, int value){
        // Looks up table 303 by the hashed language code at index value. Column 1 becomes the
        // screen title, and column 4 the overlay text used by command 0x14.
        int slot = SpriteData.findRow(303, 0, SpriteData.hashName(SpriteData.getLanguageCodes()[value]));
        setTitleId(index, SpriteData.tableValue(303, slot, 1));
        lastSlot = SpriteData.tableValue(303, slot, 4);
    }

    private static final void updateSubtitle(int index){
        int textId;
        // The title marquee is set from the title's width in font 1; without a title it is turned
        // off.
        if((textId = getTitleId(index)) != -1){
            int width = GfxUtil.measureTextId(textId, 1);
            setScrollBounds(arrowBounds[0], width, 2);
        }else{
            arrowBounds[0][0] = 0;
        }
    }

    private static final void updateRowMarquee(int index){
        int type;
        // Text pages have no row marquee.
        if((type = getLevelType(index)) == 2 || type == 5){
            arrowBounds[1][0] = 0;
            return;
        }

        int spacing = rowSpacing;
        setScrollBounds(arrowBounds[1], rowWidths[selected], spacing);
    }

    // Sets up a back-and-forth marquee when the text is wider than the list area.
    private static final void setScrollBounds(int[] bounds, int limit, int pad){
        bounds[0] = 0;
        if(limit > rightEdge){
            bounds[0] = 1;
            // On a 240-wide screen with pad 2, the near limit is 234 (text at x 6). A 300-wide
            // label gives a far limit of 308, reaching x -68. The marquee waits 3 frames, then
            // moves toward the far limit.
            bounds[2] = limit + 2 + 8 - pad << 10;
            bounds[3] = GfxUtil.screenWidth - 4 - pad << 10;
            bounds[4] = 3;
            bounds[1] = bounds[3];
            bounds[5] = 1;
        }
    }

    //
    // Overlay text
    //

    public static final void showOverlayText(int textId){
        // Blocks menus and game: keys are suppressed, soft keys cleared, onResume(false) is called
        // in the game, and a repaint is requested. The caller then sleeps 50 ms; an interrupt ends
        // the wait early.
        overlayShown = true;
        overlayText = SpriteData.text(textId);
        GfxUtil.setButtons(-1, -1);
        GfxUtil.suppressKeys = true;
        redrawCount = 0;
        if(mode == 2){
            setCanvasPaused(false);
        }
        GfxUtil.requestRepaint();
        try{
            Thread.sleep(50L);
            return;
        }catch(Exception exception){
            return;
        }
    }

    private static void restoreAfterOverlay(){
        // Undoes showOverlayText, with keys staying suppressed in the game. In the menus the
        // current screen is rebuilt, which hideOverlayText does not do.
        overlayShown = false;
        overlayText = null;
        GfxUtil.resetKeys();
        GfxUtil.suppressKeys = mode == 2;
        if(mode == 2){
            setCanvasPaused(true);
            return;
        }
        refreshView();
    }

    public static final void hideOverlayText(){
        overlayShown = false;
        overlayText = null;
        GfxUtil.suppressKeys = mode == 2;
        GfxUtil.resetKeys();
        if(mode == 2){
            setCanvasPaused(true);
        }
    }

    //
    // Text layout
    //

    private static final int findWordBreak(int start, String text, int font, int maxWidth){
        // Returns where the next line starts, just past the break, or -1 once start is at the end.
        // A word runs over characters above space and char 147. A space is kept inside the word
        // when it comes before '!', '?', ':' or char 187, or after char 171. The last word end
        // that fits becomes the break, and scanning stops on overflow, end or newline.
        int pos = start;
        int length = text.length();
        
        if(start >= length){
            return -1;
        }
        
        int lineStart = start;
        while(true){
            if(pos < length){
                char ch;
                if(!((ch = text.charAt(pos)) > ' ' || ch == 147)){
                    if(pos < length - 1){
                        char next;
                        if(!((next = text.charAt(pos + 1)) == '!' || next == '?' || next == ':' || next == 187)){
                            char prev;
                            if(pos > 0 && (prev = text.charAt(pos - 1)) == 171){
                                pos++;
                                continue;
                            }
                        }else{
                            pos += 2;
                            continue;
                        }
                    }
                }else{
                    pos++;
                    continue;
                }
            }
            
            int width = GfxUtil.measureText(text, lineStart, pos - lineStart, font);
            // A first word too wide for a line is cut. Characters come off until it fits, with one
            // extra step back whenever the character at the cut is '.', ',' or char 12290.
            if(start == lineStart && width > maxWidth){
                char ch;
                while(true){
                    pos--;
                    if(GfxUtil.measureText(text, lineStart, pos - lineStart, font) < maxWidth){
                        break;
                    }else{
                        if((ch = text.charAt(pos)) != '.' && ch != ',' && ch != 12290){
                            continue;
                        }
                        pos--;
                    }
                }
                
                start = pos;
                break;
            }else{
                if(width <= maxWidth){
                    start = pos;
                }
            }

            if(!(width > maxWidth || pos >= length || text.charAt(pos) == '\n')){
                pos++;
                continue;
            }
            break;
        }

        // Example: with "one two" where only "one" fits, the break is found at 3, start becomes 4,
        // and the caller takes "one " trimmed. At the very end start equals the length, so the
        // next call returns -1.
        if(start < length){
            start++;
        }
        
        return start;
    }

    private static final int lastNonEmpty(Vector lines){
        int size;
        // Counts lines up to the last non-empty one. If every line is empty, the full size is
        // kept.
        for(int i = (size = lines.size()) - 1; i >= 0; i--){
            String line;
            if((line = (String)lines.elementAt(i)).length() > 0){
                size = i + 1;
                break;
            }
        }
        return size;
    }

    private static final void wrapText(int index, int font, int maxWidth, boolean animate){
        // Each entry's text becomes lines of at most maxWidth in font 5. An empty piece is kept
        // only right after a non-empty one, each entry ending in text gets a blank line after it,
        // and lastNonEmpty drops trailing blanks. Each line becomes a copy of entry 0 with its
        // text id replaced by a label index, and the result replaces popupRows.
        if(animate){
            showOverlayText(149);
        }
        
        Vector lines = new Vector(10, 2);
        byte[][] entries;
        int count = (entries = levelEntries[index]).length;
        int pending = 0;
        
        for(int i = 0; i < count; i++){
            String text = SpriteData.text(readEntryId(entries[i]));
            
            int start;
            for(int pos = 0; pos >= 0 && (start = findWordBreak(pos, text, font, maxWidth)) >= 0; pos = start){
                String piece;
                int pieceLength;
                
                if((pieceLength = (piece = text.substring(pos, start).trim()).length()) > 0 || pending > 0){
                    lines.addElement(piece.replace((char)147, ' '));
                }
                
                pending = pieceLength;
            }
            
            if(pending > 0){
                lines.addElement("");
                pending = 0;
            }
        }
        
        byte[] template;
        int templateLength = (template = levelEntries[index][0]).length;
        int lineCount;
        byte[][] wrapped = new byte[lineCount = lastNonEmpty(lines)][templateLength];
        SpriteData.clearLabels(lineCount);
        
        for(int i = 0; i < lineCount; i++){
            byte[] row = wrapped[i];
            System.arraycopy(template, 0, row, 0, templateLength);
            
            String line;
            writeInt16(row, SpriteData.addLabel(line = (String)lines.elementAt(i)));
        }
        
        popupRows = wrapped;
        
        if(animate){
            hideOverlayText();
        }
    }

    public static int splitText(Vector lines, int font, String text, int maxWidth){
        // Unlike wrapText, this drops every empty piece. Lines are appended to the given vector,
        // and its full size, earlier lines included, is returned.
        int pos = 0;
        int start, end, pieceLength;
        String piece;
        
        while(true){
            start = pos;
            if(pos < 0 || (end = findWordBreak(start, text, font, maxWidth)) < 0){
                return lines.size();
            }
            
            if((pieceLength = (piece = text.substring(start, end).trim()).length()) > 0){
                lines.addElement(piece.replace((char)147, ' '));
            }
            pos = end;
        }
    }

    //
    // Load progress
    //

    public static final void setLoadTotal(int value){
        // A repaint is requested so the bar rescales.
        loadTotal = value;
        GfxUtil.requestRepaint();
    }

    public static final void setLoadProgress(int value){
        // Stage 0 begins once the loaded count exceeds 10, the value getSplashImage(0) returns,
        // and no stage is running. A repaint is requested every 32 steps (0, 32, 64 and so on) and
        // a layout request on every step.
        loadDone = value;
        if(SpriteData.getLoadedCount() > getSplashImage(0) && stage < 0){
            beginStage(0, 3400);
        }
        if((value & 0x1F) == 0){
            GfxUtil.requestRepaint();
        }
        GfxUtil.requestLayout();
    }

    public static final void advanceTick(){
        advancePhase();
    }

    //
    // App info
    //

    public static final void loadAppInfo(){
        // null + "" gives the text "null" when MIDlet-Name is missing. The FORCEDSCREENWIDTH and
        // FORCEDSCREENHEIGHT properties override the measured screen size.
        saveNames[0] = getAppProperty2("MIDlet-Name") + "";
        saveNames[0] = saveNames[0].toUpperCase();
        saveNames[1] = getAppProperty2("MIDlet-Version") + "";
        int width = GfxUtil.screenWidth;
        int height = GfxUtil.screenHeight;
        GfxUtil.setScreenSize(readIntProperty("FORCEDSCREENWIDTH", width), readIntProperty("FORCEDSCREENHEIGHT", height));
    }

    public static final String getAppProperty2(String key){
        String value;
        // The value is trimmed; a missing key returns null.
        if((value = ((MIDlet)App.midlet).getAppProperty(key)) != null){
            value = value.trim();
        }
        return value;
    }

    private static int readIntProperty(String key, int fallback){
        String text = getAppProperty2(key);
        // Numbers parse as they are, "Y" gives 1 and "N" gives 0. Anything else, or a missing key,
        // gives fallback: "320" gives 320, "yes" gives fallback.
        int result = fallback;
        
        if(text != null){
            try{
                int parsed;
                result = (parsed = Integer.parseInt(text));
            }catch(NumberFormatException exception){
                int flag;
                if("Y".equals(text)){
                    flag = 1;
                }else{
                    if(!"N".equals(text)){
                        return result;
                    }
                    flag = 0;
                }
                result = flag;
            }
        }
        
        return result;
    }

    //
    // Bit flag helpers
    //

    public static final void setBitFlag(int index, int bit, boolean set){
        // Bits past 31 move to lower option indexes, 32 bits per step: index 10, bit 40 becomes
        // bit 8 of option 9.
        while(bit >= 32){
            bit -= 32;
            index--;
        }

        int current = getOption(index);
        setOption(index, set ? (current | 1 << bit) : (current & ~(1 << bit)));
    }

    public static final boolean isBitSet(int index, int bit){
        // Uses the same index mapping as setBitFlag.
        while(bit >= 32){
            bit -= 32;
            index--;
        }

        if((getOption(index) & 1 << bit) != 0){
            return true;
        }
        return false;
    }

    //
    // Scene query helpers
    //

    public static int getMode()
    {
        return mode;
    }

    /**
     * True when links can be opened: platformRequest (Browser.openUrl) needs a MIDP 2 profile.
     */
    public static final boolean isWapAvailable(){
        String profiles = System.getProperty("microedition.profiles");
        return profiles != null && profiles.indexOf("MIDP-2") >= 0;
    }

    /**
     * The extra header height of the current screen (subIndex, set by setHeaderExtra); 0 after a
     * screen switch.
     */
    public static final int menuOffset(){
        return subIndex;
    }

    /**
     * The bottom of the menu content area, above the soft keys and icon 17 (see layoutMenu).
     */
    public static final int getMenuHeight(){
        return listBottom;
    }

    /**
     * Shows image in the header of the screen being entered, at the right (drawMenu); switchScreen
     * clears it, so callers set it from Screen.onScreenChanged. The screen and row are the
     * caller's, the header has one image.
     */
    public static final void setItemImage(int index, int entry, int image){
        iconId = image;
    }

    public static final int getPhase(){
        return phase;
    }
}
