/*
 * Each test plays one user-facing job through a Phone on the real activity, then checks the public
 * fields of the CherryChaserHD it returns. startWith seeds MathUtils.random, writes saved
 * preference pairs and starts the phone, so every test begins from a fixed save and a repeatable
 * random sequence. takeFeature, waitFor and stopTheCount build on startWith and on the phone's
 * timed waits and presses. Assertions read game state right after a press or a wait returns, so
 * each result depends on how much time the test has let pass.
 */
package net.weltelix.cherrychaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;

import java.io.OutputStream;
import java.io.PrintStream;

import net.weltelix.cherrychaser.CherryChaserHD.GameStates;
import net.weltelix.cherrychaser.CherryChaserHD.Lights;
import net.weltelix.cherrychaser.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test for each thing the app offers a user, played on the real activity as the start plays it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Whatever the phone reports goes to a null stream, so test runs stay silent.
     */
    final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));

    /** Progress that an earlier game left saved, then the start; play is repeatable. */
    CherryChaserHD startWith(Object... saved) {
        // Seed 1 is set before the start, so the reels and lamps at start-up repeat from run to
        // run; tests that need a particular spin reseed after the start.
        MathUtils.random.setSeed(1);
        SharedPreferences.Editor editor = phone.prefs().edit();
        // The arguments are read as key/value pairs: even places hold String keys and odd places
        // hold Boolean or Integer values. For example ("cred", 5, "hold", true) becomes
        // putInt("cred", 5) and putBoolean("hold", true). An odd count throws on the last key, and
        // any other value type fails the Integer cast.
        for (int i = 0; i < saved.length; i += 2) {
            if (saved[i + 1] instanceof Boolean)
                editor.putBoolean((String) saved[i], (Boolean) saved[i + 1]);
            else
                editor.putInt((String) saved[i], (Integer) saved[i + 1]);
        }
        // commit writes synchronously, so the values are in place before the start reads them.
        editor.commit();
        phone.start();
        return phone.game;
    }

    void presses(String... buttons) {
        for (String button : buttons)
            phone.press(button);
    }

    /** A feature's lamp comes round in the cycle, then Cancel (Collect) takes it. */
    CherryChaserHD takeFeature(String key) {
        // The feature's key is saved as true, with five credits. The 5000 ms wait is the time
        // these tests allow for the lamp cycle to reach that feature before Cancel.
        CherryChaserHD game = startWith("cred", 5, key, true);
        phone.waitMs(5000);
        phone.press("cancel");
        return game;
    }

    /** Watches the machine until it is in that state (30 s at the most). */
    void waitFor(GameStates state) {
        // The loop is capped at 2000 single frames and ends early once the state matches. On
        // timeout it returns silently, so the caller's next assertion is what fails.
        for (int frame = 0; frame < 2000 && phone.game.m_gamestate != state; frame++)
            phone.frames(1);
    }

    /** Presses Cancel while the feature's count goes on. */
    void stopTheCount(GameStates counting) {
        // There are at most 12 presses, 200 ms apart (about 2.4 s). Pressing stops as soon as the
        // machine leaves the counting state, so no extra Cancel reaches the next state.
        for (int press = 0; press < 12 && phone.game.m_gamestate == counting; press++) {
            phone.press("cancel");
            phone.waitMs(200);
        }
    }

    @Test
    public void startOpensTheMachineFullScreenWithTwentyInTheBank() {
        CherryChaserHD game = startWith();
        assertEquals("Cherry Chaser +", phone.activity.getTitle().toString());
        // The flag is tested by mask because other window flags may be set as well.
        assertTrue((phone.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(2048, game.texture.getHeight());
        for (Sound sound : game.m_sounds)
            assertNotNull(sound);
        assertNotNull(game.font2);
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
        assertEquals(20, game.m_winbank);
        assertEquals(0, game.m_credits);
    }

    @Test
    public void coinMovesTenFromTheBankToTheCredits() {
        // The bank holds 25 and no credits are saved. Two coins move 10 each, leaving 20 credits
        // and 5 in the bank. The third coin moves only the 5 that are left (25/0), and the fourth
        // finds an empty bank and changes nothing.
        CherryChaserHD game = startWith("bank", 25);
        presses("coin", "coin");
        assertEquals(20, game.m_credits);
        assertEquals(5, game.m_winbank);
        presses("coin", "coin");
        assertEquals(25, game.m_credits);
        assertEquals(0, game.m_winbank);
    }

    @Test
    public void coinLightsUpThePassiveMachineAndRefillsItsEmptyBank() {
        // With help 1, a bank of 5 and no credits, the machine starts PASSIVE with reel 0 dimmed.
        // A coin then moves the whole 5, because the bank holds less than ten.
        CherryChaserHD game = startWith("help", 1, "bank", 5);
        assertEquals(GameStates.PASSIVE, game.m_gamestate);
        assertEquals(1, phone.reel(0, "dimmed"));
        phone.press("coin");
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
        assertEquals(0, phone.reel(0, "dimmed"));
        assertEquals(5, game.m_credits);

        // Seed 0 is what the test relies on to make all five spins lose. That leaves the bank
        // empty and the machine passive, and the next coin refills the bank to 20 without giving
        // any credits.
        MathUtils.random.setSeed(0);
        for (int spin = 0; spin < 5; spin++) {
            phone.press("start");
            phone.waitMs(4000);
        }
        assertEquals(GameStates.PASSIVE, game.m_gamestate);
        assertEquals(0, game.m_winbank);
        phone.press("coin");
        assertEquals(20, game.m_winbank);
        assertEquals(0, game.m_credits);
    }

    @Test
    public void startSpinsTheReelsForACredit() {
        CherryChaserHD game = startWith();
        // With no credits, Start changes nothing: the state stays GAMEACTIVE and credits stay at
        // 0.
        phone.press("start");
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
        assertEquals(0, game.m_credits);

        phone.press("coin");
        // The counts are taken after the coin and before the paid spin. After the spin, each reel
        // must show a new count with no spins left.
        int[] before = {phone.reel(0, "count"), phone.reel(1, "count"), phone.reel(2, "count")};
        phone.press("start");
        assertEquals(GameStates.SPINNING, game.m_gamestate);
        assertEquals(9, game.m_credits);
        phone.waitMs(4000);
        assertNotEquals(GameStates.SPINNING, game.m_gamestate);
        for (int reel = 0; reel < 3; reel++) {
            assertNotEquals(before[reel], phone.reel(reel, "count"));
            assertEquals(0, phone.reel(reel, "spins"));
        }
    }

    @Test
    public void holdKeepsItsReelStillAndCancelReleasesIt() {
        CherryChaserHD game = startWith("cred", 5);
        // Without the saved "hold" feature, a hold button does not hold.
        phone.press("hold1");
        assertEquals(0, phone.reel(0, "held"));

        game = startWith("cred", 5, "hold", true);
        phone.press("hold1");
        assertEquals(1, phone.reel(0, "held"));
        phone.press("cancel");
        assertEquals(0, phone.reel(0, "held"));
        phone.press("hold2");
        // Reel 1's count is read after hold2. It must be unchanged after the spin, and the spin
        // costs one credit (5 to 4).
        int held = phone.reel(1, "count");
        phone.press("start");
        phone.waitMs(4000);
        assertEquals(held, phone.reel(1, "count"));
        assertEquals(4, game.m_credits);
    }

    @Test
    public void aCollectedWinIsCountedIntoTheBank() {
        CherryChaserHD game = startWith();
        // The reseed comes after the start, so it fixes the next spin, which the test expects to
        // stop on a pair paying TWO.
        MathUtils.random.setSeed(6);
        presses("coin", "start");
        phone.waitMs(4000);
        assertEquals(GameStates.CASHWIN, game.m_gamestate);
        assertEquals(Lights.TWO.ordinal(), game.m_won);
        phone.press("cancel");
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
        phone.waitMs(1000);
        // The default start gives a bank of 20; the coin moves 10 to credits, and the collected 2
        // brings the bank to 12. A wincount of 0 shows the count finished within the second.
        assertEquals(12, game.m_winbank);
        assertEquals(0, game.m_wincount);
    }

    @Test
    public void nudgeFeatureNudgesToTheBestLine() {
        CherryChaserHD game = takeFeature("nudg");
        assertEquals(GameStates.NUDGESELECT, game.m_gamestate);
        // The nudge count is stopped first. Then 8 s are allowed for the nudges to land and make
        // reels 0 and 1 match.
        stopTheCount(GameStates.NUDGESELECT);
        phone.waitMs(8000);
        assertEquals(GameStates.CASHWIN, game.m_gamestate);
        assertEquals(phone.fruit(0), phone.fruit(1));
    }

    @Test
    public void stoppaWinSpinsToWinsAndCancelTakesTheOneShown() {
        CherryChaserHD game = takeFeature("stop");
        assertEquals(GameStates.STOPPAWINMOVE, game.m_gamestate);
        // Cancel counts only once the moving fruit has stopped and the machine is waiting.
        waitFor(GameStates.STOPPAWINWAIT);
        phone.press("cancel");
        assertEquals(GameStates.CASHWIN, game.m_gamestate);
        assertEquals(phone.fruit(0), phone.fruit(1));
    }

    @Test
    public void steppaWinStepsTheOtherReelsToMatchTheChosenOne() {
        CherryChaserHD game = takeFeature("step");
        assertEquals(GameStates.STEPPASELECT, game.m_gamestate);
        phone.press("cancel");
        phone.waitMs(8000);
        assertEquals(GameStates.CASHWIN, game.m_gamestate);
        assertEquals(phone.fruit(0), phone.fruit(1));
    }

    @Test
    public void winSpinsPayEverySpin() {
        CherryChaserHD game = takeFeature("spin");
        assertEquals(GameStates.WINSPINSELECT, game.m_gamestate);
        stopTheCount(GameStates.WINSPINSELECT);
        // m_counter, read once the count has stopped, is taken as the number of win spins. Each
        // spin must pay at least two, so banked plus still-counting must reach 2 × spins.
        int spins = game.m_counter;
        waitFor(GameStates.GAMEACTIVE);
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
        assertTrue(spins > 0 && game.m_winbank + game.m_wincount >= 2 * spins);
    }

    @Test
    public void cherryChaserClimbsTheLadderWithTheHoldUnderTheCherry() {
        CherryChaserHD game = takeFeature("chas");
        assertEquals(GameStates.CHERRYCHASEMOVE, game.m_gamestate);
        waitFor(GameStates.CHERRYCHASEWAIT);
        // This finds the first reel from the left that shows a cherry, falling back to reel 2; the
        // next line checks that guess.
        int reel = phone.fruit(0) == CherryChaserHD.Fruits.CHERRY ? 0 : phone.fruit(1) == CherryChaserHD.Fruits.CHERRY ? 1 : 2;
        assertEquals(CherryChaserHD.Fruits.CHERRY, phone.fruit(reel));
        // Hold buttons are numbered from 1, so reel 0 is "hold1".
        phone.press("hold" + (reel + 1));
        assertEquals(Lights.FOUR.ordinal(), game.m_won);
    }

    @Test
    public void aTrophyShowsAnAlertWhoseRateButtonOpensTheStorePage() {
        CherryChaserHD game = startWith("cred", 5, "bank", 99);
        // Seed 6 repeats the TWO win from aCollectedWinIsCountedIntoTheBank, this time on top of a
        // bank of 99, and collecting it is expected to award trophy 0.
        MathUtils.random.setSeed(6);
        phone.press("start");
        phone.waitMs(4000);
        phone.press("cancel");
        phone.waitMs(1000);
        assertTrue(game.m_trophies[0]);
        assertEquals(1, game.m_trophyalert);
        // The tap is aimed, in screen pixels, at the alert's Rate button.
        phone.tap(538, 456);
        Intent opened = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=net.weltelix.cherrychaser.plus", opened.getDataString());
        // Back both dismisses the alert and clears m_trophyalert.
        phone.back();
        assertEquals(0, game.m_trophyalert);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void optionsMenuOpensScreensAndSwitchesCurrencyVibrateAndSound() {
        CherryChaserHD game = startWith();
        phone.menu("MENU_SOUND");
        phone.menu("CURR_POUND");
        // This is called directly so that item titles and check marks reflect the new settings
        // before they are read.
        phone.activity.onPrepareOptionsMenu(phone.menu);
        assertFalse(game.m_sound);
        assertEquals("Turn on sound", phone.menu.findItem(R.id.MENU_SOUND).getTitle());
        assertEquals("Turn off vibrate", phone.menu.findItem(R.id.MENU_VIBRATE).getTitle());
        // Choosing pound sets currency 2; the progress test shows that euro sets 1.
        assertEquals(2, game.m_currency);
        assertTrue(phone.menu.findItem(R.id.CURR_POUND).isChecked());
        assertFalse(phone.menu.findItem(R.id.CURR_DOLLAR).isChecked());
        phone.menu("MENU_VIBRATE");
        assertFalse(game.m_vibrate);

        phone.menu("MENU_INSTRUCT");
        assertTrue(game.m_instruct);
        // Opening credits closes the instructions, so only one screen is open at a time.
        phone.menu("MENU_CREDITS");
        assertTrue(game.m_titles);
        assertFalse(game.m_instruct);
        phone.menu("MENU_ACHIEVE");
        assertTrue(game.m_achieve);
        // A single tap on the machine closes whichever screen is open.
        phone.tap(320, 300);
        assertFalse(game.m_achieve || game.m_titles || game.m_instruct);
    }

    @Test
    public void easterEggTunesShowTextAndCheatsStopSaving() {
        CherryChaserHD game = startWith("cred", 5, "hold", true);
        // Hold order 3-2-1 twice sets the first easter egg.
        presses("hold3", "hold2", "hold1", "hold3", "hold2", "hold1");
        assertEquals(1, game.m_egg);
        phone.press("cancel");
        // This longer hold sequence turns on cheat mode. The later check that "cred" is still 5
        // after close shows the cheat's 9999 was not saved.
        presses("hold1", "hold3", "hold3", "hold2", "hold1", "hold2", "hold3", "hold1", "hold1");
        assertEquals(9999, game.m_credits);
        assertTrue(game.m_cheated);
        assertTrue(phone.show().contains("Cheat Mode"));
        phone.close();
        assertEquals(5, phone.prefs().getInt("cred", 0));
    }

    @Test
    public void progressIsSavedAndBackOnTheNextStart() {
        CherryChaserHD game = startWith();
        // Reseeding after the start fixes the spin. The coin leaves bank 10 and credits 10, and
        // the spin takes one, so 9 credits are saved.
        MathUtils.random.setSeed(1);
        presses("coin", "start");
        phone.waitMs(4000);
        phone.menu("CURR_EURO");
        // Reel counts are recorded after the spin, before close. The next start must restore them
        // exactly.
        int[] reels = {phone.reel(0, "count"), phone.reel(1, "count"), phone.reel(2, "count")};
        phone.close();
        assertEquals(9, phone.prefs().getInt("cred", 0));

        CherryChaserHD next = startWith();
        // A second start must give a new game object, so the values below come from preferences
        // rather than from memory.
        assertNotEquals(game, next);
        assertEquals(9, next.m_credits);
        assertEquals(10, next.m_winbank);
        assertEquals(1, next.m_currency);
        for (int reel = 0; reel < 3; reel++)
            assertEquals(reels[reel], phone.reel(reel, "count"));
    }

    @Test
    public void backAsksBeforeExitingUnlessAScreenIsOpen() {
        CherryChaserHD game = startWith();
        phone.menu("MENU_CREDITS");
        // With credits open, the first back closes that screen and shows no dialog.
        phone.back();
        assertFalse(game.m_titles);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        phone.back();
        assertEquals("Are you sure you want to exit?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        phone.answer(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(phone.activity.isFinishing());

        // Back, answered positive this time, finishes the activity, and "prem" is then expected in
        // preferences.
        phone.back();
        phone.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.activity.isFinishing());
        assertTrue(phone.prefs().getBoolean("prem", false));
    }

    @Test
    public void pauseSuspendsTheMachineAndResumeCarriesOn() {
        CherryChaserHD game = startWith("cred", 5);
        phone.press("start");
        // Pausing mid-spin suspends the machine, and resuming restores SPINNING; the spin then
        // finishes normally.
        phone.pause();
        assertEquals(GameStates.SUSPENDED, game.m_gamestate);
        phone.resume();
        assertEquals(GameStates.SPINNING, game.m_gamestate);
        phone.waitMs(4000);
        assertNotEquals(GameStates.SPINNING, game.m_gamestate);
    }

    @Test
    public void aTallScreenShowsMoreAboveAndTapsLandOnTheSameButtons() {
        // The size is set before the start. The viewport keeps 640 across and scales its height:
        // 1000 × 640 / 480 ≈ 1333.33. The coin press must still land on its button.
        phone.width = 480;
        phone.height = 1000;
        CherryChaserHD game = startWith();
        assertEquals(1000f * 640 / 480, game.camera.viewportHeight, 0.01f);
        phone.press("coin");
        assertEquals(10, game.m_credits);
    }
}
