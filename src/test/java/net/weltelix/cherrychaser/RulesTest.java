/*
 * Sets machine state directly, through game fields and through reel fields reached by reflection.
 * It then lets phone.waitMs run frames so the game applies one rule, and checks the outcome.
 * Before each test, start seeds random with 1, saves five credits and starts the phone, so game is
 * a running machine with credit. stopAt sets up the last step of a spin and hands the rest to the
 * frame loop; the pay, cherry-grid and nudge tests rely on it, while the gamble, LED, lamp, save
 * and touch tests set fields or call game methods directly.
 */
package net.weltelix.cherrychaser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import net.weltelix.cherrychaser.CherryChaserHD.Fruits;
import net.weltelix.cherrychaser.CherryChaserHD.GameStates;
import net.weltelix.cherrychaser.CherryChaserHD.Lights;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on, each met where the machine applies it. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Phone phone = new Phone(new PrintStream(OutputStream.nullOutputStream()));
    CherryChaserHD game;

    @Before
    public void start() {
        MathUtils.random.setSeed(1);
        phone.prefs().edit().putInt("cred", 5).commit();
        phone.start();
        game = phone.game;
    }

    /**
     * getDeclaredField searches only the reel object's own class, so a misspelled name or a field
     * from a superclass throws NoSuchFieldException.
     */
    void setReel(int reel, String name, int value) throws Exception {
        Object r = game.m_reel[reel];
        Field field = r.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(r, value);
    }

    /** The last step of a spin, which stops the reels with these positions on the win line. */
    void stopAt(int... counts) throws Exception {
        for (int reel = 0; reel < 3; reel++) {
            // Each reel is stored one past the wanted position with one spin left, so its final
            // step lands on the wanted count. The modulo wraps at 22: wanting 21 stores 0, and
            // wanting 3 stores 4.
            setReel(reel, "count", (counts[reel] + 1) % 22);
            setReel(reel, "spins", 1);
        }
        game.m_gamestate = GameStates.SPINNING;
        // 500 ms of frames are enough for the final step and for the line to be scored.
        phone.waitMs(500);
    }

    int indexOf(int reel, Fruits fruit) {
        int i = 0;
        // There is no bound check, so a fruit missing from the reel's strip throws
        // ArrayIndexOutOfBoundsException.
        while (game.m_reelfruits[reel][i] != fruit)
            i++;
        return i;
    }

    @Test
    public void theWinLinePaysPairsAndThreesByFruit() throws Exception {
        // fruits and pays are parallel: three of fruits[i] must pay pays[i]. For example, three
        // melons pay ONEHUNDRED.
        Fruits[] fruits = {Fruits.LEMON, Fruits.ORANGE, Fruits.PLUM, Fruits.PEAR, Fruits.GRAPES, Fruits.BELL, Fruits.MELON};
        Lights[] pays = {Lights.FOUR, Lights.EIGHT, Lights.TEN, Lights.FIFTEEN, Lights.TWENTYFIVE, Lights.FIFTY, Lights.ONEHUNDRED};
        for (int i = 0; i < fruits.length; i++) {
            stopAt(indexOf(0, fruits[i]), indexOf(1, fruits[i]), indexOf(2, fruits[i]));
            assertEquals(fruits[i].name(), pays[i].ordinal(), game.m_won);
            // A win left in CASHWIN is collected, so the next stopAt starts from the plain game
            // state.
            if (game.m_gamestate == GameStates.CASHWIN)
                phone.press("cancel");
        }
        // Lemon, lemon, orange pays TWO and offers the gamble, but lemon, orange, lemon pays
        // nothing. A pair pays here only on reels 0 and 1.
        stopAt(indexOf(0, Fruits.LEMON), indexOf(1, Fruits.LEMON), indexOf(2, Fruits.ORANGE));
        assertEquals(Lights.TWO.ordinal(), game.m_won);
        assertEquals(GameStates.CASHWIN, game.m_gamestate);
        phone.press("cancel");

        stopAt(indexOf(0, Fruits.LEMON), indexOf(1, Fruits.ORANGE), indexOf(2, Fruits.LEMON));
        assertEquals(0, game.m_won);
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
    }

    @Test
    public void cherriesLightTheGridAndEachLineWinsItsFeature() throws Exception {
        // Each row holds the stop positions for one spin. The grid is cleared before every spin,
        // so the feature lamp reached depends on that spin's cherries alone.
        int[][] spins = {{3, 1, 5}, {5, 2, 5}, {3, 3, 3}, {5, 1, 3}};
        Lights[] features = {Lights.NUDGEWIN, Lights.STOPPAWIN, Lights.STEPPAWIN, Lights.WINSPINS};
        for (int i = 0; i < spins.length; i++) {
            game.m_cherries = new boolean[3][3];
            stopAt(spins[i]);
            assertEquals(features[i].ordinal(), game.currlight);
        }
        // These lamp and flag checks are made after all four spins, so they show what the sequence
        // left behind.
        assertTrue(game.m_lit[Lights.CHERRYTL.ordinal()] && game.m_lit[Lights.CHERRYMC.ordinal()]
                && game.m_lit[Lights.CHERRYBR.ordinal()] && !game.m_lit[Lights.CHERRYML.ordinal()]);
        assertTrue(game.m_winspin && !game.m_nudge && !game.m_stoppa);

        game.m_cherries = new boolean[3][3];
        // With a cherry already in grid cell [0][1], the spin (0, 1, 4) is expected to complete
        // the chaser line rather than a feature line.
        game.m_cherries[0][1] = true;
        stopAt(0, 1, 4);
        assertEquals(Lights.CHERRYCH.ordinal(), game.currlight);
        assertTrue(game.m_cherry);
    }

    @Test
    public void nudgesMoveToTheBestLineWithinTheCount() throws Exception {
        stopAt(0, 17, 1);
        // These settings give one nudge, with Cancel already pressed, so the nudge runs at once on
        // the stopped line. The test expects it to bring a melon onto reel 2, paying ONEHUNDRED
        // and trophy 4.
        game.m_counter = 1;
        game.m_lit[Lights.SPINS1.ordinal() + 1] = false;
        game.m_gamestate = GameStates.NUDGESELECT;
        game.m_cancelpressed = true;
        phone.waitMs(3000);
        assertEquals(Fruits.MELON, phone.fruit(2));
        assertEquals(Lights.ONEHUNDRED.ordinal(), game.m_won);
        assertTrue(game.m_trophies[4]);

        // Here one nudge cannot make a win. The machine returns to GAMEACTIVE with LOSE lit, after
        // nudging reel 0 to a melon.
        stopAt(0, 3, 5);
        game.m_counter = 1;
        game.m_gamestate = GameStates.NUDGESELECT;
        game.m_cancelpressed = true;
        phone.waitMs(3000);
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
        assertTrue(game.m_lit[Lights.LOSE.ordinal()]);
        assertEquals(Fruits.MELON, phone.fruit(0));
    }

    /**
     * The lamp just below the win is lit when lit ranks lower, and the one just above when it
     * ranks higher. Start then steps to that lamp. TWO with FOUR lights the upper neighbour (a
     * climb), and TWO with LOSE lights the lower one (a loss). timer2 is reset before the machine
     * enters CASHWIN.
     */
    void offerGamble(Lights won, Lights lit) {
        game.m_won = won.ordinal();
        game.m_lit[won.ordinal() - 1] = lit.ordinal() < won.ordinal();
        game.m_lit[won.ordinal() + 1] = lit.ordinal() > won.ordinal();
        game.timer2 = 0;
        game.m_gamestate = GameStates.CASHWIN;
    }

    @Test
    public void theGambleLadderGoesUpOrLosesAndCancelCollects() {
        offerGamble(Lights.TWO, Lights.FOUR);
        phone.press("start");
        assertEquals(Lights.FOUR.ordinal(), game.m_won);
        assertEquals(GameStates.CASHWIN, game.m_gamestate);
        phone.press("cancel");
        phone.waitMs(1000);
        // The collected FOUR has been counted into the bank within the second. The lost gamble
        // that follows leaves it unchanged at 4.
        assertEquals(4, game.m_winbank);

        offerGamble(Lights.TWO, Lights.LOSE);
        phone.press("start");
        assertEquals(GameStates.GAMEACTIVE, game.m_gamestate);
        phone.waitMs(1000);
        assertEquals(4, game.m_winbank);

        offerGamble(Lights.FIFTY, Lights.ONEHUNDRED);
        phone.press("start");
        assertEquals(Lights.ONEHUNDRED.ordinal(), game.m_won);
        assertTrue(game.m_trophies[6]);
        phone.waitMs(100);
        // 4 already banked plus the 100 won, split between bank and count while counting is still
        // under way after 100 ms.
        assertEquals(104, game.m_wincount + game.m_winbank);
        assertTrue(game.m_fwa > 0);
    }

    int[] led(int amount, boolean sign, int currency) {
        game.m_currency = currency;
        // Each digit's region x divided by 16 gives a glyph index. 0–9 are digits, and 10 fills
        // the unused places, as the cases show. For example, 123 without a sign reads 10, 10, 1,
        // 2, 3, and 123456 is too wide and shows five nines.
        game.updateLED(amount, sign);
        int[] shown = new int[5];
        for (int i = 0; i < 5; i++)
            shown[i] = game.digits[i].getRegionX() / 16;
        return shown;
    }

    @Test
    public void theLedsShowDigitsBlanksAndTheCurrencySign() {
        assertArrayEquals(new int[] {10, 10, 1, 2, 3}, led(123, false, 1));
        assertArrayEquals(new int[] {10, 10, 10, 10, 0}, led(0, false, 0));
        assertArrayEquals(new int[] {9, 9, 9, 9, 9}, led(123456, false, 0));
        assertArrayEquals(new int[] {10, 11, 1, 2, 3}, led(123, true, 0));
        assertArrayEquals(new int[] {10, 10, 10, 11, 7}, led(7, true, 0));
        assertArrayEquals(new int[] {10, 1, 2, 3, 13}, led(123, true, 1));
        assertArrayEquals(new int[] {10, 12, 1, 2, 3}, led(123, true, 2));
        assertArrayEquals(new int[] {11, 1, 2, 3, 4}, led(1234, true, 0));
    }

    void assertLamp(Lights light, int dx, int dy) {
        TextureRegion lamp = game.m_lightson[light.ordinal()];
        // The lit lamp's region must sit at the lamp's position, shifted by dx and by 864 + dy
        // vertically.
        assertEquals(light.name(), game.m_position[light.ordinal()].x + dx, lamp.getRegionX());
        assertEquals(light.name(), game.m_position[light.ordinal()].y + 864 + dy, lamp.getRegionY());
    }

    @Test
    public void eachCurrencyHasItsOwnLadderAndPayTableLamps() {
        // One row per currency gives the shift pairs for the ladder lamps, MELONWIN and BELLSWIN.
        // LOSE and MELONS never shift.
        int[][] shifts = {{0, 0, 0, 0, 0, 0}, {320, 240, 602, 138, 428, 136}, {320, -294, 602, 340, 428, 340}};
        for (int currency = 0; currency < 3; currency++) {
            game.m_currency = currency;
            // setLights must run after m_currency changes, or the lamp regions keep the previous
            // currency's places.
            game.setLights();
            int[] shift = shifts[currency];
            assertLamp(Lights.ONEHUNDRED, shift[0], shift[1]);
            assertLamp(Lights.TWO, shift[0], shift[1]);
            assertLamp(Lights.MELONWIN, shift[2], shift[3]);
            assertLamp(Lights.BELLSWIN, shift[4], shift[5]);
            assertLamp(Lights.LOSE, 0, 0);
            assertLamp(Lights.MELONS, 0, 0);
        }
    }

    @Test
    public void createReadsBackEverySavedKey() {
        // One preference is written for each kind of saved value. "grid21" must come back as
        // m_cherries[2][1] with its lamp lit, and "achi3" as trophy 3 alone.
        phone.prefs().edit().putInt("cred", 7).putInt("bank", 33).putInt("reel0", 4).putInt("reel1", 9).putInt("reel2", 21)
                .putBoolean("grid21", true).putBoolean("hold", true).putBoolean("step", true).putBoolean("vibr", false)
                .putBoolean("soun", false).putInt("help", 1).putInt("rate", 1).putInt("curr", 2).putBoolean("achi3", true).commit();
        phone.start();
        CherryChaserHD next = phone.game;
        assertEquals(7, next.m_credits);
        assertEquals(33, next.m_winbank);
        assertArrayEquals(new int[] {4, 9, 21}, new int[] {phone.reel(0, "count"), phone.reel(1, "count"), phone.reel(2, "count")});
        assertTrue(next.m_cherries[2][1] && next.m_lit[Lights.CHERRYMR.ordinal()]);
        assertTrue(next.m_hold && next.m_steppa && !next.m_nudge);
        assertFalse(next.m_vibrate || next.m_sound);
        assertEquals(1, next.m_help);
        assertEquals(1, next.m_rate);
        assertEquals(2, next.m_currency);
        assertTrue(next.m_trophies[3] && !next.m_trophies[0]);

        // With zero credits saved, the start does not restore the cherry grid and leaves the
        // machine PASSIVE.
        phone.prefs().edit().putInt("cred", 0).commit();
        phone.start();
        assertFalse(phone.game.m_cherries[2][1]);
        assertEquals(GameStates.PASSIVE, phone.game.m_gamestate);
    }

    @Test
    public void theFreeAppsProgressIsCarriedOverUntilThePremiumAppHasSaved() throws Exception {
        // Clearing first means any value read back can only come from the free app.
        phone.prefs().edit().clear().commit();
        phone.installFreeApp("cred=30", "bank=100", "vibr=false", "soun=false", "help=3", "curr=1", "achi2=true");
        phone.start();
        assertEquals(30, phone.game.m_credits);
        assertEquals(100, phone.game.m_winbank);
        assertFalse(phone.game.m_vibrate || phone.game.m_sound);
        assertEquals(3, phone.game.m_help);
        assertEquals(1, phone.game.m_currency);
        assertTrue(phone.game.m_trophies[2]);

        phone.close();
        // Once the premium app has closed and saved, a new free-app value is ignored, so credits
        // stay at 30.
        phone.installFreeApp("cred=50");
        phone.start();
        assertEquals(30, phone.game.m_credits);
    }

    @Test
    public void touchesMapToTheMachineOnWideAndTallScreens() throws Exception {
        phone.act(new String[] {"screen", "800x480"});
        assertEquals(960, game.camera.viewportHeight, 0.01f);
        // The same buttons are hit from screen pixels on a wide screen and on a tall one, where
        // the extra height lies above the machine.
        game.touchDown(696, 16, 0, 0);
        assertTrue(game.m_playpressed);
        game.touchUp(696, 16, 0, 0);

        phone.act(new String[] {"screen", "480x1000"});
        assertEquals(1333.33f, game.camera.viewportHeight, 0.01f);
        // On the tall screen y = 23 falls in the added space and misses, while y = 304 reaches the
        // button.
        game.touchDown(418, 23, 0, 0);
        assertFalse(game.m_playpressed);
        game.touchDown(418, 304, 0, 0);
        assertTrue(game.m_playpressed);
        // In integer arithmetic 280 + 588 × 3 / 4 = 280 + 441 = 721.
        game.touchDown(420, 280 + 588 * 3 / 4, 0, 0);
        assertTrue(game.m_startpressed);
    }
}
