/*
 * Runs a three-reel fruit machine on libGDX. create restores saved progress from Preferences and
 * cuts every sprite from one texture atlas. Each frame, render advances one state machine held in
 * m_gamestate and then draws the cabinet. The touch and key callbacks only raise press flags,
 * which render consumes. Every state shares the reel positions, the 61 panel lights in m_lit, the
 * cherry grid, the feature flags and the m_counter and m_won scratch values, so each case depends
 * on what the previous one left behind. Wins queue in m_wincount and drain into m_winbank, and
 * SaveState persists the game on a background thread.
 */
package net.weltelix.cherrychaser;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * Acts as both the application listener and its own input processor. create registers it with
 * Gdx.input, so the flags set by the touch callbacks are read by the render calls that follow.
 */
public class CherryChaserHD implements ApplicationListener, InputProcessor {

    
	/**
	 * Reel indices. ordinal() picks the entry in m_reel, and hold button n (the value in
	 * m_holdpressed) maps to ordinal n - 1.
	 */
	enum Reels
	{
		REEL1,
		REEL2,
		REEL3
    }
    /**
     * Symbols on the strips. The ordinal order is relied on: the nudge planner in NUDGESELECT
     * walks ordinals 1 to 7, so CHERRY (0) is never a nudge target, and a later, higher fruit
     * there replaces an earlier one as the best win.
     */
    enum Fruits
    {
        CHERRY,
        LEMON,
        ORANGE,
        PLUM,
        PEAR,
        GRAPES,
        BELL,
        MELON
    }
	/**
	 * States of the machine driven by render's switch. SUSPENDED, set by pause, has no case of its
	 * own, so it falls to default and nothing advances until resume restores m_prevstate.
	 */
	enum GameStates
	{
		PASSIVE,
		GAMEACTIVE,
		SPINNING,
        CASHWIN,
        NUDGESELECT,
        NUDGEWAIT,
        NUDGEMOVE,
        WINSPINSELECT,
        WINSPINWAIT,
        WINSPINMOVE,
        STEPPASELECT,
        STEPPAMOVE,
        STOPPAWINWAIT,
        STOPPAWINMOVE,
        CHERRYCHASEWAIT,
        CHERRYCHASEMOVE,
        COPYRIGHT,
        SUSPENDED
	};
	/**
	 * One reel: a vertical strip of 22 symbols read from the atlas. count is the strip index on
	 * the centre line, and offset is how many pixels the strip has scrolled toward the next index.
	 * spins is the number of single-symbol steps still to make: positive values step count
	 * downward, negative values step it upward.
	 */
	private class Reel
	{
		/**
		 * Pitch of one symbol in pixels, both in the atlas and on screen. height shows just under
		 * three symbols, and bottom is the screen y at which all reels are drawn.
		 */
		public static final int width = 82;
		public static final int space = 16;
		public static final int height = 230;
		public static final int bottom = 438;
        /**
         * Screen x of the reel. The constructor adds the per-reel step to this base.
         */
        public int left = 178;

		/**
		 * Atlas x of the strip column. For reel index 1 the constructor moves it one width to the
		 * right.
		 */
		private int xpos = 640;
		private int offset;

		/**
		 * Index into this reel's row of m_reelfruits. Win checks read the fruit at count as the
		 * centre-line symbol, and the cherry grid reads count - 1 and count + 1 (wrapped) for its
		 * T and B rows.
		 */
		public int count = 0;
        /**
         * Non-zero while the player's hold covers this reel. A start press then leaves its spins
         * at zero, so the reel stays where it is.
         */
        public int held = 0;
        /**
         * Remaining steps; zero means stopped. The render states set this value and Reel.move
         * counts it toward zero.
         */
        public int spins = 0;
		public TextureRegion reelTex;
        /**
         * When true, render overlays shadow sprites on the reel. STEPPASELECT uses it to mark
         * which reel is the current candidate.
         */
        public boolean dimmed = true;

		/**
		 * Places reel k at x = 178 + 98k (178, 276, 374), where 98 is width plus space. Reel 1
		 * takes the strip column one width further right than reels 0 and 2. This matches
		 * m_reelfruits, whose rows 0 and 2 are identical.
		 */
		Reel(int k)
		{
			left = left + 98 * k;
            if (k == 1) {
                xpos += width;
                reelTex = new TextureRegion(texture, xpos, 0, width, height);
            } else
                reelTex = new TextureRegion(texture, xpos, 0, width, height);
		}

		/**
		 * Advances the reel by one frame. It adds vel * delt pixels to offset, truncated to int.
		 * Each time a whole symbol width is crossed, count moves one place and one step of spins
		 * is used. On the last step offset is zeroed, so the strip lands exactly on a symbol, and
		 * the stop sound and a 50 ms vibration play when enabled. Returns 1 whenever spins was
		 * non-zero on entry, including the frame that finishes, and 0 only when the reel was
		 * already stopped. At 1200 px/s and 1/60 s this is 20 px a frame, about four frames per
		 * symbol.
		 */
		public int move(int vel, float delt)
		{
			int moving = 1;
			if (spins > 0)
			{
				// The int cast drops the fraction every frame, so slow speeds lose distance: at
				// 400 px/s and 60 fps each frame adds 6 px rather than 6.67.
				offset = (int)(offset + vel * delt);
				if (offset >= width)
				{
					// Carries the excess into the next symbol instead of discarding it, so motion
					// stays continuous across steps. count wraps from 0 to 21 to stay inside the
					// 22-entry strip.
					offset = offset - width;
					count--;
					spins--;
					if (count < 0)
						count = 21;
					if (spins < 1)
					{
						offset = 0;
						if (m_sound)
							m_playing = m_sounds[0].play();
						if (m_vibrate)
							Gdx.input.vibrate(50);
					}
				}
			}
			else
			{
				if (spins < 0)
				{
    				// Mirror image for negative spins, used by nudges that must move a reel the
    				// other way. Here offset shrinks, and each crossing raises count, wrapping 21
    				// to 0.
    				offset = (int)(offset - vel * delt);
					if (offset <= 0)
					{
						offset = offset + width;
						count++;
						spins++;
								if (count > 21)
							count = 0;
						if (spins > -1)
						{
							offset = 0;
							if (m_sound)
								m_playing = m_sounds[0].play();
	                        if (m_vibrate)
	                            Gdx.input.vibrate(50);
                        }
					}
				}
				else
				{
					// A reel that is already stopped is the only case that reports 0 to the
					// caller.
					moving = 0;
				}
			}
			return moving;
		}

		/**
		 * Points the reel's region at the strip slice for its current position, using y = 82 *
		 * count + (82 - offset). For count 5 and offset 20 this gives 410 + 62 = 472. It must run
		 * after every change to count or offset, or the screen keeps showing the old position.
		 */
		public void updateTexture()
		{
			reelTex.setRegion(xpos, width * count + (width - offset), width, height);
		}
    };

	/**
	 * Sound effects loaded in create. render refers to them directly by index, for example 0 is
	 * bump.wav for a reel stop and 14 is highscr.wav for a new achievement.
	 */
	Sound[] m_sounds = new Sound[20];

	/**
	 * Fireworks shows particles while m_fwa is non-zero, and also on button presses during that
	 * time. coinTray animates coins dropping into the tray during payouts.
	 */
	ParticleManager Fireworks;
	CoinTray coinTray;

	Texture texture;
	SpriteBatch spriteBatch;
	/**
	 * The five readout glyphs. updateLED replaces them before each of the two LED readouts is
	 * drawn.
	 */
	TextureRegion digits[] = new TextureRegion[5];
	TextureRegion prtcls[] = new TextureRegion[4];
    TextureRegion trophies[] = new TextureRegion[9];
    TextureRegion coins[] = new TextureRegion[6];
	/**
	 * Fixed atlas regions, cut once in create.
	 */
	TextureRegion bgrnd, euroLadder, poundLadder, euroBoard1, euroBoard2, poundBoard1, poundBoard2, shad, shadd, shadu, tray1, tray2, tray3;
    TextureRegion logo, txtbubble, txtarrowright, black, grey, ratebtn, upgradebtn;

    BitmapFont font, font2;

    OrthographicCamera camera;

	/**
	 * Speed in pixels per second for full spins. Nudges use 300 and steps use 400.
	 */
	int reelVelocity = 1200;
	/**
	 * timer is the shared blink clock. It gains 50 per second and snaps back to 0 once past 8, so
	 * timer == 0 marks a tick; at 60 fps it gains about 0.83 per frame and ticks every tenth
	 * frame. timer2 is a per-state delay counter that each state resets and advances at its own
	 * rate.
	 */
	float timer, timer2, deltaTime = 0f;
	/**
	 * In PASSIVE, currlight is the light being chased; in GAMEACTIVE it is the feature on offer
	 * (NUDGEWIN to WINSPINS). m_fwa is the fireworks countdown: above 1 it spawns particles and
	 * drops by one each frame, and at 1 it waits for the particles to finish.
	 */
	int currlight, m_fwa;
    long m_playing;
    /**
     * Feature awards, won by completing a cherry line. While any of them is set, GAMEACTIVE offers
     * the features instead of taking hold and start presses.
     */
    boolean m_steppa, m_nudge, m_stoppa, m_cherry, m_winspin;
    /**
     * m_hold makes the hold buttons live for the next spin. m_fheld marks a spin where the
     * existing cherry grid was carried over.
     */
    boolean m_hold, m_fheld;

    Reel m_reel[] = new Reel[3];

    /**
     * The fruit that the steered reels in STOPPAWINMOVE and WINSPINMOVE stop on, drawn by
     * Pickawin.
     */
    Fruits m_target;

    /**
     * Cherry grid indexed [reel][row]: row 0 is the symbol at count - 1, row 1 the one at count,
     * and row 2 the one at count + 1. Cell [i][j] is mirrored to light CHERRYTL + i * 3 + j, so
     * [0][2] is CHERRYBL and [2][0] is CHERRYTR.
     */
    boolean[][] m_cherries = new boolean[3][3];

	GameStates m_gamestate, m_prevstate;
    /**
     * m_credits counts plays left. m_winbank is the bank readout, which feeds credits ten at a
     * time. m_wincount is payout still queued to drain into the bank.
     */
    int m_credits, m_winbank, m_wincount;

    // Button press flags
    boolean m_playpressed = false, m_startpressed = false, m_cancelpressed = false;
    /**
     * The hold button pressed since the last release: 0 for none, 1 to 3 for the reels.
     */
    int m_holdpressed = 0;

	/**
	 * Panel lights; ordinal() indexes m_position, m_lightson and m_lit. The ranges matter.
	 * ONEHUNDRED to TWO form the gamble ladder in descending value, so m_won - 1 is the next rung
	 * up and TWO + 1 is LOSE. CANCEL to START are the five buttons in order, and MELONS to
	 * ANYPAIRWIN are the paytable. LIGHTCOUNT is the number of lights, 61.
	 */
	enum Lights {COINSLOT, FEATHELD,
			NUDGEWIN, STOPPAWIN, CHERRYCH, STEPPAWIN, WINSPINS,
			CHERRYTL, CHERRYML, CHERRYBL, CHERRYTC, CHERRYMC, CHERRYBC,
			CHERRYTR, CHERRYMR, CHERRYBR, CREDITS,
			NUDGES, SPINS,
			SPINS1, SPINS2, SPINS3, SPINS4, SPINS5, SPINS6, SPINS7, SPINS8, SPINS9, SPINS10, SPINS11, SPINS12,
			ONEHUNDRED, FIFTY, TWENTYFIVE, FIFTEEN, TEN, EIGHT, FOUR, TWO, LOSE,
			CANCEL, HOLD1, HOLD2, HOLD3, START,
			MELONS, MELONWIN, BELLS, BELLSWIN, GRAPES, GRAPESWIN, PEARS, PEARSWIN, PLUMS, PLUMSWIN,
			ORANGES, ORANGESWIN, LEMONS, LEMONSWIN, ANYPAIR, ANYPAIRWIN, LIGHTCOUNT};

    /**
     * For each sequence, how many entries of the matching m_eggseq row have been pressed in order.
     */
    int[] m_eggcounter = new int[8];
    /**
     * The matched sequence number (row + 1), or 0. Values 1 and 2 scroll text; 3 to 8 are applied
     * at the end of render and cleared there.
     */
    int m_egg = 0;
    /**
     * Scrolling-text state: m_eggline counts the lines started, m_eggtimer the time since the last
     * line, and m_eggy holds the y of each line.
     */
    int m_eggline = 0;
    int m_eggtimer = 0;
    int[] m_eggy = new int[20];
    /**
     * Cabinet layout: 0 is the default, while 1 and 2 swap the ladder and paytable overlays, the
     * lit regions built in setLights and the LED glyphs.
     */
    public int m_currency = 0;
    /**
     * m_premium chooses the coin tray over the logo strip. m_instruct, m_titles, m_achieve and
     * m_upgrade each draw a full overlay in render while true.
     */
    public boolean m_premium = true, m_sound = true, m_vibrate = true, m_instruct = false, m_titles = false,
        m_achieve = false, m_upgrade = false;
    boolean m_trophies[] = new boolean[8];
    /**
     * The achievement whose alert panel is showing, stored as trophy index + 1; 0 when none is
     * showing.
     */
    int m_trophyalert = 0;
    /**
     * Set by sequences 5 to 8. While true, SaveState writes nothing and render shows a label.
     */
    boolean m_cheated = false;
    /**
     * m_help is 0 until the first coin or start press sets it to 1, and the hint bubble is drawn
     * while it is even. m_rate picks the rate prompt (0) or the upgrade prompt in the achievement
     * alert.
     */
    int m_help = 0, m_rate = 1;
    /**
     * Hint bubble alpha, pulsing between 0.4 and 1 in the direction given by m_fadeDown.
     */
    float m_alpha = 1;
    boolean m_fadeDown = true;
    CharSequence str1 = "Start Here", str2 = "Insert Coin";

    /**
     * Text tables by row. Rows 0 and 1 are the scrolling texts for sequences 1 and 2, and row 2
     * holds the 23 instruction lines. Row 3 is the achievement list in triples of title,
     * description and blank, so trophy n starts at index n * 3.
     */
    CharSequence[][] m_eggtxt = {
            {"Congratulations", "", "You have found a", "secret Easter Egg!", "",
                    "More Easter Eggs and", "Cheat modes can be found", "hidden behind other", "hold button sequences", "",
                    "Try playing a tune...", "", "", "", "Maybe something like...", "", "", "", "Twinkle twinkle",
                    "little star?"},
            {"Cherry Chaser", "Slot Machine", "", "Copyright Dana Fielding", "2012", "", "Powered by LibGDX", "",
                    "Thanks to", "Chris Lanford", "for LibGDX", "", "and", "", "Robin", "for all her love",
                    "and support", "", "Tune of the day:", "Incy, Wincy Spider"},
            {"- Nudges -", "Automatic nudge to", "nearest best win.", "", "- StoppaWin -",
                    "Choose your win, collect", "what you see or wait for", "a better win line.", "", "- SteppaWin -",
                    "Step down the reels to", "match the reel that", "you choose.", "", "- WinSpins -",
                    "The reels keep spinning", "wins, and the machine", "keeps paying out.", "", "- Cherry Chaser -",
                    "Chase the cherry from reel", "to reel for a big money", "payout."},
            {"$100 Winner", "Collect $100 in your bank", "", "$500 Winner", "Collect $500 in your bank", "",
                    "$1000 Winner", "Collect $1000 in your bank", "", "Ultimate Winner", "Collect $9999 in your bank", "",
                    "Feature Master", "Win jackpot from a feature", "", "Hold Master", "Use a hold to win over $10", "",
                    "Gamble Master", "Gamble a win up to $100", "", "Cherry Master", "Chase the cherries to $100"}};


    /**
     * Only stores the link opener; every libGDX object is built later, in create.
     */
    public CherryChaserHD(URLFetch fetchURL){
        this.fetchURL = fetchURL;
    }

    /**
     * Platform hook that touchDown uses to open store pages.
     */
    URLFetch fetchURL;
    /**
     * The most recent save thread, kept so that dispose can wait for it.
     */
    Thread m_saving;

    /**
     * Persists the game to the .cherry Preferences on a new thread; with m_cheated set, nothing is
     * written. create reads the same keys back, so a key name must change in both places together.
     */
    void SaveState()
    {
        if (!m_cheated) {
            // The bank total is taken on the calling thread and includes m_wincount, so a payout
            // still draining is stored as banked. Every other value is read only when the thread
            // runs.
            final int bank = m_winbank + m_wincount;
            m_saving = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs off the render thread, so drawing does not wait for storage.
                    Preferences prefs = Gdx.app.getPreferences(".cherry");
                    prefs.putBoolean("prem", m_premium);
                    prefs.putInteger("cred", m_credits);
                    prefs.putInteger("bank", bank);
                    int i, j;
                    for (i = 0; i < 3; i++) {
                        // Keys are built from indices, such as reel1 or grid21. create must build
                        // identical keys to read them back.
                        prefs.putInteger("reel" + String.valueOf(i), m_reel[i].count);
                        for (j = 0; j < 3; j++) {
                            prefs.putBoolean("grid" + String.valueOf(i) + String.valueOf(j), m_cherries[i][j]);
                        }
                    }
                    prefs.putBoolean("hold", m_hold);
                    prefs.putBoolean("nudg", m_nudge);
                    prefs.putBoolean("stop", m_stoppa);
                    prefs.putBoolean("chas", m_cherry);
                    prefs.putBoolean("step", m_steppa);
                    prefs.putBoolean("spin", m_winspin);
                    prefs.putBoolean("vibr", m_vibrate);
                    prefs.putBoolean("soun", m_sound);
                    prefs.putInteger("help", m_help);
                    prefs.putInteger("rate", m_rate);
                    prefs.putInteger("curr", m_currency);

                    for (i = 0; i < 8; i++)
                        prefs.putBoolean("achi" + String.valueOf(i), m_trophies[i]);

                    // Nothing written above is stored until flush is called.
                    prefs.flush();
                }
            });
            m_saving.start();
        }
    }

    /**
     * Rebuilds every lit-light region for m_currency and turns every light off. Lit art sits 864
     * rows below the unlit art, matching the 864-pixel cabinet image. Layouts 1 and 2 shift the
     * eight ladder rungs and both columns of paytable win lights; in layout 2, ONEHUNDRED at (490,
     * 282) reads from (810, 852). Callers must relight whatever the current state needs afterward.
     */
    public void setLights()
    {
        for (int i  = 0; i < Lights.LIGHTCOUNT.ordinal(); i++) {
            int xadj = 0, yadj = 864;
            if (m_currency == 1) {
                if (i >= Lights.ONEHUNDRED.ordinal() && i < Lights.LOSE.ordinal()) {
                    xadj += 320;
                    yadj += 240;
                }
                if (i == Lights.MELONWIN.ordinal() || i == Lights.GRAPESWIN.ordinal() ||
                    i == Lights.PLUMSWIN.ordinal() || i == Lights.LEMONSWIN.ordinal()) {
                    xadj += 602;
                    yadj += 138;
                }
                if (i == Lights.BELLSWIN.ordinal() || i == Lights.PEARSWIN.ordinal() ||
                        i == Lights.ORANGESWIN.ordinal() || i == Lights.ANYPAIRWIN.ordinal()) {
                    xadj += 428;
                    yadj += 136;
                }
            }
            if (m_currency == 2) {
                if (i >= Lights.ONEHUNDRED.ordinal() && i < Lights.LOSE.ordinal()) {
                    xadj += 320;
                    yadj -= 294;
                }
                if (i == Lights.MELONWIN.ordinal() || i == Lights.GRAPESWIN.ordinal() ||
                        i == Lights.PLUMSWIN.ordinal() || i == Lights.LEMONSWIN.ordinal()) {
                    xadj += 602;
                    yadj += 340;
                }
                if (i == Lights.BELLSWIN.ordinal() || i == Lights.PEARSWIN.ordinal() ||
                        i == Lights.ORANGESWIN.ordinal() || i == Lights.ANYPAIRWIN.ordinal()) {
                    xadj += 428;
                    yadj += 340;
                }
            }
            m_lightson[i] = new TextureRegion(texture, m_position[i].x + xadj, m_position[i].y + yadj, m_position[i].width, m_position[i].height);
            m_lit[i] = false;
        }
    }

	/**
	 * Fills digits with five glyph regions for amount, taking glyph n from atlas x = 16n on row
	 * 1729. The value is split into decimal digits, and values of 100000 or more show as 99999.
	 * Leading zeros become glyph 10, and with sign set, glyph 11 goes just left of the first
	 * significant digit. For example, 20 with sign gives 10, 10, 11, 2, 0; 0 with sign gives 10,
	 * 10, 10, 11, 0; and 0 without sign gives 10, 10, 10, 10, 0.
	 */
	void updateLED(int amount, boolean sign)
	{
		int nout = amount, i;
        int[] n = new int[5];

        n[0] = nout/10000;
        nout = nout - n[0]*10000;
        n[1] = nout/1000;
        nout = nout - n[1]*1000;
        n[2] = nout/100;
        nout = nout - n[2]*100;
        n[3] = nout/10;
        nout = nout - n[3]*10;
        n[4] = nout;

        if (n[0] > 9) {
            n[0] = 9;
            n[1] = 9;
            n[2] = 9;
            n[3] = 9;
            n[4] = 9;
        }

        // The nested chain walks from the left, blanking zeros until it meets the first non-zero
        // digit. The units digit is never blanked, so 0 still shows a 0. A five-digit value gets
        // no sign glyph because there is no slot to its left.
        if (n[0] == 0) {
            n[0] = 10;
            if (n[1] == 0) {
                n[1] = 10;
                if (n[2] == 0) {
                    n[2] = 10;
                    if (n[3] == 0) {
                        if (sign)
                            n[3] = 11;
                        else
                            n[3] = 10;
                    } else {
                        if (sign)
                            n[2] = 11;
                    }
                } else {
                    if (sign)
                        n[1] = 11;
                }
            } else {
                if (sign)
                    n[0] = 11;
            }
        }

        // Layout 1 with sign shifts the digits one slot left, draws glyph 13 (x 208) in the last
        // slot and turns any 11 into a blank, so 20 becomes 10, 10, 2, 0, 13. Layout 2 replaces
        // glyph 11 with glyph 12.
        for (i = 0; i < 5; i++) {
            if (m_currency == 1 && sign) {
                if (i == 4) {
                    digits[i] = new TextureRegion(texture, 208, 1729, 15, 31);
                } else {
                    if (n[i+1] == 11)
                        n[i+1] = 10;
                    digits[i] = new TextureRegion(texture, n[i+1] * 16, 1729, 15, 31);
                }
            } else {
                if (m_currency == 2 && n[i] == 11 && sign)
                    n[i] = 12;
                digits[i] = new TextureRegion(texture, n[i] * 16, 1729, 15, 31);
            }
        }
	}


	/**
	 * The symbol at each strip index for each reel, indexed [reel][count], with 22 entries to
	 * match the count wrap. Rows 0 and 2 are the same. Every fruit appears on every row, so the
	 * loops that extend spins until m_target arrives always end. On rows 0 and 2 the cherries sit
	 * at indices 4, 9 and 19; on row 1 they sit at 1, 4, 9 and 15.
	 */
	final Fruits m_reelfruits[][] = { {Fruits.MELON, Fruits.ORANGE, Fruits.PEAR, Fruits.LEMON,
									Fruits.CHERRY, Fruits.PLUM, Fruits.ORANGE, Fruits.PEAR,
									Fruits.GRAPES, Fruits.CHERRY, Fruits.LEMON, Fruits.PLUM,
									Fruits.BELL, Fruits.ORANGE, Fruits.LEMON, Fruits.PEAR,
									Fruits.ORANGE, Fruits.GRAPES, Fruits.LEMON, Fruits.CHERRY,
									Fruits.LEMON, Fruits.PLUM},
								{Fruits.LEMON, Fruits.CHERRY, Fruits.ORANGE, Fruits.BELL,
									Fruits.CHERRY, Fruits.PEAR, Fruits.ORANGE, Fruits.LEMON,
									Fruits.PLUM, Fruits.CHERRY, Fruits.LEMON, Fruits.ORANGE,
									Fruits.GRAPES, Fruits.PLUM, Fruits.BELL, Fruits.CHERRY,
									Fruits.PEAR,Fruits.MELON, Fruits.LEMON, Fruits.GRAPES,
									Fruits.ORANGE, Fruits.PLUM},
								{Fruits.MELON, Fruits.ORANGE, Fruits.PEAR, Fruits.LEMON,
									Fruits.CHERRY, Fruits.PLUM, Fruits.ORANGE, Fruits.PEAR,
									Fruits.GRAPES, Fruits.CHERRY, Fruits.LEMON, Fruits.PLUM,
									Fruits.BELL, Fruits.ORANGE, Fruits.LEMON, Fruits.PEAR,
									Fruits.ORANGE, Fruits.GRAPES, Fruits.LEMON, Fruits.CHERRY,
									Fruits.LEMON, Fruits.PLUM}};

	/**
	 * Draws a fruit for steered spins from 101 equally likely values, 0 to 100. MELON gets 1 of
	 * them, BELL 2, GRAPES 4, PEAR 8, PLUM 16, ORANGE 32 and LEMON 38, and CHERRY is never
	 * returned. For example, x = 10 falls in the 7 to 14 band and yields PEAR.
	 */
	Fruits Pickawin()
	{
		int x = MathUtils.random(0, 100);
		return (x == 0 ? Fruits.MELON :
			(x < 3 ? Fruits.BELL :
			(x < 7 ? Fruits.GRAPES :
			(x < 15 ? Fruits.PEAR :
			(x < 31  ? Fruits.PLUM :
			(x < 63 ? Fruits.ORANGE : Fruits.LEMON))))));
	}

	/**
	 * Axis-aligned rectangle in the 640 by 960 virtual screen, with x running rightward and y
	 * running downward from the top of the cabinet image.
	 */
	public class Rect{
		int x, y, width, height;
		Rect(int ix, int iy, int iwid, int ihei)
		{
			x = ix;
			y = iy;
			width = iwid;
			height = ihei;
		}
		/**
		 * Hit test with slack: it allows margin on the left, right and top, and three times margin
		 * below. With margin 4, the coin slot Rect(506, 4, 102, 54) accepts x from 502 to 612 and
		 * y from 0 to 70.
		 */
		public boolean Contains(int xin, int yin, int margin)
		{
			return (xin >= x - margin && xin <= x + width + margin &&
					yin >= y - margin && yin <= y + height + margin * 3);
		}
	}

    /**
     * Where each light and button sits, filled in by create. render converts y to the bottom-up
     * draw position, and touchDown tests taps against these rectangles.
     */
    Rect[] m_position = new Rect[Lights.LIGHTCOUNT.ordinal()];

    TextureRegion m_lightson[] = new TextureRegion[Lights.LIGHTCOUNT.ordinal()];
    /**
     * Pressed and released faces of CANCEL, HOLD1 to HOLD3 and START, in that order. States swap
     * faces with setRegion and restore the defaults by rebuilding the regions from m_position.
     */
    TextureRegion m_buttonson[] = new TextureRegion[5];
    TextureRegion m_buttonsoff[] = new TextureRegion[5];

    /**
     * Which lights are on. render draws only lit lights, and each button shows its on or off face
     * accordingly.
     */
    boolean m_lit[] = new boolean[Lights.LIGHTCOUNT.ordinal()];

    /**
     * Planned nudges per reel, from the NUDGESELECT search. Negative values step count down (a
     * forward spin), positive values step it up, and the magnitude is the number of steps still to
     * make.
     */
    int[] m_nudgemove = new int[3];

    /**
     * m_counter is per-state scratch: nudges or spins left, chase spins left, the reference reel
     * in the step feature, or a found-cherry flag at start. m_won is the Lights ordinal of the
     * current win rung, or 0 for no win.
     */
    int m_counter, m_won;

	/**
	 * Restores saved state, loads sounds, the atlas and the fonts, lays out every light and
	 * button, and chooses the opening state. The order matters: m_position must be filled before
	 * setLights and the button regions are built, and m_cherries must be restored before the grid
	 * lights are set at the end.
	 */
	@Override
	public void create() {
        int i, j;

        Gdx.input.setInputProcessor(this);

        Preferences prefs = Gdx.app.getPreferences(".cherry");

		m_credits = prefs.getInteger("cred", 0);
		m_winbank = prefs.getInteger("bank", 0);

		// The saved cherry grid is restored only when credits were left; otherwise it stays empty.
		if (m_credits > 0) {
            for (i = 0; i < 3; i++) {
                for (j = 0; j < 3; j++) {
                    m_cherries[i][j] = prefs.getBoolean("grid" + String.valueOf(i) + String.valueOf(j), false);
                }
            }
        }

        m_hold = prefs.getBoolean("hold", false);
        m_nudge = prefs.getBoolean("nudg", false);
        m_stoppa = prefs.getBoolean("stop", false);
        m_cherry = prefs.getBoolean("chas", false);
        m_steppa = prefs.getBoolean("step", false);
        m_winspin = prefs.getBoolean("spin", false);
        m_vibrate = prefs.getBoolean("vibr", true);
        m_sound = prefs.getBoolean("soun", true);
        m_help = prefs.getInteger("help", 0);
        // A missing key yields 0 here, so a first run starts with the rate prompt rather than the
        // field's default of 1.
        m_rate = prefs.getInteger("rate", 0);
        m_currency = prefs.getInteger("curr", 0);

        for (i = 0; i < 8; i++)
            m_trophies[i] = prefs.getBoolean("achi" + String.valueOf(i), false);

        // These indices are fixed, because render refers to each sound by number.
        m_sounds[0] = Gdx.audio.newSound(Gdx.files.internal("data/bump.wav"));
		m_sounds[1] = Gdx.audio.newSound(Gdx.files.internal("data/bang.wav"));
		m_sounds[2] = Gdx.audio.newSound(Gdx.files.internal("data/fheld.wav"));
		m_sounds[3] = Gdx.audio.newSound(Gdx.files.internal("data/fwin.wav"));
		m_sounds[4] = Gdx.audio.newSound(Gdx.files.internal("data/insert.wav"));
		m_sounds[5] = Gdx.audio.newSound(Gdx.files.internal("data/lightup.wav"));
		m_sounds[6] = Gdx.audio.newSound(Gdx.files.internal("data/lose.wav"));
		m_sounds[7] = Gdx.audio.newSound(Gdx.files.internal("data/payout.wav"));
		m_sounds[8] = Gdx.audio.newSound(Gdx.files.internal("data/win.wav"));
		m_sounds[9] = Gdx.audio.newSound(Gdx.files.internal("data/start.wav"));
        m_sounds[10] = Gdx.audio.newSound(Gdx.files.internal("data/high.wav"));
        m_sounds[11] = Gdx.audio.newSound(Gdx.files.internal("data/low.wav"));
        m_sounds[12] = Gdx.audio.newSound(Gdx.files.internal("data/cancel.wav"));
        m_sounds[13] = Gdx.audio.newSound(Gdx.files.internal("data/jackpot.wav"));
        m_sounds[14] = Gdx.audio.newSound(Gdx.files.internal("data/highscr.wav"));
		m_sounds[15] = Gdx.audio.newSound(Gdx.files.internal("data/fcol.wav"));
        m_sounds[16] = Gdx.audio.newSound(Gdx.files.internal("data/hold1.wav"));
        m_sounds[17] = Gdx.audio.newSound(Gdx.files.internal("data/hold2.wav"));
        m_sounds[18] = Gdx.audio.newSound(Gdx.files.internal("data/hold3.wav"));
        m_sounds[19] = Gdx.audio.newSound(Gdx.files.internal("data/boom.wav"));

		// A single atlas holds every sprite, and all the regions below are cut from it.
		texture = new Texture(Gdx.files.internal("data/ccta.png"));

		bgrnd = new TextureRegion(texture, 0, 0, 640, 864);
		euroLadder = new TextureRegion(texture, 809, 1115, 135, 263);
		poundLadder = new TextureRegion(texture, 809, 583, 135, 263);
		euroBoard1 = new TextureRegion(texture, 811, 179, 134, 199);
		euroBoard2 = new TextureRegion(texture, 946, 182, 68, 196);
        poundBoard1 = new TextureRegion(texture, 811, 381, 134, 199);
        poundBoard2 = new TextureRegion(texture, 946, 384, 68, 196);
        shad = new TextureRegion(texture, 890, 0, 84, 116);
        shadd = new TextureRegion(texture, 807, 0, 84, 82);
        shadu = new TextureRegion(texture, 807, 82, 84, 82);
        tray1 = new TextureRegion(texture, 0, 1952, 640, 14);
        tray2 = new TextureRegion(texture, 0, 1966, 640, 64);
        tray3 = new TextureRegion(texture, 0, 2030, 640, 18);
        logo = new TextureRegion(texture, 0, 1952, 640, 96);
        txtbubble = new TextureRegion(texture, 386, 1728, 252, 160);
        txtarrowright = new TextureRegion(texture, 588, 1890, 46, 16);
        black = new TextureRegion(texture, 232, 1736, 16, 16);
        grey = new TextureRegion(texture, 264, 1736, 16, 16);
        ratebtn = new TextureRegion(texture, 0, 1888, 96, 64);
        upgradebtn = new TextureRegion(texture, 434, 1888, 144, 64);

        m_lightson[0] = new TextureRegion(texture, 506, 868, 102, 54);

        // Placeholder glyphs, used until updateLED first runs in render.
        for (i = 0; i < 5; i++) {
            digits[i] = new TextureRegion(texture, 0, 1729, 16, 32);
        }

        m_position[Lights.COINSLOT.ordinal()] = new Rect(506, 4, 102, 54);
        m_position[Lights.FEATHELD.ordinal()] = new Rect(72, 224, 72, 20);
        m_position[Lights.NUDGEWIN.ordinal()] = new Rect(230, 22, 154, 34);
        m_position[Lights.STOPPAWIN.ordinal()] = new Rect(230, 68, 224, 34);
        m_position[Lights.CHERRYCH.ordinal()] = new Rect(230, 114, 410, 48);
        m_position[Lights.STEPPAWIN.ordinal()] = new Rect(230, 174, 224, 34);
        m_position[Lights.WINSPINS.ordinal()] = new Rect(230, 222, 198, 34);
        m_position[Lights.CHERRYTL.ordinal()] = new Rect(18, 48, 54, 54);
        m_position[Lights.CHERRYML.ordinal()] = new Rect(18, 102, 54, 54);
        m_position[Lights.CHERRYBL.ordinal()] = new Rect(18, 158, 54, 54);
        m_position[Lights.CHERRYTC.ordinal()] = new Rect(80, 48, 54, 54);
        m_position[Lights.CHERRYMC.ordinal()] = new Rect(80, 102, 54, 54);
        m_position[Lights.CHERRYBC.ordinal()] = new Rect(80, 158, 54, 54);
        m_position[Lights.CHERRYTR.ordinal()] = new Rect(142, 48, 54, 54);
        m_position[Lights.CHERRYMR.ordinal()] = new Rect(142, 102, 54, 54);
        m_position[Lights.CHERRYBR.ordinal()] = new Rect(142, 158, 54, 54);
        m_position[Lights.CREDITS.ordinal()] = new Rect(500, 190, 116, 20);
        m_position[Lights.NUDGES.ordinal()] = new Rect(18, 516, 122, 24);
        m_position[Lights.SPINS.ordinal()] = new Rect(34, 276, 88, 24);
        m_position[Lights.SPINS1.ordinal()] = new Rect(8, 456, 46, 46);
        m_position[Lights.SPINS2.ordinal()] = new Rect(54, 456, 46, 46);
        m_position[Lights.SPINS3.ordinal()] = new Rect(100, 456, 46, 46);
        m_position[Lights.SPINS4.ordinal()] = new Rect(8, 408, 46, 46);
        m_position[Lights.SPINS5.ordinal()] = new Rect(54, 408, 46, 46);
        m_position[Lights.SPINS6.ordinal()] = new Rect(100, 408, 46, 46);
        m_position[Lights.SPINS7.ordinal()] = new Rect(8, 360, 46, 46);
        m_position[Lights.SPINS8.ordinal()] = new Rect(54, 360, 46, 46);
        m_position[Lights.SPINS9.ordinal()] = new Rect(100, 360, 46, 46);
        m_position[Lights.SPINS10.ordinal()] = new Rect(8, 312, 46, 46);
        m_position[Lights.SPINS11.ordinal()] = new Rect(54, 312, 46, 46);
        m_position[Lights.SPINS12.ordinal()] = new Rect(100, 312, 46, 46);
        m_position[Lights.ONEHUNDRED.ordinal()] = new Rect(490, 282, 132, 42);
        m_position[Lights.FIFTY.ordinal()] = new Rect(490, 332, 68, 30);
        m_position[Lights.TWENTYFIVE.ordinal()] = new Rect(556, 356, 68, 30);
        m_position[Lights.FIFTEEN.ordinal()] = new Rect(490, 384, 68, 30);
        m_position[Lights.TEN.ordinal()] = new Rect(556, 412, 68, 30);
        m_position[Lights.EIGHT.ordinal()] = new Rect(490, 432, 46, 30);
        m_position[Lights.FOUR.ordinal()] = new Rect(556, 462, 46, 30);
        m_position[Lights.TWO.ordinal()] = new Rect(490, 478, 44, 30);
        m_position[Lights.LOSE.ordinal()] = new Rect(530, 514, 96, 26);
        m_position[Lights.CANCEL.ordinal()] = new Rect(32, 556, 96, 64);
        m_position[Lights.HOLD1.ordinal()] = new Rect(158, 556, 96, 64);
        m_position[Lights.HOLD2.ordinal()] = new Rect(268, 556, 96, 64);
        m_position[Lights.HOLD3.ordinal()] = new Rect(380, 556, 96, 64);
        m_position[Lights.START.ordinal()] = new Rect(512, 556, 96, 64);
        m_position[Lights.MELONS.ordinal()] = new Rect(36, 644, 154, 48);
        m_position[Lights.MELONWIN.ordinal()] = new Rect(208, 648, 132, 42);
        m_position[Lights.BELLS.ordinal()] = new Rect(356, 638, 144, 52);
        m_position[Lights.BELLSWIN.ordinal()] = new Rect(520, 652, 70, 30);
        m_position[Lights.GRAPES.ordinal()] = new Rect(38, 700, 146, 46);
        m_position[Lights.GRAPESWIN.ordinal()] = new Rect(212, 708, 70, 30);
        m_position[Lights.PEARS.ordinal()] = new Rect(358, 698, 140, 52);
        m_position[Lights.PEARSWIN.ordinal()] = new Rect(520, 710, 70, 30);
        m_position[Lights.PLUMS.ordinal()] = new Rect(36, 756, 158, 44);
        m_position[Lights.PLUMSWIN.ordinal()] = new Rect(212, 764, 70, 30);
        m_position[Lights.ORANGES.ordinal()] = new Rect(354, 754, 146, 46);
        m_position[Lights.ORANGESWIN.ordinal()] = new Rect(520, 766, 46, 30);
        m_position[Lights.LEMONS.ordinal()] = new Rect(34, 814, 158, 36);
        m_position[Lights.LEMONSWIN.ordinal()] = new Rect(212, 816, 46, 30);
        m_position[Lights.ANYPAIR.ordinal()] = new Rect(364, 810, 140, 38);
        m_position[Lights.ANYPAIRWIN.ordinal()] = new Rect(520, 816, 46, 30);

        // Needs m_position and texture, both set above. It also turns every light off; the grid
        // loop at the end of create relights the cherries.
        setLights();

        for (i = 0; i < 5; i++) {
            j = Lights.CANCEL.ordinal() + i;
            m_buttonson[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y + 864, m_position[j].width, m_position[j].height);
            m_buttonsoff[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y, m_position[j].width, m_position[j].height);
        }

        // A pending feature shows an alternate face on the cancel button, which is the button
        // pressed to take the feature.
        if (m_nudge || m_stoppa || m_cherry || m_steppa || m_winspin) {
            m_buttonson[0].setRegion(0, 1760, 96, 64);
            m_buttonsoff[0].setRegion(0, 1824, 96, 64);
        }

        spriteBatch = new SpriteBatch();

		font = new BitmapFont(Gdx.files.internal("data/agency64.fnt"), Gdx.files.internal("data/agency64.png"), false);
        font2 = new BitmapFont(Gdx.files.internal("data/agency32.fnt"), Gdx.files.internal("data/agency32.png"), false);

		// Particle pool of 512. The sprite pair loaded here is the same pair a jackpot reloads
		// before its display.
		Fireworks = new ParticleManager(512);

        prtcls[0] = new TextureRegion(texture, 982, 50, 32, 32);
		prtcls[1] = new TextureRegion(texture, 974, 84, 48, 48);
		prtcls[2] = new TextureRegion(texture, 974, 0, 48, 48);
		prtcls[3] = new TextureRegion(texture, 990, 140, 16, 16);
		Fireworks.loadSprites(prtcls[3], prtcls[0]);

        coinTray = new CoinTray();
        // Four coin regions sit side by side at x 98, 162, 226 and 290. spawnCoin is only ever
        // passed an index from 0 to 3.
        for (i = 0; i < 4; i++) {
            coins[i] = new TextureRegion(texture, i*64 + 98, 1888, 64, 64);
        }
        coinTray.loadSprites(coins);


        // A 3 by 3 trophy sheet, indexed x * 3 + y. Indices 0 to 7 are the achievements, and 8 is
        // the locked image used on the achievements overlay.
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                trophies[x*3+y] = new TextureRegion(texture, x*100 + 168, y*76 + 1156, 98, 74);
            }
        }

        // The game starts idle only when no credits remain and a first coin has been taken before
        // (m_help odd). A first run starts in GAMEACTIVE with the hint bubble showing.
        if (m_credits == 0 && m_help % 2 == 1)
            m_gamestate =  GameStates.PASSIVE;
        else
            m_gamestate = GameStates.GAMEACTIVE;

        m_prevstate = m_gamestate;

        // A player with nothing left gets a fresh bank of 20.
        if (m_credits == 0 && m_winbank == 0)
            m_winbank = 20;

		timer = 0;
        timer2 = 0;
		currlight = 0;
        m_fwa = 0;

        m_playpressed = false;
        m_startpressed = false;
        m_cancelpressed = false;
		m_holdpressed = 0;

		// Each reel resumes at its saved strip index, and updateTexture makes that position
		// visible at once.
		for (i = 0; i < 3; i++)
		{
			m_reel[i] = new Reel(i);
            m_reel[i].spins = 0;
            m_reel[i].count = prefs.getInteger("reel" + String.valueOf(i), 0);
            m_reel[i].updateTexture();
		}

		// Shows the restored cherry grid, and dims the reels only when the game starts idle.
		for (i = 0; i < 3; i++)
		{
				for (j = 0; j < 3; j++)
					m_lit[Lights.CHERRYTL.ordinal() + (i * 3 + j)] = m_cherries[i][j];

            if (m_gamestate == GameStates.PASSIVE)
                m_reel[i].dimmed = true;
            else
                m_reel[i].dimmed = false;

		}
    }

	/**
	 * Hold-press sequences, one row per sequence, each ending in 0. Completing row i while the
	 * hold buttons are live sets m_egg to i + 1; for example, holds 3, 2, 1, 3, 2, 1 complete row
	 * 0.
	 */
	final int[][] m_eggseq = {
			{3, 2, 1, 3, 2, 1, 0},
			{1, 2, 3, 1, 1, 2, 3, 1, 0},
			{1, 1, 2, 1, 3, 2, 0},
			{1, 1, 2, 2, 3, 3, 2, 0},
			{1, 2, 1, 3, 3, 2, 1, 2, 1, 0},
			{1, 1, 1, 2, 3, 2, 1, 3, 2, 2, 1, 0},
			{1, 3, 3, 2, 1, 2, 3, 1, 1, 0},
			{1, 1, 1, 2, 3, 3, 2, 1, 2, 3, 1, 0} };

	/**
	 * Runs one frame: advances the state for m_gamestate, drains queued winnings, draws the
	 * cabinet and overlays, then spawns fireworks and applies any matched sequence 3 to 8. Each
	 * state consumes and clears the press flags it handles. Flags a state ignores stay set until
	 * touchUp.
	 */
	@Override
	public void render()   {

        int i, j;
		Gdx.graphics.getGL10().glClear(GL10.GL_COLOR_BUFFER_BIT);

        deltaTime = Gdx.graphics.getDeltaTime();
		timer += deltaTime * 50;

        // Wraps the blink clock, so the timer == 0 checks below fire once per tick.
        if (timer > 8)
            timer = 0;

		switch (m_gamestate)
		{
			// Attract mode. On each tick the coin slot toggles and one more light flips, with
			// currlight walking down from 60 to 0 and then round again.
			case PASSIVE:
                if (timer == 0) {
                    if (m_lit[Lights.COINSLOT.ordinal()])
                        m_lit[Lights.COINSLOT.ordinal()] = false;
                    else
                        m_lit[Lights.COINSLOT.ordinal()] = true;
                    if (currlight == 0)
                        currlight = Lights.LIGHTCOUNT.ordinal();
                    currlight--;

                    if (m_lit[currlight])
                        m_lit[currlight] = false;
                    else
                        m_lit[currlight] = true;
                }

                // A coin press with money in the bank lights the paytable, restores the cherry
                // grid, undims the reels and moves up to 10 from the bank to credits; a bank of 7
                // gives 7 credits and leaves the bank empty. With an empty bank, the bank is
                // refilled to 20 instead, and play needs a second press.
                if (m_playpressed) {
                    if (m_help % 2 == 0)
                        m_help = 1;

                    if (m_winbank > 0) {
                        // Lights below MELONS go dark, and the paytable lights from MELONS upward
                        // come on.
                        for (i = 0; i < Lights.LIGHTCOUNT.ordinal(); i++) {
                            if (i < Lights.MELONS.ordinal())
                                m_lit[i] = false;
                            else
                                m_lit[i] = true;
                        }

                        for (i = 0; i < 3; i++) {
                            for (j = 0; j < 3; j++)
                                m_lit[Lights.CHERRYTL.ordinal() + (i * 3 + j)] = m_cherries[i][j];
                            m_reel[i].dimmed = false;
                        }

                        if (m_winbank > 9) {
                            m_credits += 10;
                            m_winbank -= 10;
                        } else {
                            m_credits += m_winbank;
                            m_winbank = 0;
                        }

                        m_gamestate = GameStates.GAMEACTIVE;

                        if (m_sound)
                            m_playing = m_sounds[4].play();
                    } else
                        m_winbank = 20;

                    m_playpressed = false;
                }

                break;

			// Ready for play: handles coin presses, the hold and cancel buttons, the feature offer
			// and the start press.
			case GAMEACTIVE:
                // Blinking is driven by ticks, and each toggle flips a light's state.
                if (timer == 0) {

                    if (m_credits > 0 && !m_nudge && !m_stoppa && !m_cherry && !m_steppa && !m_winspin) {

                        if (m_lit[Lights.START.ordinal()])
                            m_lit[Lights.START.ordinal()] = false;
                        else
                            m_lit[Lights.START.ordinal()] = true;

                        // A held reel's light stays on while the unheld ones blink, so the player
                        // can see which holds are set.
                        if (m_hold) {
                            if (m_lit[Lights.HOLD1.ordinal()] && m_reel[Reels.REEL1.ordinal()].held == 0)
                                m_lit[Lights.HOLD1.ordinal()] = false;
                            else
                                m_lit[Lights.HOLD1.ordinal()] = true;

                            if (m_lit[Lights.HOLD2.ordinal()] && m_reel[Reels.REEL2.ordinal()].held == 0)
                                m_lit[Lights.HOLD2.ordinal()] = false;
                            else
                                m_lit[Lights.HOLD2.ordinal()] = true;

                            if (m_lit[Lights.HOLD3.ordinal()] && m_reel[Reels.REEL3.ordinal()].held == 0)
                                m_lit[Lights.HOLD3.ordinal()] = false;
                            else
                                m_lit[Lights.HOLD3.ordinal()] = true;

                            if (m_lit[Lights.CANCEL.ordinal()])
                                m_lit[Lights.CANCEL.ordinal()] = false;
                            else
                                m_lit[Lights.CANCEL.ordinal()] = true;
                        }
                    }

                    if (m_winbank > 0) {
                        if (m_lit[Lights.COINSLOT.ordinal()])
                            m_lit[Lights.COINSLOT.ordinal()] = false;
                        else
                            m_lit[Lights.COINSLOT.ordinal()] = true;
                    }

                    // Feature offer: cancel blinks, and so does the light of the currlight
                    // feature.
                    if (m_nudge || m_stoppa || m_cherry || m_steppa || m_winspin) {
                        if (m_lit[Lights.CANCEL.ordinal()])
                            m_lit[Lights.CANCEL.ordinal()] = false;
                        else
                            m_lit[Lights.CANCEL.ordinal()] = true;

                        if (currlight == Lights.NUDGEWIN.ordinal()) {
                            if (m_lit[Lights.NUDGEWIN.ordinal()])
                                m_lit[Lights.NUDGEWIN.ordinal()] = false;
                            else
                                m_lit[Lights.NUDGEWIN.ordinal()] = true;
                        }

                        if (currlight == Lights.STOPPAWIN.ordinal()) {
                            if (m_lit[Lights.STOPPAWIN.ordinal()])
                                m_lit[Lights.STOPPAWIN.ordinal()] = false;
                            else
                                m_lit[Lights.STOPPAWIN.ordinal()] = true;
                        }

                        if (currlight == Lights.CHERRYCH.ordinal()) {
                            if (m_lit[Lights.CHERRYCH.ordinal()])
                                m_lit[Lights.CHERRYCH.ordinal()] = false;
                            else
                                m_lit[Lights.CHERRYCH.ordinal()] = true;
                        }

                        if (currlight == Lights.STEPPAWIN.ordinal()) {
                            if (m_lit[Lights.STEPPAWIN.ordinal()])
                                m_lit[Lights.STEPPAWIN.ordinal()] = false;
                            else
                                m_lit[Lights.STEPPAWIN.ordinal()] = true;
                        }

                        if (currlight == Lights.WINSPINS.ordinal()) {
                            if (m_lit[Lights.WINSPINS.ordinal()])
                                m_lit[Lights.WINSPINS.ordinal()] = false;
                            else
                                m_lit[Lights.WINSPINS.ordinal()] = true;
                        }

                        // timer2 grows only on tick frames, by one frame's worth (about 0.83 at 60
                        // fps). Passing 10 therefore takes 13 ticks, a little over two seconds.
                        timer2 += 50 * deltaTime;

                        if (timer2 > 10) {
                            timer2 = 0;

                            m_lit[Lights.NUDGEWIN.ordinal()] = false;
                            m_lit[Lights.STOPPAWIN.ordinal()] = false;
                            m_lit[Lights.CHERRYCH.ordinal()] = false;
                            m_lit[Lights.STEPPAWIN.ordinal()] = false;
                            m_lit[Lights.WINSPINS.ordinal()] = false;

                            // Steps to the next feature in the order NUDGEWIN to WINSPINS,
                            // skipping features not won; the skip chain runs twice so it can wrap.
                            // With only m_cherry set and currlight at CHERRYCH, STEPPAWIN and
                            // WINSPINS are skipped, it wraps to NUDGEWIN, skips NUDGEWIN and
                            // STOPPAWIN, and lands back on CHERRYCH.
                            currlight++;

                            if (currlight > Lights.WINSPINS.ordinal())
                                currlight = Lights.NUDGEWIN.ordinal();

                            if (currlight == Lights.NUDGEWIN.ordinal()) {
                                if (!m_nudge)
                                    currlight++;
                            }
                            if (currlight == Lights.STOPPAWIN.ordinal()) {
                                if (!m_stoppa)
                                    currlight++;
                            }
                            if (currlight == Lights.CHERRYCH.ordinal()) {
                                if (!m_cherry)
                                    currlight++;
                            }
                            if (currlight == Lights.STEPPAWIN.ordinal()) {
                                if (!m_steppa)
                                    currlight++;
                            }
                            if (currlight == Lights.WINSPINS.ordinal()) {
                                if (!m_winspin)
                                    currlight = Lights.NUDGEWIN.ordinal();
                            }
                            if (currlight == Lights.NUDGEWIN.ordinal()) {
                                if (!m_nudge)
                                    currlight++;
                            }
                            if (currlight == Lights.STOPPAWIN.ordinal()) {
                                if (!m_stoppa)
                                    currlight++;
                            }
                            if (currlight == Lights.CHERRYCH.ordinal()) {
                                if (!m_cherry)
                                    currlight++;
                            }
                            if (currlight == Lights.STEPPAWIN.ordinal()) {
                                if (!m_steppa)
                                    currlight++;
                            }
                        }
                    }
                }

                // Cancel takes the feature that is currently lit. All feature flags, the cherry
                // grid and the holds are cleared first, so only the chosen feature is played and
                // the others are forfeited.
                if (m_cancelpressed && (m_nudge || m_stoppa || m_cherry || m_steppa || m_winspin)) {

                    if (m_sound)
                        m_playing = m_sounds[15].play();

                    m_nudge = false;
                    m_stoppa = false;
                    m_cherry = false;
                    m_steppa = false;
                    m_winspin = false;

                    for (i = 0; i < 3; i++) {
                        for (j = 0; j < 3; j++)
                            m_cherries[i][j] = false;
                    }

                    m_hold = false;

                    m_lit[Lights.HOLD1.ordinal()] = false;
                    m_lit[Lights.HOLD2.ordinal()] = false;
                    m_lit[Lights.HOLD3.ordinal()] = false;

                    for (i = 0; i < 3; i++) {
                        m_reel[i].held = 0;
                    }

                    // Nudges start with 1 to 4 lit, and NUDGESELECT then gambles for more.
                    if (currlight == Lights.NUDGEWIN.ordinal()) {
                        m_counter = MathUtils.random(1, 4);

                        for (i = Lights.SPINS1.ordinal(); i < Lights.SPINS1.ordinal() + m_counter; i++) {
                            m_lit[i] = true;
                        }

                        m_gamestate = GameStates.NUDGESELECT;

                        m_buttonson[0].setRegion(96, 1760, 96, 64);
                        m_buttonsoff[0].setRegion(96, 1824, 96, 64);
                        m_lit[Lights.NUDGES.ordinal()] = true;

                    } else {
                        // Stop-a-win plays 3 to 8 steered spins. Each spin is at least a full
                        // 22-step turn that ends on m_target, so all three reels stop on the same
                        // fruit.
                        if (currlight == Lights.STOPPAWIN.ordinal()) {
                            m_counter = MathUtils.random(3, 8);

                            for (i = Lights.SPINS1.ordinal(); i < Lights.SPINS1.ordinal() + m_counter; i++) {
                                m_lit[i] = true;
                            }

                            m_gamestate = GameStates.STOPPAWINMOVE;

                            m_buttonson[0].setRegion(96, 1760, 96, 64);
                            m_buttonsoff[0].setRegion(96, 1824, 96, 64);

                            m_target = Pickawin();

                            for (i = 0; i < 3; i++)
                                m_reel[i].spins = 22;

                        } else {
                            // Win spins start with 1 to 3 lit, and WINSPINSELECT then gambles for
                            // more in the same way as the nudges.
                            if (currlight == Lights.WINSPINS.ordinal()) {
                                m_counter = MathUtils.random(1, 3);

                                for (i = Lights.SPINS1.ordinal(); i < Lights.SPINS1.ordinal() + m_counter; i++) {
                                    m_lit[i] = true;
                                }

                                m_gamestate = GameStates.WINSPINSELECT;

                                m_buttonson[0].setRegion(96, 1760, 96, 64);
                                m_buttonsoff[0].setRegion(96, 1824, 96, 64);

                                m_lit[Lights.SPINS.ordinal()] = true;

                            } else {
                                // The step feature has no count. STEPPASELECT stores the chosen
                                // reel in m_counter.
                                if (currlight == Lights.STEPPAWIN.ordinal()) {
                                    m_counter = 0;
                                    m_gamestate = GameStates.STEPPASELECT;

                                    m_buttonson[0].setRegion(96, 1760, 96, 64);
                                    m_buttonsoff[0].setRegion(96, 1824, 96, 64);

                                } else {
                                    // Cherry chase gets 4 to 6 chase spins, and the hold buttons
                                    // get the chase face. The ladder starts at TWO, and every reel
                                    // turns the same 23 to 32 steps.
                                    if (currlight == Lights.CHERRYCH.ordinal()) {
                                        m_counter = MathUtils.random(0, 2) + 4;
                                        m_gamestate = GameStates.CHERRYCHASEMOVE;
                                        for (i = 1; i < 4; i++) {
                                            m_buttonson[i].setRegion(192, 1760, 96, 64);
                                            m_buttonsoff[i].setRegion(192, 1824, 96, 64);
                                        }

                                        m_lit[Lights.HOLD1.ordinal()] = true;
                                        m_lit[Lights.HOLD2.ordinal()] = true;
                                        m_lit[Lights.HOLD3.ordinal()] = true;

                                        m_won = Lights.TWO.ordinal();
                                        m_lit[m_won] = true;

                                        j = MathUtils.random(0, 9) + 23;

                                        for (i = 0; i < 3; i++) {
                                            m_reel[i].spins = j;
                                        }

                                        // Makes the counts of reels 0 and 2, which share a strip,
                                        // differ mod 5; every cherry on that strip sits at an
                                        // index that is 4 mod 5. The reel's image updates after
                                        // its next move.
                                        if (m_reel[0].count % 5 == m_reel[2].count % 5)
                                            m_reel[2].count = (m_reel[2].count + 1) % 22;
                                    }
                                }
                            }
                        }
                    }
                }

                // A coin press mid-game makes the same transfer of up to 10 from the bank. With an
                // empty bank nothing happens, and the flag stays set until release.
                if (m_playpressed && m_winbank > 0) {
                    if (m_help % 2 == 0)
                        m_help = 1;

                    if (m_winbank > 9) {
                        m_credits += 10;
                        m_winbank -= 10;
                    } else if (m_winbank > 0) {
                        m_credits += m_winbank;
                        m_winbank = 0;
                    }

                    if (m_sound)
                        m_playing = m_sounds[4].play();
                    m_playpressed = false;
                }

                // Normal play only: while a feature is pending, hold and start presses are not
                // read.
                if (m_credits > 0 && !m_nudge && !m_stoppa && !m_cherry && !m_steppa && !m_winspin) {

                    // Holds reel m_holdpressed - 1, lights its button, plays hold sound 16 to 18
                    // and feeds the press to the sequence matcher.
                    if (m_holdpressed > 0 && m_hold) {
                        if (m_fwa > 0) {
                            switch (m_holdpressed) {
                                case 1:
                                    Fireworks.spawnPress(m_position[Lights.HOLD1.ordinal()], Color.WHITE);
                                    break;
                                case 2:
                                    Fireworks.spawnPress(m_position[Lights.HOLD2.ordinal()], Color.WHITE);
                                    break;
                                case 3:
                                    Fireworks.spawnPress(m_position[Lights.HOLD3.ordinal()], Color.WHITE);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (m_sound)
                            m_playing = m_sounds[m_holdpressed + 15].play();

                        m_lit[Lights.CANCEL.ordinal() + m_holdpressed] = true;
                        m_reel[m_holdpressed - 1].held = 1;

                        // For each row, a press equal to the next expected entry advances that
                        // row's counter. Reaching the terminating 0 fires the sequence, resets
                        // every counter and stops checking. A wrong press restarts the row, and
                        // counts as the row's first entry if it matches it.
                        for (i = 0; i < 8; i++) {
                            if (m_eggseq[i][m_eggcounter[i]] == m_holdpressed) {
                                m_eggcounter[i]++;
                                if (m_eggseq[i][m_eggcounter[i]] == 0) {
                                    if (m_sound)
                                        m_playing = m_sounds[3].play();
                                    m_egg = i + 1;
                                    for (int k = 0; k < 8; k++)
                                        m_eggcounter[k] = 0;
                                    m_eggline = 0;
                                    m_eggtimer = 0;
                                    m_fwa = 0;
                                    // Sequences 5 to 8 alter money or features, so they mark the
                                    // session as cheated.
                                    if (m_egg > 4)
                                        m_cheated = true;
                                    break;
                                }
                            } else {
                                m_eggcounter[i] = 0;
                                if (m_eggseq[i][0] == m_holdpressed)
                                    m_eggcounter[i] = 1;
                            }
                        }
                        // Clearing the press here makes one tap hold one reel once.
                        m_holdpressed = 0;
                    }

                    // Cancel with holds live releases every hold, and the hold lights come back on
                    // so they can blink.
                    if (m_cancelpressed && m_hold) {
                        if (m_fwa > 0)
                            Fireworks.spawnPress(m_position[Lights.CANCEL.ordinal()], Color.RED);

                        if (m_sound)
                            m_playing = m_sounds[12].play();
                        m_lit[Lights.HOLD1.ordinal()] = true;
                        m_lit[Lights.HOLD2.ordinal()] = true;
                        m_lit[Lights.HOLD3.ordinal()] = true;

                        for (i = 0; i < 3; i++)
                            m_reel[i].held = 0;
                    }

                    // Any cancel in normal play also abandons a partly entered sequence.
                    if (m_cancelpressed) {
                        m_egg = 0;
                        m_eggline = 0;
                        m_eggtimer = 0;
                        for (i = 0; i < 8; i++)
                            m_eggcounter[i] = 0;
                        m_cancelpressed = false;
                    }

                    // Starts a spin for one credit. The reels begin to move on the first SPINNING
                    // frame.
                    if (m_startpressed) {
                        if (m_help % 2 == 0)
                            m_help = 1;

                        if (m_fwa > 0)
                            Fireworks.spawnPress(m_position[Lights.START.ordinal()], Color.RED);

                        if (m_sound)
                            m_playing = m_sounds[9].play();

                        m_credits--;
                        m_won = 0;
                        // Spin lengths accumulate: each unheld reel adds 5 to 10 steps to a
                        // running total, so a later unheld reel always turns further than an
                        // earlier one. Random draws of 2, 0 and 4 give 23, 28 and 37 steps; a held
                        // reel keeps spins at 0.
                        int spinum = 16;

                        if (m_reel[0].held == 0) {
                            spinum += MathUtils.random(0, 5) + 5;
                            m_reel[0].spins = spinum;
                        }
                        if (m_reel[1].held == 0) {
                            spinum += MathUtils.random(0, 5) + 5;
                            m_reel[1].spins = spinum;
                        }
                        if (m_reel[2].held == 0) {
                            spinum += MathUtils.random(0, 5) + 5;
                            m_reel[2].spins = spinum;
                        }

                        m_lit[Lights.START.ordinal()] = true;

                        m_gamestate = GameStates.SPINNING;

                        m_startpressed = false;

                        // Clears the cabinet lights and lights the whole paytable for the spin.
                        for (i = 0; i < Lights.LIGHTCOUNT.ordinal(); i++) {
                            if (i < Lights.MELONS.ordinal())
                                m_lit[i] = false;
                            else
                                m_lit[i] = true;
                        }

                        // Half of all spins offer to carry the cherry grid over. When chosen, the
                        // grid lights show and m_counter flags any cherry found; with no cherry
                        // there is nothing to carry, and m_fheld falls back to false. Otherwise
                        // the grid is wiped.
                        if (MathUtils.random(0, 1) == 1) {
                            m_fheld = true;
                            m_counter = 0;
                        } else
                            m_fheld = false;

                        for (i = 0; i < 3; i++) {
                            for (j = 0; j < 3; j++) {
                                if (m_fheld) {
                                    m_lit[Lights.CHERRYTL.ordinal() + (i * 3 + j)] = m_cherries[i][j];
                                    if (m_cherries[i][j]) {
                                        m_counter = 1;
                                        if (m_sound)
                                            m_playing = m_sounds[5].play();
                                    }
                                } else
                                    m_cherries[i][j] = false;
                            }
                        }

                        if (m_counter == 0)
                            m_fheld = false;

                        if (m_fheld) {
                            m_lit[Lights.FEATHELD.ordinal()] = true;
                            if (m_sound)
                                m_playing = m_sounds[2].play();
                        }
                    }
                }
				break;

			// Moves every reel with steps left. spinning ends up holding the result of the last
			// reel moved this frame. Later unheld reels always have more steps, so that reel is
			// the last to finish, and 0 means every reel has stopped.
			case SPINNING:
                int spinning = 0;
                for (i = 0; i < 3; i++) {
                    if (m_reel[i].spins > 0) {
                        spinning = m_reel[i].move(reelVelocity, deltaTime);
                        m_reel[i].updateTexture();
                    }
                }

                if (spinning == 0) {
                    m_gamestate = GameStates.GAMEACTIVE;
                    m_won = 0;

                    // Pays on the centre line only, reading the fruit at count. Reels 0 and 1 must
                    // match. A different third reel pays the pair rung TWO; otherwise the triple's
                    // fruit picks its rung. Three cherries match no branch and leave m_won at 0.
                    // Any match clears the cherry grid.
                    if (m_reelfruits[0][m_reel[0].count] == m_reelfruits[1][m_reel[1].count]) {
                        for (i = 0; i < 3; ++i) {
                            for (j = 0; j < 3; ++j)
                                m_cherries[i][j] = false;
                        }

                        if (m_reelfruits[1][m_reel[1].count] != m_reelfruits[2][m_reel[2].count])
                            m_won = Lights.TWO.ordinal();
                        else
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.LEMON)
                            m_won = Lights.FOUR.ordinal();
                        else
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.ORANGE)
                            m_won = Lights.EIGHT.ordinal();
                        else
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.PLUM)
                            m_won = Lights.TEN.ordinal();
                        else
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.PEAR)
                            m_won = Lights.FIFTEEN.ordinal();
                        else
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.GRAPES)
                            m_won = Lights.TWENTYFIVE.ordinal();
                        else
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.BELL)
                            m_won =  Lights.FIFTY.ordinal();
                        else
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.MELON) {
                            m_won =  Lights.ONEHUNDRED.ordinal();
                        } else
                            m_won = 0;

                        // A win moves to CASHWIN with its rung lit. Any rung below ONEHUNDRED also
                        // lights the rung above it and swaps the cancel and start faces for the
                        // gamble. The paytable then shows only the winning row.
                        if (m_won > 0) {
                            m_gamestate = GameStates.CASHWIN;
                            m_lit[m_won] = true;
                            if (m_won > Lights.ONEHUNDRED.ordinal()) {
                                m_lit[m_won - 1] = true;

                                m_buttonson[0].setRegion(0, 1760, 96, 64);
                                m_buttonsoff[0].setRegion(0, 1824, 96, 64);
                                m_buttonson[4].setRegion(288, 1760, 96, 64);
                                m_buttonsoff[4].setRegion(288, 1824, 96, 64);
                            }

                            for (i = Lights.MELONS.ordinal(); i < Lights.LIGHTCOUNT.ordinal(); i++)
                                m_lit[i] = false;

                            if (m_won == Lights.ONEHUNDRED.ordinal()) {
                                m_lit[Lights.MELONS.ordinal()] = true;
                                m_lit[Lights.MELONWIN.ordinal()] = true;
                            }
                            else
                            if (m_won == Lights.FIFTY.ordinal())
                            {
                                m_lit[Lights.BELLS.ordinal()] = true;
                                m_lit[Lights.BELLSWIN.ordinal()] = true;
                            }
                            else
                            if (m_won == Lights.TWENTYFIVE.ordinal())
                            {
                                m_lit[Lights.GRAPES.ordinal()] = true;
                                m_lit[Lights.GRAPESWIN.ordinal()] = true;
                            }
                            else
                            if (m_won == Lights.FIFTEEN.ordinal())
                            {
                                m_lit[Lights.PEARS.ordinal()] = true;
                                m_lit[Lights.PEARSWIN.ordinal()] = true;
                            }
                            else
                            if (m_won == Lights.TEN.ordinal())
                            {
                                m_lit[Lights.PLUMS.ordinal()] = true;
                                m_lit[Lights.PLUMSWIN.ordinal()] = true;
                            }
                            else
                            if (m_won == Lights.EIGHT.ordinal())
                            {
                                m_lit[Lights.ORANGES.ordinal()] = true;
                                m_lit[Lights.ORANGESWIN.ordinal()] = true;
                            }
                            else
                            if (m_won == Lights.FOUR.ordinal())
                            {
                                m_lit[Lights.LEMONS.ordinal()] = true;
                                m_lit[Lights.LEMONSWIN.ordinal()] = true;
                            }
                            else
                            if (m_won == Lights.TWO.ordinal())
                            {
                                m_lit[Lights.ANYPAIR.ordinal()] = true;
                                m_lit[Lights.ANYPAIRWIN.ordinal()] = true;
                            }

                            // m_won below TEN covers the rungs ONEHUNDRED to FIFTEEN, a win of 15
                            // or more. Reaching one with a hold set earns trophy 5.
                            if (m_won < Lights.TEN.ordinal()) {
                                boolean holdused = false;
                                for (i = 0; i < 3; i++)
                                    if (m_reel[i].held != 0)
                                        holdused = true;
                                if (holdused && !m_trophies[5]) {
                                    m_trophies[5] = true;
                                    m_trophyalert = 6;
                                    if (m_sound)
                                        m_playing = m_sounds[14].play();
                                }
                            }
                        }
                    }

                    // A losing spin adds the cherries visible on the three rows to the grid. Cells
                    // only ever turn on here, so a carried-over grid keeps its earlier cherries.
                    if (m_won == 0) {
                        for (i = 0; i < 3; i++) {
                            int offset = m_reel[i].count - 1;
                            if (offset < 0)
                                offset = 21;
                            if (m_reelfruits[i][offset] == Fruits.CHERRY)
                                m_cherries[i][0] = true;

                            offset = m_reel[i].count;
                            if (m_reelfruits[i][offset] == Fruits.CHERRY)
                                m_cherries[i][1] = true;

                            offset = m_reel[i].count + 1;
                            if (offset > 21)
                                offset = 0;
                            if (m_reelfruits[i][offset] == Fruits.CHERRY)
                                m_cherries[i][2] = true;

                            for (j = 0; j < 3; j++)
                                m_lit[Lights.CHERRYTL.ordinal() + (i * 3 + j)] = m_cherries[i][j];

                        }

                        m_nudge = false;
                        m_stoppa = false;
                        m_cherry = false;
                        m_steppa = false;
                        m_winspin = false;

                        // Five cherry lines award features: the BL-MC-TR diagonal gives nudges,
                        // the top row stop-a-win, the middle row cherry chase, the bottom row the
                        // step feature, and the TL-MC-BR diagonal win spins. Each later match
                        // overwrites currlight, so the last line found in this order is the one
                        // offered first.
                        if (m_lit[Lights.CHERRYBL.ordinal()] && m_lit[Lights.CHERRYMC.ordinal()] && m_lit[Lights.CHERRYTR.ordinal()]) {
                            m_nudge = true;
                            currlight = Lights.NUDGEWIN.ordinal();
                            if (m_sound)
                                m_playing = m_sounds[3].play();

                        }

                        if (m_lit[Lights.CHERRYTL.ordinal()] && m_lit[Lights.CHERRYTC.ordinal()] && m_lit[Lights.CHERRYTR.ordinal()]) {
                            m_stoppa = true;
                            currlight = Lights.STOPPAWIN.ordinal();
                            if (m_sound)
                                m_playing = m_sounds[3].play();
                        }

                        if (m_lit[Lights.CHERRYML.ordinal()] && m_lit[Lights.CHERRYMC.ordinal()] && m_lit[Lights.CHERRYMR.ordinal()]) {
                            m_cherry = true;
                            currlight = Lights.CHERRYCH.ordinal();
                            if (m_sound)
                                m_playing = m_sounds[3].play();
                        }

                        if (m_lit[Lights.CHERRYBL.ordinal()] && m_lit[Lights.CHERRYBC.ordinal()] && m_lit[Lights.CHERRYBR.ordinal()]) {
                            m_steppa = true;
                            currlight = Lights.STEPPAWIN.ordinal();
                            if (m_sound)
                                m_playing = m_sounds[3].play();
                        }

                        if (m_lit[Lights.CHERRYTL.ordinal()] && m_lit[Lights.CHERRYMC.ordinal()] && m_lit[Lights.CHERRYBR.ordinal()]) {
                            m_winspin = true;
                            currlight = Lights.WINSPINS.ordinal();
                            if (m_sound)
                                m_playing = m_sounds[3].play();
                        }
                    }

                    // Holds never carry past one spin.
                    m_lit[Lights.FEATHELD.ordinal()] = false;
                    for (i = 0; i < 3; i++)
                        m_reel[i].held = 0;

                    m_hold = false;

                    // Holds for the next spin are offered only when no feature is pending: 1 in 3
                    // after a loss, and 1 in m_won after a win. m_won is a light ordinal, so a
                    // pair (TWO, 38) gives a 1 in 38 chance and a jackpot (ONEHUNDRED, 31) gives 1
                    // in 31.
                    if (!m_nudge && !m_stoppa && !m_cherry && !m_steppa && !m_winspin) {
                        if (m_won == 0) {
                            if (MathUtils.random(1, 3) == 3)
                                m_hold = true;
                        } else {
                            if (MathUtils.random(1, m_won) == 1)
                                m_hold = true;
                        }
                    }
                    else
                    {
                        m_buttonson[0].setRegion(0, 1760, 96, 64);
                        m_buttonsoff[0].setRegion(0, 1824, 96, 64);
                    }

                    // Out of credits with nothing left to play: the machine returns to attract
                    // mode with every light off and the reels dimmed.
                    if (m_credits == 0 && m_won == 0 && !m_nudge && !m_stoppa && !m_cherry && !m_steppa && !m_winspin) {

                        m_gamestate = GameStates.PASSIVE;
                        for (i = 0; i < Lights.LIGHTCOUNT.ordinal(); i++)
                            m_lit[i] = false;

                        for (i = 0; i < 3; i++)
                            m_reel[i].dimmed = true;

                        currlight = 0;

                    }
                }
				break;
            // Win gamble and collect. Rung m_won stays lit while the rungs on either side
            // alternate. Start takes whichever neighbour is lit, and cancel collects. ONEHUNDRED
            // collects at once.
            case CASHWIN:

                // An m_won outside the ladder, such as 0, sends the machine back to GAMEACTIVE.
                if (m_won > Lights.TWO.ordinal() || m_won < Lights.ONEHUNDRED.ordinal())
                    m_gamestate = GameStates.GAMEACTIVE;

                boolean collect = false;

                timer2 += deltaTime * 50;

                m_lit[m_won] = true;

                if (m_won == Lights.ONEHUNDRED.ordinal())
                    collect = true;
                else
                {

                    // Start and cancel alternate on each tick.
                    if (timer == 0) {
                        if (m_lit[Lights.START.ordinal()])
                        {
                            m_lit[Lights.START.ordinal()] = false;
                            m_lit[Lights.CANCEL.ordinal()] = true;
                        }
                        else
                        {
                            m_lit[Lights.START.ordinal()] = true;
                            m_lit[Lights.CANCEL.ordinal()] = false;
                        }
                    }

                    // Alternates the rungs above and below. timer2 gains 50 a second here; the
                    // upper rung stays lit for m_won - 30 units, so the higher the rung, the
                    // shorter the chance: 8 units (0.16 s) at TWO, 2 at FIFTY. The lower rung
                    // stays lit for 8 units. When neither is lit, the lower one comes on at once.
                    if ((m_lit[m_won - 1] && timer2 > (m_won - 30)) || ((m_lit[m_won + 1] && timer2 > 8) || (!m_lit[m_won + 1] && !m_lit[m_won - 1]))) {
                        timer2 = 0;

                        if (m_lit[m_won + 1]) {
                            if (m_sound)
                                m_playing = m_sounds[10].play();
                            m_lit[m_won + 1] = false;
                            m_lit[m_won - 1] = true;
                        } else {
                            if (m_sound)
                                m_playing = m_sounds[11].play();
                            m_lit[m_won + 1] = true;
                            m_lit[m_won - 1] = false;
                        }
                    }

                    // On start, at rungs worth 8 or more (m_won below FOUR), a 1 in 3 draw first
                    // forces the lower light on. A lit upper rung then becomes the win, and a
                    // random 0 to 4 placed in timer2 shows the lower light next when it is below
                    // 3. A lit lower rung is taken and collected, so from TWO the win falls to
                    // LOSE, which pays nothing.
                    if (m_startpressed) {
                        m_lit[m_won] = false;
                        if (m_won < Lights.FOUR.ordinal()) {
                            if (MathUtils.random(0, 2) == 0) {
                                m_lit[m_won + 1] = true;
                                m_lit[m_won - 1] = false;
                            }
                        }

                        if (m_lit[m_won - 1]) {
                            m_won--;

                            if (m_sound)
                                m_playing = m_sounds[8].play();

                            timer2 = MathUtils.random(0, 4);

                            if (timer2 < 3) {
                                m_lit[m_won + 1] = true;
                                m_lit[m_won - 1] = false;
                            }

                            // Climbing to ONEHUNDRED by gambling earns trophy 6.
                            if (m_won == Lights.ONEHUNDRED.ordinal() && !m_trophies[6]) {
                                m_trophies[6] = true;
                                m_trophyalert = 7;
                                if (m_sound)
                                    m_playing = m_sounds[14].play();
                            }

                        } else {
                            if (m_lit[m_won + 1]) {
                                m_won++;
                                collect = true;

                                if (m_sound)
                                    m_playing = m_sounds[6].play();
                            }
                        }

                        m_startpressed = false;
                    }

                    // Cancel collects the current rung and clears both of its neighbours.
                    if (m_cancelpressed) {
                        collect = true;
                        m_lit[m_won + 1] = false;
                        m_lit[m_won - 1] = false;
                        m_cancelpressed = false;

                        if (m_sound)
                            m_playing = m_sounds[8].play();
                    }
                }

                // Queues the rung's value in m_wincount, and the drain below moves it into the
                // bank one unit per tick. A jackpot also plays its sound and starts 1000 frames of
                // fireworks with the default sprites.
                if (collect)
                {
                    if (m_won == Lights.ONEHUNDRED.ordinal()) {
                        m_wincount += 100;

                        if (m_sound)
                            m_playing = m_sounds[13].play();

                        m_fwa = 1000;
                        Fireworks.loadSprites(prtcls[3], prtcls[0]);
                    }
                    if (m_won == Lights.FIFTY.ordinal())
                        m_wincount += 50;

                    if (m_won == Lights.TWENTYFIVE.ordinal())
                        m_wincount += 25;

                    if (m_won == Lights.FIFTEEN.ordinal())
                        m_wincount += 15;

                    if (m_won == Lights.TEN.ordinal())
                        m_wincount += 10;

                    if (m_won == Lights.EIGHT.ordinal())
                        m_wincount += 8;

                    if (m_won == Lights.FOUR.ordinal())
                        m_wincount += 4;

                    if (m_won == Lights.TWO.ordinal())
                        m_wincount += 2;

                    // Saves as soon as the win is queued, so the win is stored as already banked.
                    if (m_wincount > 0)
                        SaveState();

                    // Restores the default faces on all five buttons.
                    for (i = 0; i < 5; i++) {
                        j = Lights.CANCEL.ordinal() + i;
                        m_buttonson[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y + 864, m_position[j].width, m_position[j].height);
                        m_buttonsoff[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y, m_position[j].width, m_position[j].height);
                    }


                    // Play continues if credits remain; otherwise the machine returns to attract
                    // mode.
                    if (m_credits > 0)
                        m_gamestate =  GameStates.GAMEACTIVE;
                    else {

                        m_gamestate = GameStates.PASSIVE;

                        for (i = 0; i < Lights.LIGHTCOUNT.ordinal(); i++)
                            m_lit[i] = false;

                        for (i = 0; i < 3; i++)
                            m_reel[i].dimmed = true;

                        currlight = 0;
                    }

                }

                break;

            // Nudge gamble: the next spin light blinks, and cancel while it is lit wins it.
            // Reaching 12, or cancelling while it is dark, moves on with m_counter nudges.
            case NUDGESELECT:
                timer2 += (50 * deltaTime);

                if (m_counter == 12)
                    m_gamestate = GameStates.NUDGEWAIT;
                else {

                    // The lit phase lasts 13 - m_counter units and the dark phase 8, so each extra
                    // nudge shortens the next chance; with 4 won, the fifth light stays lit for 9
                    // units.
                    if ((!m_lit[Lights.SPINS1.ordinal() + m_counter] && timer2 > 8) || (m_lit[Lights.SPINS1.ordinal() + m_counter] && timer2 > (13 - m_counter))) {
                        timer2 = 0;
                        if (m_lit[Lights.SPINS1.ordinal() + m_counter]) {
                            m_lit[Lights.SPINS1.ordinal() + m_counter] = false;
                            m_lit[Lights.CANCEL.ordinal()] = true;
                        } else {
                            m_lit[Lights.SPINS1.ordinal() + m_counter] = true;
                            m_lit[Lights.CANCEL.ordinal()] = false;
                            if (m_sound)
                                m_playing = m_sounds[11].play();
                        }
                    }

                    if (m_cancelpressed) {

                        // A random start value of 0 to 5 for timer2 varies the timing of the next
                        // light.
                        timer2 = MathUtils.random(0, 5);

                        if (m_lit[Lights.SPINS1.ordinal() + m_counter]) {
                            m_counter++;
                            if (m_sound)
                                m_playing = m_sounds[8].play();
                        } else
                            m_gamestate = GameStates.NUDGEWAIT;

                        m_cancelpressed = false;
                    }
                }

                // Plans the nudges. For each fruit from LEMON to MELON, each reel not already
                // showing it searches downward within the remaining budget, then upward for a
                // closer match, and adds that distance, or m_counter + 1 if none is found, to n. A
                // triple within budget records all three moves and sets bestwin = f + 1, and a
                // later, higher fruit overwrites it. Failing any triple, a pair on reels 0 and 1
                // within budget is kept.
                if (m_gamestate == GameStates.NUDGEWAIT) {

                    // Search each fruit for the best line reachable with the nudges won
                    int n;
                    int bestwin = 0;
                    int tempn;

                    for (int f = 1; f < 8; f++) {
                        int[] testm = new int[3];
                        n = 0;
                        for (int r = 0; r < 3; r++) {
                            tempn = m_counter + 1;
                            if (m_reelfruits[r][m_reel[r].count].ordinal() != f) {
                                // Downward search, limited to the steps left in the budget. A hit
                                // is stored as a negative move.
                                for (int c = 1; c <= m_counter - n; c++) {
                                    int p = m_reel[r].count - c;
                                    if (p < 0)
                                        p += 22;
                                    if (m_reelfruits[r][p].ordinal() == f) {
                                        tempn = c;
                                        testm[r] = (0 - c);
                                        break;
                                    }
                                }

                                // The upward search replaces the downward hit only when it is
                                // strictly closer.
                                for (int c = 1; c <= m_counter - n; c++) {
                                    int p = m_reel[r].count + c;
                                    if (p > 21)
                                        p -= 22;

                                    if (m_reelfruits[r][p].ordinal() == f) {
                                        if (c < tempn) {
                                            tempn = c;
                                            testm[r] = c;
                                            break;
                                        }
                                    }
                                }

                                n += tempn;

                                // Over budget: this fruit cannot make a triple, so the remaining
                                // reels are skipped.
                                if (n > m_counter)
                                    break;
                            }

                            // Example with a budget of 2: reel 0 already shows PLUM and reel 1 has
                            // PLUM at count + 1, so n = 1 and the pair move {0, 1, 0} is kept
                            // unless a triple turns up.
                            if (n <= m_counter) {
                                if (r == 1) {
                                    if (bestwin < 2) {
                                        bestwin = 1;
                                        m_nudgemove[0] = testm[0];
                                        m_nudgemove[1] = testm[1];
                                        m_nudgemove[2] = 0;
                                    }
                                }
                            }
                        }

                        if (n <= m_counter && f != 0) {
                            bestwin = f + 1;
                            m_nudgemove[0] = testm[0];
                            m_nudgemove[1] = testm[1];
                            m_nudgemove[2] = testm[2];
                        }
                    }

                    // No reachable pair: the nudges are lost, LOSE lights up and play resumes.
                    if (bestwin == 0) {

                        m_gamestate = GameStates.GAMEACTIVE;

                        if (m_sound)
                            m_playing = m_sounds[6].play();
                        m_lit[Lights.LOSE.ordinal()] = true;

                        for (i = 0; i < 5; i++) {
                            j = Lights.CANCEL.ordinal() + i;
                            m_buttonson[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y + 864, m_position[j].width, m_position[j].height);
                            m_buttonsoff[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y, m_position[j].width, m_position[j].height);
                        }
                    }

                    m_lit[Lights.CANCEL.ordinal()] = false;
                }

                break;

            // Every 16 units of timer2 (about 0.32 s), spends one nudge on the highest-numbered
            // reel with moves left and makes it step once.
            case NUDGEWAIT:
                timer2 += (50 * deltaTime);

                if (timer2 > 16) {
                    timer2 = 0;

                    j = 2;

                    if (m_nudgemove[j] == 0) {
                        j = 1;
                        if (m_nudgemove[j] == 0)
                            j = 0;
                    }

                    if (m_nudgemove[j] != 0) {
                        m_counter--;
                        // m_counter has just dropped, so this turns off the light of the nudge
                        // being used.
                        m_lit[Lights.SPINS1.ordinal() + m_counter] = false;
                        m_gamestate = GameStates.NUDGEMOVE;

                        // A negative plan steps count down, so the reel moves forward with spins
                        // 1. A positive plan moves it back with spins -1.
                        if (m_nudgemove[j] < 0) {
                            m_reel[j].spins = 1;
                            m_nudgemove[j]++;
                        } else {
                            m_reel[j].spins = -1;
                            m_nudgemove[j]--;
                        }
                    }
                }

                break;

            // Steps the nudged reels at 300 px/s, and returns to NUDGEWAIT while nudges remain.
            case NUDGEMOVE:
                spinning = 0;

                for (i = 0; i < 3; i++) {
                    if (m_reel[i].spins != 0) {
                        spinning = m_reel[i].move(300, deltaTime);
                        m_reel[i].updateTexture();
                    }
                }

                if (spinning == 0) {
                    if (m_counter > 0)
                        m_gamestate = GameStates.NUDGEWAIT;
                    else
                        m_gamestate = GameStates.GAMEACTIVE;
                    m_won = 0;

                    // Once every planned move is made, the unused nudge lights go off and the
                    // centre line is paid as it is after a spin. A melon triple earns trophy 4.
                    if (m_nudgemove[0] == 0 && m_nudgemove[1] == 0 && m_nudgemove[2] == 0) {
                        for (i = 0; i < m_counter; i++)
                            m_lit[Lights.SPINS1.ordinal() + i] = false;

                        if (m_reelfruits[0][m_reel[0].count] == m_reelfruits[1][m_reel[1].count]) {
                            m_gamestate = GameStates.CASHWIN;

                            m_buttonson[0].setRegion(0, 1760, 96, 64);
                            m_buttonsoff[0].setRegion(0, 1824, 96, 64);
                            m_buttonson[4].setRegion(288, 1760, 96, 64);
                            m_buttonsoff[4].setRegion(288, 1824, 96, 64);

                            if (m_reelfruits[1][m_reel[1].count] != m_reelfruits[2][m_reel[2].count])
                                m_won = Lights.TWO.ordinal();
                            else if (m_reelfruits[2][m_reel[2].count] == Fruits.LEMON)
                                m_won = Lights.FOUR.ordinal();
                            else if (m_reelfruits[2][m_reel[2].count] == Fruits.ORANGE)
                                m_won = Lights.EIGHT.ordinal();
                            else if (m_reelfruits[2][m_reel[2].count] == Fruits.PLUM)
                                m_won = Lights.TEN.ordinal();
                            else if (m_reelfruits[2][m_reel[2].count] == Fruits.PEAR)
                                m_won = Lights.FIFTEEN.ordinal();
                            else if (m_reelfruits[2][m_reel[2].count] == Fruits.GRAPES)
                                m_won = Lights.TWENTYFIVE.ordinal();
                            else if (m_reelfruits[2][m_reel[2].count] == Fruits.BELL)
                                m_won = Lights.FIFTY.ordinal();
                            else if (m_reelfruits[2][m_reel[2].count] == Fruits.MELON) {
                                m_won = Lights.ONEHUNDRED.ordinal();
                                if (!m_trophies[4]) {
                                    m_trophies[4] = true;
                                    m_trophyalert = 5;
                                    if (m_sound)
                                        m_playing = m_sounds[14].play();
                                }
                            }
                        }
                        m_lit[m_won] = true;

                        if (m_won > Lights.ONEHUNDRED.ordinal())
                            m_lit[m_won - 1] = true;

                        if (m_gamestate == GameStates.GAMEACTIVE || m_gamestate == GameStates.CASHWIN) {

                            m_lit[Lights.NUDGES.ordinal()] = false;

                            for (i = Lights.MELONS.ordinal(); i < Lights.LIGHTCOUNT.ordinal(); i++)
                                m_lit[i] = false;

                            if (m_won == Lights.ONEHUNDRED.ordinal()) {
                                m_lit[Lights.MELONS.ordinal()] = true;
                                m_lit[Lights.MELONWIN.ordinal()] = true;
                            } else if (m_won == Lights.FIFTY.ordinal()) {
                                m_lit[Lights.BELLS.ordinal()] = true;
                                m_lit[Lights.BELLSWIN.ordinal()] = true;
                            } else if (m_won == Lights.TWENTYFIVE.ordinal()) {
                                m_lit[Lights.GRAPES.ordinal()] = true;
                                m_lit[Lights.GRAPESWIN.ordinal()] = true;
                            } else if (m_won == Lights.FIFTEEN.ordinal()) {
                                m_lit[Lights.PEARS.ordinal()] = true;
                                m_lit[Lights.PEARSWIN.ordinal()] = true;
                            } else if (m_won == Lights.TEN.ordinal()) {
                                m_lit[Lights.PLUMS.ordinal()] = true;
                                m_lit[Lights.PLUMSWIN.ordinal()] = true;
                            } else if (m_won == Lights.EIGHT.ordinal()) {
                                m_lit[Lights.ORANGES.ordinal()] = true;
                                m_lit[Lights.ORANGESWIN.ordinal()] = true;
                            } else if (m_won == Lights.FOUR.ordinal()) {
                                m_lit[Lights.LEMONS.ordinal()] = true;
                                m_lit[Lights.LEMONSWIN.ordinal()] = true;
                            } else if (m_won == Lights.TWO.ordinal()) {
                                m_lit[Lights.ANYPAIR.ordinal()] = true;
                                m_lit[Lights.ANYPAIRWIN.ordinal()] = true;
                            }
                        }
                    }
                }

                break;

            // Win spin gamble: lights 1 to m_counter stay on while the next one blinks. Cancel
            // while it is lit adds a spin; cancel while it is dark, or reaching 9, starts the
            // spins.
            case WINSPINSELECT:
                timer2 += (50 * deltaTime);

                for (i = Lights.SPINS1.ordinal(); i < Lights.SPINS1.ordinal() + m_counter; i++) {
                    m_lit[i] = true;
                }

                if (m_counter == 9)
                    m_gamestate = GameStates.WINSPINMOVE;
                else {

                    // The lit phase ends after 4 units of timer2. The dark phase ends on a frame
                    // where the blink clock timer is above 6.
                    if ((timer2 > 4 && m_lit[Lights.SPINS1.ordinal() + m_counter]) ||
                            (timer > 6 && !m_lit[Lights.SPINS1.ordinal() + m_counter])) {

                        timer2 = 0;

                        if (m_lit[Lights.SPINS1.ordinal() + m_counter])
                            m_lit[Lights.SPINS1.ordinal() + m_counter] = false;
                        else {

                            m_lit[Lights.SPINS1.ordinal() + m_counter] = true;
                            if (m_lit[Lights.CANCEL.ordinal()])
                                m_lit[Lights.CANCEL.ordinal()] = false;
                            else
                                m_lit[Lights.CANCEL.ordinal()] = true;
                            if (m_sound)
                                m_playing = m_sounds[11].play();
                        }
                    }

                    if (m_cancelpressed) {

                        if (m_lit[Lights.SPINS1.ordinal() + m_counter]) {
                            m_counter++;
                            if (m_sound)
                                m_playing = m_sounds[8].play();
                        } else
                            m_gamestate = GameStates.WINSPINMOVE;

                        m_cancelpressed = false;
                    }
                }

                // Each win spin steers reels 0, 1 and 2 for 24, 25 and 26 steps toward a drawn
                // fruit.
                if (m_gamestate == GameStates.WINSPINMOVE)
                {
                    m_lit[Lights.CANCEL.ordinal()] = false;
                    m_target = Pickawin();
                    for (i = 0; i < 3; i++)
                        m_reel[i].spins = i + 24;
                }

                break;

            // Pause between win spins. timer2 gains 10 a second here, so the pause is about one
            // second. With no spins left, the buttons are restored and play returns to GAMEACTIVE.
            case WINSPINWAIT:
                timer2 += (10 * deltaTime);

                if (timer2 > 10) {
                    timer2 = 0;

                    if (m_counter == 0)
                    {
                        m_gamestate = GameStates.GAMEACTIVE;
                        m_lit[Lights.SPINS.ordinal()] = false;
                        for (i = 0; i < 5; i++)
                        {
                            j = Lights.CANCEL.ordinal() + i;
                            m_buttonson[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y + 864, m_position[j].width, m_position[j].height);
                            m_buttonsoff[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y, m_position[j].width, m_position[j].height);
                        }
                    }
                    else
                    {
                        m_gamestate = GameStates.WINSPINMOVE;
                        m_target = Pickawin();
                        for (i = 0; i < 3; i++)
                            m_reel[i].spins = i + 24;
                    }
                }
                break;

            // Steered spin: a reel keeps going as long as the symbol coming next is not m_target.
            case WINSPINMOVE:
                spinning = 0;
                for (i = 0; i < 3; i++) {
                    if (m_reel[i].spins > 0) {
                        spinning = m_reel[i].move(reelVelocity, deltaTime);
                        m_reel[i].updateTexture();

                        int next = m_reel[i].count - 1;
                        if (next < 0)
                            next = 21;

                        // At spins == 1, the next step would land count - 1 on the centre line.
                        // When that symbol is not m_target, the reel gets another step, so it
                        // stops only with the target on the centre line.
                        if (m_reelfruits[i][next] != m_target) {
                            if (m_reel[i].spins == 1)
                                m_reel[i].spins = 2;
                        }

                        // Once reels 0 and 1 have stopped on the target, a new target is drawn
                        // every frame while reel 2 still turns. Reel 2 therefore stops on whatever
                        // fruit is drawn during its final steps, giving a triple only when that
                        // draw repeats the first fruit, and a pair otherwise.
                        if (m_reelfruits[0][m_reel[0].count] == m_target && m_reel[0].spins == 0 && m_reel[1].spins == 0) {
                            m_target = Pickawin();
                        }
                    }
                }

                // Pays without checking that reels 0 and 1 match, since both were steered onto the
                // same fruit. The value goes straight into m_wincount.
                if (spinning == 0) {
                    m_gamestate = GameStates.WINSPINWAIT;
                    timer2 = 0;

                    m_lit[m_won] = false;

                    if (m_reelfruits[1][m_reel[1].count] != m_reelfruits[2][m_reel[2].count])
                        m_won = Lights.TWO.ordinal();
                    else if (m_reelfruits[2][m_reel[2].count] == Fruits.LEMON)
                        m_won = Lights.FOUR.ordinal();
                    else if (m_reelfruits[2][m_reel[2].count] == Fruits.ORANGE)
                        m_won = Lights.EIGHT.ordinal();
                    else if (m_reelfruits[2][m_reel[2].count] == Fruits.PLUM)
                        m_won = Lights.TEN.ordinal();
                    else if (m_reelfruits[2][m_reel[2].count] == Fruits.PEAR)
                        m_won = Lights.FIFTEEN.ordinal();
                    else if (m_reelfruits[2][m_reel[2].count] == Fruits.GRAPES)
                        m_won = Lights.TWENTYFIVE.ordinal();
                    else if (m_reelfruits[2][m_reel[2].count] == Fruits.BELL)
                        m_won = Lights.FIFTY.ordinal();
                    else {
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.MELON) {
                            m_won = Lights.ONEHUNDRED.ordinal();
                            if (!m_trophies[4]) {
                                m_trophies[4] = true;
                                m_trophyalert = 5;
                                if (m_sound)
                                    m_playing = m_sounds[14].play();
                            }
                        }
                    }

                    if (m_won == Lights.ONEHUNDRED.ordinal()) {
                        m_wincount += 100;

                        if (m_sound)
                            m_playing = m_sounds[13].play();

                        m_fwa = 1000;
                        Fireworks.loadSprites(prtcls[3], prtcls[0]);
                    }
                    if (m_won == Lights.FIFTY.ordinal())
                        m_wincount += 50;

                    if (m_won == Lights.TWENTYFIVE.ordinal())
                        m_wincount += 25;

                    if (m_won == Lights.FIFTEEN.ordinal())
                        m_wincount += 15;

                    if (m_won == Lights.TEN.ordinal())
                        m_wincount += 10;

                    if (m_won == Lights.EIGHT.ordinal())
                        m_wincount += 8;

                    if (m_won == Lights.FOUR.ordinal())
                        m_wincount += 4;

                    if (m_won == Lights.TWO.ordinal())
                        m_wincount += 2;

                    m_lit[m_won] = true;

                    if (m_sound)
                        m_playing = m_sounds[8].play();

                    // One spin is used up, and the game is saved after the last one.
                    m_counter--;

                    if (m_counter == 0)
                        SaveState();

                    // m_counter has just dropped, so this turns off the highest lit spin light.
                    m_lit[Lights.SPINS1.ordinal() + m_counter] = false;

                    for (i = Lights.MELONS.ordinal(); i < Lights.LIGHTCOUNT.ordinal(); i++)
                        m_lit[i] = false;

                    if (m_won == Lights.ONEHUNDRED.ordinal()) {
                        m_lit[Lights.MELONS.ordinal()] = true;
                        m_lit[Lights.MELONWIN.ordinal()] = true;
                    }
                    else
                    {
                        if (m_won == Lights.FIFTY.ordinal())
                        {
                            m_lit[Lights.BELLS.ordinal()] = true;
                            m_lit[Lights.BELLSWIN.ordinal()] = true;
                        }
                        else
                        {
                            if (m_won == Lights.TWENTYFIVE.ordinal())
                            {
                                m_lit[Lights.GRAPES.ordinal()] = true;
                                m_lit[Lights.GRAPESWIN.ordinal()] = true;
                            }
                            else
                            {
                                if (m_won == Lights.FIFTEEN.ordinal())
                                {
                                    m_lit[Lights.PEARS.ordinal()] = true;
                                    m_lit[Lights.PEARSWIN.ordinal()] = true;
                                }
                                else
                                {
                                    if (m_won == Lights.TEN.ordinal())
                                    {
                                        m_lit[Lights.PLUMS.ordinal()] = true;
                                        m_lit[Lights.PLUMSWIN.ordinal()] = true;
                                    }
                                    else
                                    {
                                        if (m_won == Lights.EIGHT.ordinal())
                                        {
                                            m_lit[Lights.ORANGES.ordinal()] = true;
                                            m_lit[Lights.ORANGESWIN.ordinal()] = true;
                                        }
                                        else
                                        {
                                            if (m_won == Lights.FOUR.ordinal())
                                            {
                                                m_lit[Lights.LEMONS.ordinal()] = true;
                                                m_lit[Lights.LEMONSWIN.ordinal()] = true;
                                            }
                                            else
                                            {
                                                if (m_won == Lights.TWO.ordinal())
                                                {
                                                    m_lit[Lights.ANYPAIR.ordinal()] = true;
                                                    m_lit[Lights.ANYPAIRWIN.ordinal()] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            // Step feature, choosing: each tick moves the undimmed reel along 0, 1, 2 and round
            // again, and cancel picks the reel currently undimmed.
            case STEPPASELECT:

                if (timer == 0) {

                    if (m_sound)
                        m_playing = m_sounds[5].play();

                    if (!m_reel[0].dimmed) {
                        m_reel[0].dimmed = true;
                        m_reel[1].dimmed = false;
                    } else {
                        if (!m_reel[1].dimmed) {
                            m_reel[1].dimmed = true;
                            m_reel[2].dimmed = false;
                        } else {
                            m_reel[2].dimmed = true;
                            m_reel[0].dimmed = false;
                        }
                    }

                    if (m_lit[Lights.CANCEL.ordinal()])
                        m_lit[Lights.CANCEL.ordinal()] = false;
                    else
                        m_lit[Lights.CANCEL.ordinal()] = true;
                }

                // The picked reel becomes the reference, stored in m_counter. Every reel gets one
                // step. If the reference shows a non-cherry fruit, the reference and any reel
                // already matching it get no step, and all reels are undimmed.
                if (m_cancelpressed) {
                    if (!m_reel[0].dimmed)
                        m_counter = 0;
                    else if (!m_reel[1].dimmed)
                        m_counter = 1;
                    else if (!m_reel[2].dimmed)
                        m_counter = 2;
                    for (i = 0; i < 3; i++) {
                        m_reel[i].spins = 1;
                    }

                    if (m_reelfruits[m_counter][m_reel[m_counter].count] != Fruits.CHERRY) {
                        m_reel[m_counter].spins = 0;

                        for (i = 0; i < 3; i++) {
                            if (m_reelfruits[m_counter][m_reel[m_counter].count] == m_reelfruits[i][m_reel[i].count])
                                m_reel[i].spins = 0;
                            m_reel[i].dimmed = false;
                        }
                    }
                    m_gamestate = GameStates.STEPPAMOVE;

                    m_cancelpressed = false;

                    if (m_sound)
                        m_playing = m_sounds[0].play();

                }
                break;

            // Once 20 units of timer2 (0.4 s) have passed, steps the pending reels at 400 px/s.
            // After each step, reels that match the reference's non-cherry fruit stop, and the
            // rest get another step.
            case STEPPAMOVE:

                timer2 += 50 * deltaTime;

                if (timer2 > 20) {
                    spinning = 0;
                    for (i = 0; i < 3; i++) {
                        if (m_reel[i].spins > 0) {
                            spinning = m_reel[i].move(400, deltaTime);
                            m_reel[i].updateTexture();
                        }
                    }

                    if (spinning == 0) {
                        timer2 = 0;

                        for (i = 0; i < 3; i++) {
                            if (m_reelfruits[m_counter][m_reel[m_counter].count] == m_reelfruits[i][m_reel[i].count] &&
                                    m_reelfruits[m_counter][m_reel[m_counter].count] != Fruits.CHERRY)

                                m_reel[i].spins = 0;

                            else

                                m_reel[i].spins = 1;

                        }

                        m_won = 0;

                        // Pays when reels 0 and 1 match on anything other than a cherry; otherwise
                        // stepping continues.
                        if (m_reelfruits[0][m_reel[0].count] == m_reelfruits[1][m_reel[1].count] &&
                                m_reelfruits[0][m_reel[0].count] != Fruits.CHERRY) {

                            m_gamestate = GameStates.CASHWIN;

                            m_buttonson[0].setRegion(0, 1760, 96, 64);
                            m_buttonsoff[0].setRegion(0, 1824, 96, 64);
                            m_buttonson[4].setRegion(288, 1760, 96, 64);
                            m_buttonsoff[4].setRegion(288, 1824, 96, 64);

                            for (i = 0; i < 3; i++) {
                                m_reel[i].dimmed = false;
                            }

                            if (m_reelfruits[1][m_reel[1].count] != m_reelfruits[2][m_reel[2].count])
                                m_won = Lights.TWO.ordinal();
                            else {
                                if (m_reelfruits[2][m_reel[2].count] == Fruits.LEMON)
                                    m_won = Lights.FOUR.ordinal();
                                else {
                                    if (m_reelfruits[2][m_reel[2].count] == Fruits.ORANGE)
                                        m_won = Lights.EIGHT.ordinal();
                                    else {
                                        if (m_reelfruits[2][m_reel[2].count] == Fruits.PLUM)
                                            m_won = Lights.TEN.ordinal();
                                        else {
                                            if (m_reelfruits[2][m_reel[2].count] == Fruits.PEAR)
                                                m_won = Lights.FIFTEEN.ordinal();
                                            else {
                                                if (m_reelfruits[2][m_reel[2].count] == Fruits.GRAPES)
                                                    m_won = Lights.TWENTYFIVE.ordinal();
                                                else {
                                                    if (m_reelfruits[2][m_reel[2].count] == Fruits.BELL)
                                                        m_won = Lights.FIFTY.ordinal();
                                                    else {
                                                        if (m_reelfruits[2][m_reel[2].count] == Fruits.MELON) {
                                                            m_won = Lights.ONEHUNDRED.ordinal();
                                                            if (!m_trophies[4]) {
                                                                m_trophies[4] = true;
                                                                m_trophyalert = 5;
                                                                if (m_sound)
                                                                    m_playing = m_sounds[14].play();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (m_won > Lights.ONEHUNDRED.ordinal())
                                m_lit[m_won - 1] = true;


                            for (i = Lights.MELONS.ordinal(); i < Lights.LIGHTCOUNT.ordinal(); i++)
                                m_lit[i] = false;

                            if (m_won == Lights.ONEHUNDRED.ordinal()) {
                                m_lit[Lights.MELONS.ordinal()] = true;
                                m_lit[Lights.MELONWIN.ordinal()] = true;
                            } else if (m_won == Lights.FIFTY.ordinal()) {
                                m_lit[Lights.BELLS.ordinal()] = true;
                                m_lit[Lights.BELLSWIN.ordinal()] = true;
                            } else if (m_won == Lights.TWENTYFIVE.ordinal()) {
                                m_lit[Lights.GRAPES.ordinal()] = true;
                                m_lit[Lights.GRAPESWIN.ordinal()] = true;
                            } else if (m_won == Lights.FIFTEEN.ordinal()) {
                                m_lit[Lights.PEARS.ordinal()] = true;
                                m_lit[Lights.PEARSWIN.ordinal()] = true;
                            } else if (m_won == Lights.TEN.ordinal()) {
                                m_lit[Lights.PLUMS.ordinal()] = true;
                                m_lit[Lights.PLUMSWIN.ordinal()] = true;
                            } else if (m_won == Lights.EIGHT.ordinal()) {
                                m_lit[Lights.ORANGES.ordinal()] = true;
                                m_lit[Lights.ORANGESWIN.ordinal()] = true;
                            } else if (m_won == Lights.FOUR.ordinal()) {
                                m_lit[Lights.LEMONS.ordinal()] = true;
                                m_lit[Lights.LEMONSWIN.ordinal()] = true;
                            } else if (m_won == Lights.TWO.ordinal()) {
                                m_lit[Lights.ANYPAIR.ordinal()] = true;
                                m_lit[Lights.ANYPAIRWIN.ordinal()] = true;
                            }
                        }
                        m_lit[m_won] = true;

                        if (m_won < Lights.ONEHUNDRED.ordinal())
                            m_lit[m_won + 1] = true;
                    }
                }
                break;

            // Stop-a-win pause: cancel collects the line on show; otherwise, after about a second
            // (timer2 gains 10 a second), the next steered spin starts. With no spins left,
            // collection is forced.
            case STOPPAWINWAIT:
                if (timer == 0)
                {
                    if (m_lit[Lights.CANCEL.ordinal()])
                        m_lit[Lights.CANCEL.ordinal()] = false;
                    else
                        m_lit[Lights.CANCEL.ordinal()] = true;
                }

                if (m_cancelpressed || m_counter == 0)
                {
                    m_cancelpressed = false;

                    if (m_sound)
                        m_playing = m_sounds[8].play();

                    m_gamestate = GameStates.CASHWIN;

                    m_buttonson[0].setRegion(0, 1760, 96, 64);
                    m_buttonsoff[0].setRegion(0, 1824, 96, 64);
                    m_buttonson[4].setRegion(288, 1760, 96, 64);
                    m_buttonsoff[4].setRegion(288, 1824, 96, 64);

                    // All reels stopped on m_target, so the third reel decides the rung, as it
                    // does after a normal spin.
                    if (m_reelfruits[1][m_reel[1].count] != m_reelfruits[2][m_reel[2].count])
                        m_won =Lights.TWO.ordinal();
                    else
                    if (m_reelfruits[2][m_reel[2].count] == Fruits.LEMON)
                        m_won = Lights.FOUR.ordinal();
                    else {
                        if (m_reelfruits[2][m_reel[2].count] == Fruits.ORANGE)
                            m_won = Lights.EIGHT.ordinal();
                        else {
                            if (m_reelfruits[2][m_reel[2].count] == Fruits.PLUM)
                                m_won = Lights.TEN.ordinal();
                            else {
                                if (m_reelfruits[2][m_reel[2].count] == Fruits.PEAR)
                                    m_won = Lights.FIFTEEN.ordinal();
                                else {
                                    if (m_reelfruits[2][m_reel[2].count] == Fruits.GRAPES)
                                        m_won = Lights.TWENTYFIVE.ordinal();
                                    else {
                                        if (m_reelfruits[2][m_reel[2].count] == Fruits.BELL)
                                            m_won = Lights.FIFTY.ordinal();
                                        else {
                                            if (m_reelfruits[2][m_reel[2].count] == Fruits.MELON) {
                                                m_won = Lights.ONEHUNDRED.ordinal();
                                                if (!m_trophies[4]) {
                                                    m_trophies[4] = true;
                                                    m_trophyalert = 5;
                                                    if (m_sound)
                                                        m_playing = m_sounds[14].play();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    m_lit[m_won] = true;

                    if (m_won > Lights.ONEHUNDRED.ordinal())
                        m_lit[m_won - 1] = true;

                    for (i = Lights.MELONS.ordinal(); i < Lights.LIGHTCOUNT.ordinal(); i++)
                        m_lit[i] = false;

                    if (m_won == Lights.ONEHUNDRED.ordinal()) {
                        m_lit[Lights.MELONS.ordinal()] = true;
                        m_lit[Lights.MELONWIN.ordinal()] = true;
                    }
                    else
                    {
                        if (m_won == Lights.FIFTY.ordinal())
                        {
                            m_lit[Lights.BELLS.ordinal()] = true;
                            m_lit[Lights.BELLSWIN.ordinal()] = true;
                        }
                        else
                        {
                            if (m_won == Lights.TWENTYFIVE.ordinal())
                            {
                                m_lit[Lights.GRAPES.ordinal()] = true;
                                m_lit[Lights.GRAPESWIN.ordinal()] = true;
                            }
                            else
                            {
                                if (m_won == Lights.FIFTEEN.ordinal())
                                {
                                    m_lit[Lights.PEARS.ordinal()] = true;
                                    m_lit[Lights.PEARSWIN.ordinal()] = true;
                                }
                                else
                                {
                                    if (m_won == Lights.TEN.ordinal())
                                    {
                                        m_lit[Lights.PLUMS.ordinal()] = true;
                                        m_lit[Lights.PLUMSWIN.ordinal()] = true;
                                    }
                                    else
                                    {
                                        if (m_won == Lights.EIGHT.ordinal())
                                        {
                                            m_lit[Lights.ORANGES.ordinal()] = true;
                                            m_lit[Lights.ORANGESWIN.ordinal()] = true;
                                        }
                                        else
                                        {
                                            if (m_won == Lights.FOUR.ordinal())
                                            {
                                                m_lit[Lights.LEMONS.ordinal()] = true;
                                                m_lit[Lights.LEMONSWIN.ordinal()] = true;
                                            }
                                            else
                                            {
                                                if (m_won == Lights.TWO.ordinal())
                                                {
                                                    m_lit[Lights.ANYPAIR.ordinal()] = true;
                                                    m_lit[Lights.ANYPAIRWIN.ordinal()] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                timer2 += 10 * deltaTime;

                if (timer2 > 10) {
                    timer2 = 0;
                    m_target = Pickawin();
                    for (i = 0; i < 3; i++)
                        m_reel[i].spins = i + 24;
                    m_lit[Lights.CANCEL.ordinal()] = true;
                    m_gamestate = GameStates.STOPPAWINMOVE;
                }
                break;

            // Stop-a-win spin: all three reels are steered onto the same m_target, giving a triple
            // of that fruit, and each finished spin uses up one count.
            case STOPPAWINMOVE:
                spinning = 0;
                for (i = 0; i < 3; i++) {
                    if (m_reel[i].spins > 0) {
                        spinning = m_reel[i].move(reelVelocity, deltaTime);
                        m_reel[i].updateTexture();
                        int next = m_reel[i].count - 1;
                        if (next < 0)
                            next = 21;
                        if (m_reelfruits[i][next] != m_target) {
                            if (m_reel[i].spins == 1)
                                m_reel[i].spins = 2;
                        }
                    }
                }

                if (spinning == 0) {
                    m_counter--;

                    // Turns off the light of the spin just used.
                    m_lit[Lights.SPINS1.ordinal() + m_counter] = false;
                    m_gamestate = GameStates.STOPPAWINWAIT;
                    timer2 = 0;
                }

                break;

            // Chase spin: every reel turns the same number of steps, and on reel 0's last step the
            // incoming row is checked for cherries.
            case CHERRYCHASEMOVE:
                spinning = 0;
                int cherries = 0;
                if (m_reel[0].spins == 1){
                    for (i = 0; i < 3; i++) {
                        int next = m_reel[i].count - 1;
                        if (next < 0)
                            next = 21;
                        if (m_reelfruits[i][next] == Fruits.CHERRY)
                            cherries++;
                    }

                    // If the incoming row does not hold exactly one cherry, every reel gets two
                    // more steps and the check repeats.
                    if (cherries != 1) {
                        for (i = 0; i < 3; i++)
                            m_reel[i].spins = 2;
                        // When reels 0 and 2 sit at the same index they show the same symbol,
                        // because they share a strip; giving reel 2 one step instead of two
                        // separates them.
                        if (m_reel[0].count == m_reel[2].count)
                            m_reel[2].spins = 1;
                    }
                }

                for (i = 0; i < 3; i++) {
                    if (m_reel[i].spins > 0) {
                        spinning = m_reel[i].move(reelVelocity, deltaTime);
                        m_reel[i].updateTexture();
                    }
                }
                // All reels have stopped, so the game waits for a hold press.
                if (spinning == 0) {
                    if (m_sound)
                        m_playing = m_sounds[0].play();
                    m_gamestate = GameStates.CHERRYCHASEWAIT;
                    timer2 = 0;
                }
                break;

            // Chase choice: the holds and the next rung blink, and the player must press the hold
            // under the cherry before time runs out.
            case CHERRYCHASEWAIT:

                if (timer == 0) {
                    if (m_lit[Lights.HOLD1.ordinal()]) {
                        m_lit[Lights.HOLD1.ordinal()] = false;
                        m_lit[Lights.HOLD2.ordinal()] = false;
                        m_lit[Lights.HOLD3.ordinal()] = false;
                        m_lit[m_won - 1] = false;
                    } else {
                        m_lit[Lights.HOLD1.ordinal()] = true;
                        m_lit[Lights.HOLD2.ordinal()] = true;
                        m_lit[Lights.HOLD3.ordinal()] = true;
                        m_lit[m_won - 1] = true;
                    }
                }

                if (m_holdpressed > 0) {

                    int r = m_holdpressed - 1;

                    m_holdpressed = 0;

                    // Right reel: the win climbs a rung, and the chase ends at ONEHUNDRED or when
                    // no chase spins remain. Wrong reel: the current rung is collected.
                    if (m_reelfruits[r][m_reel[r].count] == Fruits.CHERRY) {

                        if (m_sound)
                            m_playing = m_sounds[8].play();

                        m_won--;
                        m_lit[m_won] = true;
                        m_lit[m_won + 1] = false;

                        if (m_counter == 0 || m_won == Lights.ONEHUNDRED.ordinal())
                            m_gamestate = GameStates.CASHWIN;
                        else
                            m_gamestate = GameStates.CHERRYCHASEMOVE;

                    } else {

                        if (m_sound)
                            m_playing = m_sounds[6].play();
                        m_gamestate = GameStates.CASHWIN;
                    }

                } else {

                    // Times out after m_won - 26 units, with timer2 gaining 20 a second: 12 units
                    // (0.6 s) at TWO, 6 at FIFTY. A timeout keeps the current rung and uses up one
                    // chase spin.
                    timer2 += 20 * deltaTime;

                    if (timer2 > m_won - 26) {
                        if (m_sound)
                            m_playing = m_sounds[6].play();
                        timer2 = 0;
                        if (m_counter == 0)
                            m_gamestate = GameStates.CASHWIN;
                        else
                            m_gamestate = GameStates.CHERRYCHASEMOVE;
                    }
                }

                // Next chase spin: every reel gets 4 to 20 steps, and one chase spin is used.
                if (m_gamestate == GameStates.CHERRYCHASEMOVE)
                {
                    m_lit[Lights.HOLD1.ordinal()] = true;
                    m_lit[Lights.HOLD2.ordinal()] = true;
                    m_lit[Lights.HOLD3.ordinal()] = true;
                    m_lit[m_won - 1] = false;

                    m_counter--;

                    j = MathUtils.random(0, 16) + 4;

                    for (i = 0; i < 3; i++) {
                        m_reel[i].spins = j;
                    }
                }

                // Ending the chase: the holds get their default faces, cancel and start get the
                // gamble faces, and the paytable shows the row of the rung reached. ONEHUNDRED
                // earns trophies 4 and 7, and the alert shows the later one.
                if (m_gamestate == GameStates.CASHWIN)
                {
                    m_buttonson[0].setRegion(0, 1760, 96, 64);
                    m_buttonsoff[0].setRegion(0, 1824, 96, 64);
                    m_buttonson[4].setRegion(288, 1760, 96, 64);
                    m_buttonsoff[4].setRegion(288, 1824, 96, 64);

                    for (i = 1; i < 4; i++)
                    {
                        j = Lights.CANCEL.ordinal() + i;
                        m_buttonson[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y + 864, m_position[j].width, m_position[j].height);
                        m_buttonsoff[i] = new TextureRegion(texture, m_position[j].x, m_position[j].y, m_position[j].width, m_position[j].height);
                    }

                    m_lit[Lights.HOLD1.ordinal()] = false;
                    m_lit[Lights.HOLD2.ordinal()] = false;
                    m_lit[Lights.HOLD3.ordinal()] = false;

                    for (i = Lights.MELONS.ordinal(); i < Lights.LIGHTCOUNT.ordinal(); i++)
                        m_lit[i] = false;


                    if (m_won == Lights.ONEHUNDRED.ordinal())
                    {
                        if (!m_trophies[4]) {
                            m_trophies[4] = true;
                            m_trophyalert = 5;
                            if (m_sound)
                                m_playing = m_sounds[14].play();
                        }
                        if (!m_trophies[7]) {
                            m_trophies[7] = true;
                            m_trophyalert = 8;
                            if (m_sound)
                                m_playing = m_sounds[14].play();
                        }
                        m_lit[Lights.MELONS.ordinal()] = true;
                        m_lit[Lights.MELONWIN.ordinal()] = true;
                        // These break statements leave the whole switch, not just the if chain.
                        break;
                    }
                    if (m_won == Lights.FIFTY.ordinal())
                    {
                        m_lit[Lights.BELLS.ordinal()] = true;
                        m_lit[Lights.BELLSWIN.ordinal()] = true;
                        break;
                    }
                    if (m_won == Lights.TWENTYFIVE.ordinal())
                    {
                        m_lit[Lights.GRAPES.ordinal()] = true;
                        m_lit[Lights.GRAPESWIN.ordinal()] = true;
                        break;
                    }
                    if (m_won == Lights.FIFTEEN.ordinal())
                    {
                        m_lit[Lights.PEARS.ordinal()] = true;
                        m_lit[Lights.PEARSWIN.ordinal()] = true;
                        break;
                    }
                    if (m_won == Lights.TEN.ordinal())
                    {
                        m_lit[Lights.PLUMS.ordinal()] = true;
                        m_lit[Lights.PLUMSWIN.ordinal()] = true;
                        break;
                    }
                    if (m_won == Lights.EIGHT.ordinal())
                    {
                        m_lit[Lights.ORANGES.ordinal()] = true;
                        m_lit[Lights.ORANGESWIN.ordinal()] = true;
                        break;
                    }
                    if (m_won == Lights.FOUR.ordinal())
                    {
                        m_lit[Lights.LEMONS.ordinal()] = true;
                        m_lit[Lights.LEMONSWIN.ordinal()] = true;
                        break;
                    }
                    if (m_won == Lights.TWO.ordinal())
                    {
                        m_lit[Lights.ANYPAIR.ordinal()] = true;
                        m_lit[Lights.ANYPAIRWIN.ordinal()] = true;
                    }
                }
                break;
			// SUSPENDED and any other state without a case does nothing.
			default:
				break;
		}

        // Drains one unit of queued winnings into the bank per tick, about six a second at 60 fps.
        // With m_premium set, each unit drops a coin, and every other unit plays the payout sound.
        // Bank totals above 99, 499, 999 and 9998 award trophies 0 to 3.
        if (m_wincount > 0 && timer == 0) {
            m_wincount--;
            m_winbank++;

            if (m_premium)
                 coinTray.spawnCoin(MathUtils.random(0,3));

            if (m_wincount % 2 == 0 && m_sound)
                m_playing = m_sounds[7].play();

            if (m_winbank > 99 && !m_trophies[0]) {
                m_trophies[0] = true;
                m_trophyalert = 1;
                if (m_sound)
                    m_playing = m_sounds[14].play();
            }
            if (m_winbank > 499 && !m_trophies[1]) {
                m_trophies[1] = true;
                m_trophyalert = 2;
                if (m_sound)
                    m_playing = m_sounds[14].play();
            }
            if (m_winbank > 999 && !m_trophies[2]) {
                m_trophies[2] = true;
                m_trophyalert = 3;
                if (m_sound)
                    m_playing = m_sounds[14].play();
            }
            if (m_winbank > 9998 && !m_trophies[3]) {
                m_trophies[3] = true;
                m_trophyalert = 4;
                if (m_sound)
                    m_playing = m_sounds[14].play();
            }
        }

		// Drawing uses the camera set up in resize. World y runs upward, the cabinet image fills y
		// 96 to 960, and the tray or logo fills the strip below it.
		spriteBatch.begin();
        spriteBatch.setColor(Color.WHITE);
        spriteBatch.enableBlending();
        // Without premium the logo covers the tray; the upgrade overlay shows the tray and coins
        // instead.
        if (!m_premium && !m_upgrade) {
            spriteBatch.draw(logo, 0, 0);
        } else {
            spriteBatch.draw(tray2, 0, 18);
            coinTray.render(spriteBatch, m_currency, deltaTime);
            spriteBatch.draw(tray1, 0, 82);
            spriteBatch.draw(tray3, 0, 0);
        }
        // The cabinet image is opaque, so blending stays off for it, the currency overlays, the
        // reels and the LEDs.
        spriteBatch.disableBlending();
        spriteBatch.draw(bgrnd, 0, 96);

        if (m_currency == 1) {
            spriteBatch.draw(euroLadder, 489, 419);
            spriteBatch.draw(euroBoard1, 206, 116);
            spriteBatch.draw(euroBoard2, 518, 115);
        }

        if (m_currency == 2) {
            spriteBatch.draw(poundLadder, 489, 419);
            spriteBatch.draw(poundBoard1, 206, 116);
            spriteBatch.draw(poundBoard2, 518, 115);
        }

		spriteBatch.draw(m_reel[0].reelTex, m_reel[0].left, Reel.bottom);
		spriteBatch.draw(m_reel[1].reelTex, m_reel[1].left, Reel.bottom);
		spriteBatch.draw(m_reel[2].reelTex, m_reel[2].left, Reel.bottom);

        // updateLED rewrites the shared digits array, so each readout is drawn right after its own
        // update. Credits show no sign glyph, while the bank shows one.
        updateLED(m_credits, false);

        for (i = 0; i < 5; i++)
            spriteBatch.draw(digits[i], i*20 + 506, 704);


        updateLED(m_winbank, true);

        for (i = 0; i < 5; i++)
            spriteBatch.draw(digits[i], i*20 + 506, 860);

        spriteBatch.enableBlending();

        for (i = 0; i < Lights.LIGHTCOUNT.ordinal(); i++) {
            // Converts the top-down y in m_position to the draw y, 960 - y - height. START (y 556,
            // height 64) is drawn at 340.
            int ypos = 864 - m_position[i].y + 96 - m_position[i].height;
            if (i >= Lights.CANCEL.ordinal() && i <= Lights.START.ordinal()) {
                j = i - Lights.CANCEL.ordinal();
                if (m_lit[i])
                    spriteBatch.draw(m_buttonson[j], m_position[i].x, ypos);
                else
                    spriteBatch.draw(m_buttonsoff[j], m_position[i].x, ypos);
            } else {
                if (m_lit[i])
                    spriteBatch.draw(m_lightson[i], m_position[i].x, ypos);
            }
        }

		for (i = 0; i < 3; i++)
		{
            // Dimmed reels get two full shadows, and every reel gets the top and bottom shading.
            if (m_reel[i].dimmed) {
                spriteBatch.draw(shad, m_reel[i].left - 1, 554);
                spriteBatch.draw(shad, m_reel[i].left - 1, 438);
            }

			spriteBatch.draw(shadd, m_reel[i].left - 1, 586);
			spriteBatch.draw(shadu, m_reel[i].left - 1, 438);
		}

        // At m_fwa == 1, fireworks keep rendering until Fireworks.render returns false. Above 1,
        // the count drops each frame while spawning continues below.
        if (m_fwa > 0)
        {
            if (!Fireworks.render(spriteBatch, deltaTime) && m_fwa == 1)
                m_fwa = 0;
            if (m_fwa > 1)
                m_fwa--;
        }

        // The hint bubble pulses between 0.4 and about 0.9 alpha at 0.5 a second, snapping to 1 at
        // the top, until m_help becomes odd.
        if (m_help % 2 == 0) {
            if (m_fadeDown) {
                m_alpha -= deltaTime/2;
                if (m_alpha < 0.4) {
                    m_alpha = 0.4f;
                    m_fadeDown = false;
                }
            } else {
                m_alpha += deltaTime/2;
                if (m_alpha > 0.9) {
                    m_alpha = 1f;
                    m_fadeDown = true;
                }
            }
            spriteBatch.setColor(1f, 1f, 1f, m_alpha);
            spriteBatch.draw(txtbubble, 180, 750, 280, 206);
            spriteBatch.draw(txtarrowright, 452, 920);
            font.draw(spriteBatch, str1, 210, 920);
            font.draw(spriteBatch, str2, 210, 850);
            spriteBatch.setColor(1f, 1f, 1f, 1f);
        }

        if (m_cheated) {
            font2.setColor(1f, 1f, 1f, 1f);
            font2.drawMultiLine(spriteBatch, "Cheat Mode", 32,944,160, BitmapFont.HAlignment.LEFT);
        }

        // Trophy alert: shows trophy n's image, its title and description from row 3 of m_eggtxt,
        // and either the rate prompt or the upgrade prompt, chosen by m_rate.
        if (m_trophyalert > 0) {
            spriteBatch.draw(black, 40, 412, 560, 268);
            font.drawMultiLine(spriteBatch, "New Achievment!", 60, 680, 520, BitmapFont.HAlignment.CENTER);
            font.drawMultiLine(spriteBatch, "x", 570, 690, 20, BitmapFont.HAlignment.CENTER);
            int n = m_trophyalert - 1;
            int ach = n * 3;
            spriteBatch.draw(trophies[n], 64, 520);
            font2.setColor(1f, 1f, 1f, 1f);
            font2.drawMultiLine(spriteBatch, m_eggtxt[3][ach], 192, 590, 430, BitmapFont.HAlignment.LEFT);
            font2.drawMultiLine(spriteBatch, m_eggtxt[3][ach + 1], 192, 560, 430, BitmapFont.HAlignment.LEFT);
            if (m_rate == 0) {
                spriteBatch.draw(ratebtn, 490, 424);
                font2.drawMultiLine(spriteBatch, "Please take a moment to rate", 60, 486, 408, BitmapFont.HAlignment.RIGHT);
                font2.drawMultiLine(spriteBatch, "this game on the Play Store:", 60, 456, 408, BitmapFont.HAlignment.RIGHT);
            } else {
                spriteBatch.draw(upgradebtn, 450, 424);
                font2.drawMultiLine(spriteBatch, "Get premium, remove adverts", 40, 486, 380, BitmapFont.HAlignment.RIGHT);
                font2.drawMultiLine(spriteBatch, "and see your wins pour out:", 40, 456, 380, BitmapFont.HAlignment.RIGHT);
            }
        }

        if (m_instruct) {

            spriteBatch.draw(black, 40, 40, 560, 880);

            font.drawMultiLine(spriteBatch, "Instructions", 60, 900, 520, BitmapFont.HAlignment.CENTER);

            // Draws all 23 instruction lines, 30 units apart, starting at y 800.
            for (i = 0; i < 23; i++) {
                font2.drawMultiLine(spriteBatch, m_eggtxt[2][i], 60, 800 - (i * 30), 520, BitmapFont.HAlignment.CENTER);
            }
        }

        if (m_titles) {

            spriteBatch.draw(black, 40, 40, 560, 880);

            font.drawMultiLine(spriteBatch, "Credits", 60, 900, 520, BitmapFont.HAlignment.CENTER);

            for (i = 0; i < 20; i++) {
                font2.drawMultiLine(spriteBatch, m_eggtxt[1][i], 60, 800 - (i * 30), 520, BitmapFont.HAlignment.CENTER);
            }
        }

        if (m_achieve) {

            spriteBatch.draw(black, 40, 40, 560, 880);

            font.drawMultiLine(spriteBatch, "Achievements", 60, 900, 520, BitmapFont.HAlignment.CENTER);

            // 23 lines, three per trophy, with the image drawn on each title line. Earned trophies
            // get full text; the rest get faded text and the locked image.
            for (i = 0; i < 23; i++) {

                int n = i / 3;

                if (m_trophies[n]) {
                    if (i % 3 == 0)
                        spriteBatch.draw(trophies[n], 64, 732 - i * 30);
                    font2.setColor(1f, 1f, 1f, 1f);
                }
                else
                {
                    if (i % 3 == 0)
                        spriteBatch.draw(trophies[8], 64, 732 - i * 30);
                    font2.setColor(1f, 1f, 1f, 0.2f);
                }
                font2.drawMultiLine(spriteBatch, m_eggtxt[3][i], 192, 800 - (i * 30), 430, BitmapFont.HAlignment.LEFT);
            }

            font2.setColor(1f, 1f, 1f, 1f);
        }

        if (m_upgrade) {
            spriteBatch.draw(black, 40, 412, 560, 268);

            font.drawMultiLine(spriteBatch, "Remove Adverts", 60, 680, 520, BitmapFont.HAlignment.CENTER);

            font2.setColor(1f, 1f, 1f, 1f);
            font2.drawMultiLine(spriteBatch, "By upgrading to Cherry Chaser +", 60, 590, 520, BitmapFont.HAlignment.CENTER);
            font2.drawMultiLine(spriteBatch, "- See winnings cascade", 64, 516, 408, BitmapFont.HAlignment.LEFT);
            font2.drawMultiLine(spriteBatch, "- Add Euros and Pounds", 64, 486, 408, BitmapFont.HAlignment.LEFT);
            font2.drawMultiLine(spriteBatch, "- Remove all adverts", 64, 456, 408, BitmapFont.HAlignment.LEFT);

            spriteBatch.draw(upgradebtn, 424, 440);

            // While the upgrade overlay is up, a coin drops on each tick.
            if (timer == 0) {
                coinTray.spawnCoin(MathUtils.random(0, 3));
            }
        }

        spriteBatch.setColor(1f, 1f, 1f, 1f);

        // Sequences 1 and 2 scroll their 20 lines up the screen.
        if (m_egg > 0 && m_egg < 3) {

            spriteBatch.draw(black, 40, 40, 560, 880);

            // m_eggtimer and m_eggy are ints, so each compound add keeps the truncated sum. At 60
            // fps the timer gains 1 a frame, adding a line every 33 frames, and lines rise 3 units
            // a frame from y 100.
            m_eggtimer += (deltaTime * 100);
            if (m_eggtimer > 32) {
                if (m_eggline < 20){
                    m_eggy[m_eggline] = 100;
                    m_eggline++;
                }
                m_eggtimer = 0;
            }

            int eggno = m_egg - 1;

            for (int tl = 0; tl < m_eggline; tl++) {
                // Lines outside the range 100 to 896 are parked at 0 and skipped.
                if (m_eggy[tl] >= 100 && m_eggy[tl] <= 896) {
                    font.drawMultiLine(spriteBatch, m_eggtxt[eggno][tl], 60, m_eggy[tl], 520, BitmapFont.HAlignment.CENTER);
                    m_eggy[tl] += (200 * deltaTime);
                }
                else m_eggy[tl] = 0;
            }

            // When the last line passes the top, the sequence ends and any open overlay closes.
            if (m_eggy[19] > 896) {
                m_egg = 0;
                m_eggline = 0;
                m_eggy[19] = 0;
                m_instruct = false;
                m_titles = false;
                m_achieve = false;
            }
        }


		spriteBatch.end();

        // Spawns fireworks after the batch ends. The final frame (m_fwa == 2) uses boom sound 19
        // and a count of 1; earlier frames use bang sound 1 and the remaining count.
        if (m_fwa > 1)
        {
            if (m_fwa == 2)
                Fireworks.spawn(m_vibrate, m_sound, m_sounds[19], 1, deltaTime);
            else
                Fireworks.spawn(m_vibrate, m_sound, m_sounds[1], m_fwa, deltaTime);
        }

        // These are applied after drawing and cleared at once. 8 starts a one-spin stop-a-win on
        // MELON, 7 sets 9999 credits, 6 fills the grid and awards every feature, 5 queues 500 in
        // winnings, and 4 and 3 show 500 frames of fireworks with other sprites.
        if (m_egg == 8)
        {
            m_gamestate = GameStates.STOPPAWINMOVE;
            m_target = Fruits.MELON;
            for (i = 2; i >= 0; i--)
                m_reel[i].spins = 22;
            m_counter = 1;
            m_egg = 0;
        }
        if (m_egg == 7)
        {
            m_credits = 9999;
            m_egg = 0;
        }
        if (m_egg == 6)
        {
            for (i = 2; i >= 0; i--) {
                for (j = 2; j >= 0; j--) {
                    m_cherries[i][j] = true;
                    m_lit[Lights.CHERRYTL.ordinal() + (i * 3 + j)] = m_cherries[i][j];
                }
            }

            m_nudge = true;
            m_stoppa = true;
            m_cherry = true;
            m_steppa = true;
            m_winspin = true;

            currlight = Lights.NUDGEWIN.ordinal();
            if (m_sound)
                m_playing = m_sounds[3].play();

            m_buttonson[0].setRegion(0, 1760, 96, 64);
            m_buttonsoff[0].setRegion(0, 1824, 96, 64);
            m_egg = 0;
        }
        if (m_egg == 5)
        {
            m_wincount = 500;
            m_egg = 0;
        }
        if (m_egg == 4)
        {
            m_fwa = 500;
            Fireworks.loadSprites(prtcls[1], prtcls[0]);
            m_egg = 0;
        }
        if (m_egg == 3)
        {
            m_fwa = 500;
            Fireworks.loadSprites(prtcls[2], prtcls[0]);
            m_egg = 0;
        }
    }


    /**
     * Fits a 640-wide world to the screen. Screens taller than 3:2 get more world height (1080 by
     * 2160 gives 1280), and the extra space shows above the cabinet. Wider screens stretch a 640
     * by 960 world. The translate puts the world origin at the bottom-left corner.
     */
    @Override
    public void resize(int width, int height) {
        float graphicsHeight = Gdx.graphics.getHeight();
        float graphicsWidth = Gdx.graphics.getWidth();

        float graphicsRatio = graphicsHeight / graphicsWidth;

        float theHeight = 640.0f * graphicsRatio;
        if (graphicsRatio < 1.5f)
            theHeight = 960.0f;

        camera = new OrthographicCamera(640.0f, theHeight);
        camera.translate(320.0f, theHeight/2, 0);
        camera.update();

        spriteBatch.getProjectionMatrix().set(camera.projection);
        spriteBatch.getTransformMatrix().set(camera.view);
    }

    /**
     * Parks the machine in SUSPENDED and remembers the state it was in.
     */
    @Override
    public void pause() {
        m_prevstate = m_gamestate;
        m_gamestate = GameStates.SUSPENDED;
    }

    /**
     * Restores the state saved by pause.
     */
    @Override
    public void resume() {
        m_gamestate = m_prevstate;
    }

    /**
     * Frees the GPU and audio resources, then saves and waits for the save thread so the data is
     * flushed before exit.
     */
    @Override
    public void dispose() {
        texture.dispose();
        for (int i = 0; i < 20; i++)
            m_sounds[i].dispose();
        font.dispose();
        font2.dispose();
        spriteBatch.dispose();
        SaveState();
        try {
            if (m_saving != null)
                m_saving.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Catches BACK while an overlay or alert is open, so that keyUp can close it.
     */
    @Override
    public boolean keyDown(int keycode) {
        if (keycode == Input.Keys.BACK && (m_instruct || m_titles || m_achieve ||
                m_upgrade || m_trophyalert > 0))
            Gdx.input.setCatchBackKey(true);
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * BACK closes the overlays. Closing the upgrade panel returns to layout 0 and turns every
     * light off through setLights. Closing an alert flips the prompt: rate 0 without premium
     * becomes 1, and anything else becomes 0.
     */
    @Override
    public boolean keyUp(int keycode) {
        boolean handled = true;
        if (keycode == Input.Keys.BACK && (m_instruct || m_titles || m_achieve ||
                m_upgrade || m_trophyalert > 0))
        {
            m_instruct = false;
            m_titles = false;
            m_achieve = false;
            if (m_upgrade) {
                m_upgrade = false;
                m_currency = 0;
                setLights();
            }
            if (m_trophyalert > 0) {
                m_trophyalert = 0;
                if (m_rate == 0 && !m_premium)
                    m_rate = 1;
                else
                    m_rate = 0;
            }
            Gdx.input.setCatchBackKey(false);
        } else
            handled = false;
        return handled;
    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    /**
     * Maps the tap to the 640 by 960 virtual screen and sets the press flag of any button hit;
     * render acts on the flags. Any tap also ends scrolling text and closes the instruction,
     * credit and achievement overlays.
     */
    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        boolean btnpress = false;
        m_egg = 0;
        m_instruct = false;
        m_achieve = false;
        m_titles = false;
        float graphicsHeight = Gdx.graphics.getHeight();
        float graphicsWidth = Gdx.graphics.getWidth();

        float graphicsRatio = graphicsHeight / graphicsWidth;

        int tb = 0;

        // On screens taller than 3:2, the band above the cabinet is removed from the top before
        // scaling. For 1080 by 2160, tb is 540 and both scales are 1.6875, so a tap at (540, 1000)
        // maps to (320, 272).
        if (graphicsRatio > 1.5f)
            tb = (int)(graphicsHeight - (1.5f * graphicsWidth));

        float scaleX = (graphicsWidth / 640.0f);
        float scaleY = ((graphicsHeight - tb) / 960.0f);

        int gx = (int) (x / scaleX);
        int gy = (int) ((y - tb) / scaleY);

        // The alert panel's button opens a store page through fetchURL. With m_premium set, the
        // rate button opens a different listing.
        if (m_trophyalert > 0) {
            if (m_rate == 0) {
                if (new Rect(490, 424, 96, 64).Contains(gx, gy, 4)) {
                    if (m_premium)
                        fetchURL.openURL("https://play.google.com/store/apps/details?id=net.weltelix.cherrychaser.plus");
                    else
                        fetchURL.openURL("https://play.google.com/store/apps/details?id=net.weltelix.cherrychaser");
                }
            } else {
                if (new Rect(450, 424, 136, 64).Contains(gx, gy, 4))
                    fetchURL.openURL("https://play.google.com/store/apps/details?id=net.weltelix.cherrychaser.plus");
            }
        }

        if (m_upgrade) {
            if (new Rect(442, 424, 144, 64).Contains(gx, gy, 4))
                fetchURL.openURL("https://play.google.com/store/apps/details?id=net.weltelix.cherrychaser.plus");
        }

        // Flags stay set until touchUp, so a finger held down keeps a press pending for render.
        if (m_position[Lights.COINSLOT.ordinal()].Contains(gx, gy, 4))
        {
            m_playpressed = true;
            btnpress = true;
        }
        if (m_position[Lights.START.ordinal()].Contains(gx, gy, 4))
        {
            m_startpressed = true;
            btnpress = true;
        }
        if (m_position[Lights.CANCEL.ordinal()].Contains(gx, gy, 4))
        {
            m_cancelpressed = true;
            btnpress = true;
        }
        if (m_position[Lights.HOLD1.ordinal()].Contains(gx, gy, 4))
        {
            m_holdpressed = 1;
            btnpress = true;
        }
        if (m_position[Lights.HOLD2.ordinal()].Contains(gx, gy, 4))
        {
            m_holdpressed = 2;
            btnpress = true;
        }
        if (m_position[Lights.HOLD3.ordinal()].Contains(gx, gy, 4))
        {
            m_holdpressed = 3;
            btnpress = true;
        }

        // This extra area counts as a press only for dismissing the alert or the upgrade panel
        // below; it sets no flag.
        Rect r = new Rect(540,260,80,80);
        if (r.Contains(gx, gy, 4))
            btnpress = true;

        // Any button press dismisses an alert or the upgrade panel, with the same side effects as
        // BACK.
        if (btnpress) {
            if (m_trophyalert > 0) {
                m_trophyalert = 0;
                if (m_rate == 0 && !m_premium)
                    m_rate = 1;
                else
                    m_rate = 0;
            }
            if (m_upgrade) {
                m_upgrade = false;
                m_currency = 0;
                setLights();
            }
        }

        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * Releasing the touch clears every press flag, whether or not render has acted on it.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        m_playpressed = false;
        m_startpressed = false;
        m_cancelpressed = false;
        m_holdpressed = 0;

        return true;
    }
}
