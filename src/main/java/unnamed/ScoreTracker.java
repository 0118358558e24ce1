package unnamed;

public final class ScoreTracker {
   public int mode;
   public int result;
   public boolean ready;
   public int carIndex;
   public int[] state;
   /** The highest multiplier reached in the level: the results' trick category. */
   public int bestMultiplier;
   public int score;
   public int maxScore;
   public int displayScore;
   public int progress;
   public int input;
   public int comboTimeLeft;
   public boolean active;
   public boolean enabled;
   public int[] historyEvents;
   public int[] historyTimes;
   public int historyIndex;
   public int hits;
   /**
    * Damage of the last crash: a crash raises it to at least 20, a hard impact sets 100 and an
    * on-foot crash its impact strength. The racer respawns only while it is below 500.
    */
   public int damage;
   /**
    * Set when the racer came down on foot inside the finish zone:
    * landingDistance is then its distance from the finish line, the results' category 1 (lower is
    * better).
    */
   public boolean hasLanding;
   public int landingDistance;
   private int pendingValue;    
   private int pendingFlags;      
   private int multiplier;       
   private int lastTick;        
   private int[] counts;         
   private GameScene game;          
   private int hitCount;          
   private boolean pendingEvent;
   private boolean frozen;           
   private int flushCount;      
   private int bonus;           
   private int stepLarge;
   private int stepSmall;

    public ScoreTracker(GameScene game) {
        this.pendingEvent = false;
        this.game = game;
        this.result = -1;
        this.init();
        this.progress = 0;
        this.bonus = 0;
        this.pendingEvent = false;
        this.ready = false;
        this.enabled = true;
    }

    public final void addFlags(int bits) {
        if (this.state != null) {
            this.state[1] = this.state[0];
            this.state[0] = 0;
        }

        if (!this.frozen) {
            this.pendingFlags |= bits;
            this.input |= bits;
        }
    }

    public final void clearFlags(int bits) {
        this.pendingFlags &= ~bits;
        this.input &= ~bits;
    }

    public final void flush() {
        this.update();
        this.game.updateRacer(this, this.pendingFlags);
        this.pendingFlags = 0;
        ++this.flushCount;
    }

    public final void advance() {
        if (this.score < this.maxScore) {
            this.score += this.stepLarge;
        }
    }

    public final void update() {
        // Caps score at maxScore so the step added by advance() never runs past the committed
        // total.
        if (this.score > this.maxScore) {
            this.score = this.maxScore;
        }

        // Counts displayScore up toward pendingValue by stepSmall per update, then clamps so it
        // never overshoots.
        if (this.displayScore < this.pendingValue) {
            this.displayScore += this.stepSmall;
        }

        if (this.displayScore > this.pendingValue) {
            this.displayScore = this.pendingValue;
        }

        // Keeps bestMultiplier at the highest raw multiplier: it stays 0 until the first award, so
        // a run without one earns no trick medal (trickRank), though getMultiplier() reports 1.
        if (this.bestMultiplier < this.getMultiplier()) {
            this.bestMultiplier = this.multiplier;
        }

        // Banks the pending value once the combo window from recordTime/award has run out.
        if (this.canTrigger() && 0 < this.pendingValue) {
            this.commit();
        }

        // Integer.MIN_VALUE marks a stopped timer, so comboTimeLeft stays -1 while nothing is
        // pending.
        if (this.lastTick != Integer.MIN_VALUE && this.pendingValue > 0) {
            int span;
            if ((span = SpriteData.tableValue(150, this.mode, 7)) > 0) {
                // remaining time of the pending combo, scaled to 0..1024
                this.comboTimeLeft = 1024 - ((this.game.tickCount - this.lastTick - 1 << 10) / span);
            }

        } else {
            this.comboTimeLeft = -1;
        }
    }

    public final void recordTime() {
        this.lastTick = this.game.tickCount;
    }

    public final void addPoints(int points) {
        this.addBonus(points / 90);
    }

    public final void addBonus(int amount) {
        this.progress += amount;
    }

    public final int progressPercent() {
        return Math.min(100, 100 * this.progress / 500);
    }

    private static int loadBest() {
        return SaveData.getOption(38);
    }

    public final void saveBest() {
        // Adds this run's progress to the stored running total rather than keeping a best value.
        SaveData.setOption(38, loadBest() + this.progress);
        if (loadBest() > 2000) {
            this.game.unlockAchievement(4);
        }

    }

    public final void clearInput() {
        this.input = 0;
    }

    public final void closeCombo() {
        this.comboTimeLeft = -1;
        int span = SpriteData.tableValue(150, this.mode, 7);
        this.active = false;
        // Backdates lastTick by one full span so canTrigger passes on the next frame and the
        // pending value is banked at once.
        this.lastTick = this.game.tickCount - span;
    }

    private boolean canTrigger() {
        int span = SpriteData.tableValue(150, this.mode, 7);
        // lastTick must be non-negative, which excludes the MIN_VALUE sentinel set by resetTimer.
        return !this.active && this.game.tickCount > this.lastTick + span && this.pendingValue > 0 && this.lastTick > -1;
    }

    private void resetTimer() {
        this.lastTick = Integer.MIN_VALUE;
        this.comboTimeLeft = -1;
    }

    /**
     * Arrays are allocated only on the first call, so later calls reuse them and just clear their
     * contents.
     */
    private void init() {
        this.resetTimer();
        this.multiplier = 0;
        this.maxScore = 0;
        this.score = 0;
        this.bestMultiplier = 0;
        this.active = false;
        if (null == this.historyEvents) {
            this.historyEvents = new int[3];
        }

        if (null == this.historyTimes) {
            this.historyTimes = new int[3];
        }

        this.clearHistory();
        if (this.counts == null) {
            this.counts = new int[SpriteData.count(149)];
        }

        this.clearCounts();
    }

    private void clearHistory() {
        // -1 means empty history; the first record wraps the index to slot 0.
        this.historyIndex = -1;

        for (int i = 0; i < 3; ++i) {
            this.historyEvents[i] = -1;
            this.historyTimes[i] = -1;
        }

    }

    public final void clearCounts() {
        for (int i = 0; i < this.counts.length; ++i) {
            this.counts[i] = 0;
        }

    }

    public final int getMultiplier() {
        return this.multiplier > 0 ? this.multiplier : 1;
    }

    /**
     * Does nothing while disabled; otherwise ensures multiplier is at least 1 when it returns,
     * even if the event is filtered out.
     */
    public final void award(int eventId, boolean forced) {
        if (!this.enabled) {
            return;
        }
        if (SpriteData.tableValue(149, eventId, 7) == 0 || this.game.stateBytes(this.carIndex)[5] == 0) {
            if (eventId == 9) {
                ++this.bonus;
            }

            int sound;
            if ((sound = SpriteData.tableValue(149, eventId, 6)) > -1) {
                this.game.playSound(sound);
            }

            // A repeat of the previous event is counted only when column 3 is not 1 or
            // markPending() set pendingEvent; that flag is used once.
            if (SpriteData.tableValue(149, eventId, 2) == 1 && (this.lastEvent() != eventId || SpriteData.tableValue(149, eventId, 3) != 1 || this.pendingEvent)) {
                this.pendingEvent = false;
                ++this.counts[eventId];
                int limit = SpriteData.tableValue(149, eventId, 5);
                // A limit of 0 or less means unlimited; otherwise only the first limit occurrences
                // raise the multiplier.
                if (this.counts[eventId] <= limit || limit <= 0) {
                    ++this.multiplier;
                    if ((this.multiplier) == 10) {
                        (this.game).unlockAchievement(10);
                    }
                }

                // History is a ring of three slots; the index cycles through 0, 1 and 2.
                // GfxUtil.wrap's hi is exclusive, hence 3.
                this.historyIndex = GfxUtil.wrap(++this.historyIndex, 0, 3);
                this.historyEvents[this.historyIndex] = eventId;
                this.historyTimes[this.historyIndex] = GameScene.speedBonusForRank(this.getMultiplier());
            }

            if (this.multiplier == 0) {
                this.multiplier = 1;
            }

            int points = SpriteData.tableValue(149, eventId, 1);
            int currentMode;
            if ((currentMode = this.mode) == 1 || currentMode == 2) {
                final int[] flagArray = this.state;

                // flagArray must be non-null in modes 1 and 2 with at least 18 entries.
                if (eventId == 1 && this.game.tickCount == flagArray[17] + 28) {
                    points *= 29;
                }
            }

            this.pendingValue += points;
            this.lastTick = this.game.tickCount;
            this.displayScore = this.pendingValue;
            this.active = SpriteData.tableValue(149, eventId, 4) == 1;
        }

        if (this.multiplier == 0) {
            this.multiplier = 1;
        }

    }

    public final void markPending() {
        this.pendingEvent = true;
    }

    public final void commit() {
        // Points are multiplied only at commit; for example pending 40 with multiplier 3 adds 120
        // to maxScore.
        this.maxScore += this.pendingValue * this.getMultiplier();
        this.score = this.maxScore;
        this.pendingValue = 0;
        this.displayScore = 0;
        this.multiplier = 0;
        this.clearHistory();
    }

    public final int lastEvent() {
        return this.historyIndex < 0 ? -1 : this.historyEvents[this.historyIndex];
    }

    public final void setMode(int id, int sourceId, int[] flagArray) {
        this.mode = id;
        this.carIndex = sourceId;
        this.state = flagArray;
    }

    public final void setResult(int result) {
        this.result = result;
        // Entering state 1 or 2 with points pending banks them on the next update through
        // closeCombo() and shakes the screen.
        if (this.pendingValue > 0 && (this.result == 1 || this.result == 2)) {
            this.closeCombo();
            this.game.addShake(20);
        }

    }

    public final boolean isFinished() {
        return this.result == 1 || this.result == 2;
    }

    public final boolean hasResult() {
        return this.result != -1;
    }

    public final void countHit() {
        ++this.hitCount;
    }

    public final void addTotal() {
        int total = SaveData.getOption(39) + this.bonus;
        SaveData.setOption(39, total);
        if (total >= 69) {
            (this.game).unlockAchievement(5);
        }

    }

    public final void setDamage(int damage) {
        this.damage = damage;
    }

    /** While paused the racer takes no input and the scene runs no logic ticks. */
    public final boolean isPaused() {
        return this.frozen;
    }

    /**
     * A crash opened the respawn window: the combo not yet banked is lost (its points,
     * multiplier, trick history and window). Points already banked stay.
     */
    public final void dropCombo() {
        this.pendingValue = 0;
        this.displayScore = 0;
        this.multiplier = 0;
        this.active = false;
        this.clearHistory();
        this.resetTimer();
    }
}
