/*
 * Stand-in for the phone around Cherry Chaser +: its GL thread (the surface, then a frame for
 * every 16 ms of Robolectric's clock), its GPU (a GL10/GL11 that answers plainly and draws
 * nothing), its touchscreen, Back key, options-menu panel and dialogs, and its screen.
 * It starts the real CherryChaserActivity under Robolectric, plays a script of what a user
 * does, one action a line, and prints after each line what the machine shows.
 */
package net.weltelix.cherrychaser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.MathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.weltelix.cherrychaser.plus.CherryChaserActivity;
import net.weltelix.cherrychaser.plus.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class Phone {
    static final int FRAME_MS = 16;
    static final String FREE_APP = "net.weltelix.cherrychaser";

    final PrintStream out;
    final GL10 gl = gpu();
    final Set<Thread> hostThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    public int width = 480, height = 800;
    ActivityController<CherryChaserActivity> controller;
    public CherryChaserActivity activity;
    public CherryChaserHD game;
    AndroidGraphics graphics;
    Menu menu;
    boolean open;

    public Phone(PrintStream out) {
        this.out = out;
    }

    /** The GPU: every GL call succeeds and draws nothing; names asked for are new numbers. */
    static GL10 gpu() {
        final AtomicInteger names = new AtomicInteger();
        return (GL10) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[] {GL11.class},
                (proxy, method, args) -> {
                    // A real driver gives a different string for each name asked; here every name
                    // gets this one string.
                    if (method.getName().equals("glGetString"))
                        return "Robolectric stand-in";
                    // Names come from one counter shared by textures, buffers and all other kinds,
                    // so no two names repeat across kinds. A real driver counts each kind apart,
                    // so the same number can name a texture and a buffer.
                    if (method.getName().startsWith("glGen")) {
                        if (args[1] instanceof IntBuffer) {
                            IntBuffer ids = (IntBuffer) args[1];
                            for (int i = 0; i < (Integer) args[0]; i++) ids.put(ids.position() + i, names.incrementAndGet());
                        } else {
                            int[] ids = (int[]) args[1];
                            for (int i = 0; i < (Integer) args[0]; i++) ids[(Integer) args[2] + i] = names.incrementAndGet();
                        }
                    }
                    Class<?> type = method.getReturnType();
                    // Every other call returns false, 0 or null and writes nothing into the arrays
                    // or buffers it is given. A real driver fills those out-parameters, for
                    // example in glGetIntegerv.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                });
    }

    /** Launches the activity, then creates the GL surface at the screen's size: create() and resize() run. */
    public void start() {
        controller = Robolectric.buildActivity(CherryChaserActivity.class).setup();
        activity = controller.get();
        graphics = (AndroidGraphics) activity.getGraphics();
        game = (CherryChaserHD) activity.getApplicationListener();
        menu = null;
        open = true;
        graphics.onSurfaceCreated(gl, null);
        graphics.onSurfaceChanged(gl, width, height);
        frames(1);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            // A real GLSurfaceView draws on its own thread, continuously. Here each frame runs on
            // the calling thread, only after the main looper has been run 16 ms ahead, so posted
            // work and the frame alternate in a fixed order.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            graphics.onDrawFrame(gl);
        }
    }

    public void waitMs(int ms) {
        frames(Math.max(1, ms / FRAME_MS));
    }

    /** A finger on a point of the 640x960 machine (y from the top), as the screen's pixels. */
    public void tap(int x, int y) {
        int tb = height > 1.5f * width ? (int) (height - 1.5f * width) : 0;
        float screenX = (x + 0.5f) * width / 640f;
        float screenY = (y + 0.5f) * (height - tb) / 960f + tb;
        View view = graphics.getView();
        long down = SystemClock.uptimeMillis();
        // Only a down and an up are sent, three frames apart, with no move events in between.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, screenX, screenY, 0));
        frames(3);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, screenX, screenY, 0));
        frames(3);
    }

    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(3);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(3);
    }

    /** Presses a button of the dialog that is showing; a Yes that finishes the app closes it. */
    public void answer(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            out.println("  no dialog is showing");
            return;
        }
        dialog.getButton(which).performClick();
        frames(1);
        if (activity.isFinishing())
            close();
    }

    /** The options menu as the phone's panel holds it: created once, prepared each time it opens. */
    public void menu(String idName) {
        int id;
        try {
            id = R.id.class.getField(idName).getInt(null);
        } catch (ReflectiveOperationException e) {
            out.println("  no menu item " + idName);
            return;
        }
        if (menu == null) {
            // Unlike the phone's own panel, it is never rebuilt when the activity invalidates its
            // options menu.
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
        }
        activity.onPrepareOptionsMenu(menu);
        StringBuilder shown = new StringBuilder("  menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            shown.append(" [").append(item.getTitle());
            if (item.hasSubMenu())
                for (int j = 0; j < item.getSubMenu().size(); j++)
                    if (item.getSubMenu().getItem(j).isChecked())
                        shown.append(": ").append(item.getSubMenu().getItem(j).getTitle());
            shown.append(']');
        }
        out.println(shown);
        // A real panel only lets a visible, enabled item be chosen; here the item is selected
        // whatever state onPrepareOptionsMenu left it in.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        frames(1);
    }

    /** Runs a lifecycle step while frames keep coming, as AndroidGraphics.pause() and destroy() wait for one. */
    void whileDrawing(Runnable step) {
        final AtomicBoolean done = new AtomicBoolean();
        // This thread takes the place of the GL thread only while the step runs. It moves the
        // system clock on 16 ms per frame, which real frames do not.
        Thread glThread = new Thread(() -> {
            while (!done.get()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MS));
                graphics.onDrawFrame(gl);
                SystemClock.sleep(1);
            }
        }, "GL stand-in");
        glThread.start();
        step.run();
        // Stopping after step returns lets the step's wait for a frame be met before drawing ends;
        // join then makes sure no frame is still running when the next lifecycle call comes.
        done.set(true);
        try {
            glThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void pause() {
        whileDrawing(() -> controller.pause());
        controller.stop();
    }

    public void resume() {
        controller.restart().start().resume();
        frames(2);
    }

    /** The app finishes: onPause waits for the frame that disposes the game, which saves. */
    public void close() {
        activity.finish();
        whileDrawing(() -> controller.pause());
        controller.stop().destroy();
        open = false;
        settle();
    }

    /** Waits for the game's saving threads to write the preferences. */
    public void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The threads are waited for one at a time, up to 2 s each, which a real device does
            // not do.
            if (!hostThreads.contains(thread) && thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(".cherry", Context.MODE_PRIVATE);
    }

    /** Installs the free Cherry Chaser app with these saved values, e.g. "cred=30", "vibr=false". */
    public void installFreeApp(String... values) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = FREE_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = FREE_APP;
        info.applicationInfo.dataDir = new File(RuntimeEnvironment.getApplication().getDataDir().getParentFile(), FREE_APP).getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Context free = RuntimeEnvironment.getApplication().createPackageContext(FREE_APP, 0);
        SharedPreferences.Editor editor = free.getSharedPreferences(".cherry", Context.MODE_PRIVATE).edit();
        for (String value : values) {
            String[] pair = value.split("=", 2);
            if (pair[1].equals("true") || pair[1].equals("false"))
                editor.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            else
                editor.putInt(pair[0], Integer.parseInt(pair[1]));
        }
        editor.commit();
    }

    /** A field of a reel (count, held, spins; dimmed as 1), whose class is private to the machine. */
    public int reel(int reel, String field) {
        try {
            Object r = game.m_reel[reel];
            Field value = r.getClass().getDeclaredField(field);
            value.setAccessible(true);
            Object v = value.get(r);
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public CherryChaserHD.Fruits fruit(int reel) {
        return game.m_reelfruits[reel][reel(reel, "count")];
    }

    public boolean lit(CherryChaserHD.Lights light) {
        return game.m_lit[light.ordinal()];
    }

    /** What the machine shows now. */
    public String show() {
        StringBuilder s = new StringBuilder("  ").append(game.m_gamestate)
                .append("  credits ").append(game.m_credits).append("  bank ").append(game.m_winbank);
        if (game.m_wincount > 0)
            s.append(" (+").append(game.m_wincount).append(" counting in)");
        s.append("  ").append(new String[] {"dollars", "euros", "pounds"}[game.m_currency]);
        s.append("\n  win line ").append(fruit(0)).append(' ').append(fruit(1)).append(' ').append(fruit(2));
        s.append("\n  cherry grid");
        for (int row = 0; row < 3; row++) {
            s.append(' ');
            for (int column = 0; column < 3; column++)
                s.append(game.m_lit[CherryChaserHD.Lights.CHERRYTL.ordinal() + column * 3 + row] ? 'C' : '.');
        }
        s.append("\n  lamps");
        for (CherryChaserHD.Lights light : CherryChaserHD.Lights.values())
            if (light != CherryChaserHD.Lights.LIGHTCOUNT && !light.name().startsWith("CHERRY") && lit(light))
                s.append(' ').append(light);
        if (game.m_instruct) s.append("\n  screen: Instructions");
        if (game.m_titles) s.append("\n  screen: Credits");
        if (game.m_achieve) s.append("\n  screen: Achievements");
        if (game.m_egg == 1) s.append("\n  screen: Easter egg text");
        if (game.m_egg == 2) s.append("\n  screen: credits roll");
        if (game.m_trophyalert > 0)
            s.append("\n  alert: New Achievment! ").append(game.m_eggtxt[3][(game.m_trophyalert - 1) * 3]);
        if (game.m_fwa > 0) s.append("\n  fireworks");
        if (game.m_cheated) s.append("\n  Cheat Mode");
        s.append("\n  trophies");
        for (int i = 0; i < 8; i++)
            if (game.m_trophies[i]) s.append(" [").append(game.m_eggtxt[3][i * 3]).append(']');
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null)
            s.append("\n  opened ").append(opened.getAction()).append(' ').append(opened.getData());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            s.append("\n  dialog: ").append(shadowOf(dialog).getMessage()).append(" [Yes] [No]");
        if (activity.isFinishing()) s.append("\n  the app has closed");
        return s.toString();
    }

    static final String[] BUTTONS = {"coin", "cancel", "hold1", "hold2", "hold3", "start"};
    static final CherryChaserHD.Lights[] BUTTON_LIGHTS = {CherryChaserHD.Lights.COINSLOT, CherryChaserHD.Lights.CANCEL,
            CherryChaserHD.Lights.HOLD1, CherryChaserHD.Lights.HOLD2, CherryChaserHD.Lights.HOLD3, CherryChaserHD.Lights.START};

    /** Taps the middle of a button of the machine by its name. */
    public void press(String button) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i].equals(button)) {
                CherryChaserHD.Rect r = game.m_position[BUTTON_LIGHTS[i].ordinal()];
                tap(r.x + r.width / 2, r.y + r.height / 2);
                return;
            }
        }
        out.println("  no button " + button + "; buttons: " + String.join(" ", BUTTONS));
    }

    /** Plays a script, one action a line; see the README for its words. */
    public void play(BufferedReader script) throws Exception {
        String line;
        while ((line = script.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            out.println("> " + line);
            String[] word = line.split("\\s+");
            try {
                if (act(word))
                    out.println(show());
            } catch (RuntimeException e) {
                out.println("  ? " + e);
            }
        }
    }

    /** One action; answers whether the machine is there to show. */
    boolean act(String[] word) throws Exception {
        switch (word[0]) {
            case "seed":
                MathUtils.random.setSeed(Long.parseLong(word[1]));
                return game != null;
            case "screen":
                String[] size = word[1].split("x");
                width = Integer.parseInt(size[0]);
                height = Integer.parseInt(size[1]);
                if (game == null)
                    return false;
                graphics.onSurfaceChanged(gl, width, height);
                frames(1);
                return true;
            case "freeapp":
                installFreeApp(java.util.Arrays.copyOfRange(word, 1, word.length));
                return false;
            case "start":
                start();
                return true;
        }
        if (!open)
            start();
        switch (word[0]) {
            case "tap":
                if (word.length == 2)
                    press(word[1]);
                else
                    tap(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
                break;
            case "wait":
                waitMs(Integer.parseInt(word[1]));
                break;
            case "menu":
                menu(word[1]);
                break;
            case "back":
                back();
                break;
            case "yes":
                answer(DialogInterface.BUTTON_POSITIVE);
                break;
            case "no":
                answer(DialogInterface.BUTTON_NEGATIVE);
                break;
            case "pause":
                pause();
                return false;
            case "resume":
                resume();
                break;
            case "close":
                close();
                return false;
            case "restart":
                close();
                start();
                break;
            default:
                out.println("  ? unknown action " + word[0]
                        + "; actions: seed screen freeapp start tap wait menu back yes no pause resume close restart");
                return false;
        }
        return true;
    }
}
