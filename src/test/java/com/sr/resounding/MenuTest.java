/*
 * Drives the menus by tapping at board x 0 and a button's board z, then checks the game state or
 * the settings saved in "RESOUNDING". The button rows are 54 units apart, from -126 down to 90.
 * choose always leaves through OPTIONS' fifth button, MAIN MENU, so each call starts and ends at
 * the main menu, where the third button is OPTIONS. Each test gets a fresh Phone through the rule.
 */
package com.sr.resounding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.view.View;

import com.sr.resounding.objects.Camera;
import com.sr.resounding.objects.Game;
import com.sr.resounding.objects.Options;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.stubs.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menus as a player uses them: taps at the buttons on the phone stand-in's screen, through
 * the real renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    // Board z of the menu buttons, top to bottom.
    private static final float FIRST = -126, SECOND = -72, THIRD = -18, FOURTH = 36, FIFTH = 90;

    @Rule
    public final Phone phone = new Phone();

    private void tapButton(float z) {
        // phone.px and phone.py take board x and z and give the matching touch position.
        phone.tap(phone.px(0), phone.py(z));
    }

    private Game.State state() {
        return phone.game().getState();
    }

    private SharedPreferences preferences() {
        // These are the same preferences file and mode that GameTest's options() writes.
        return phone.activity().getSharedPreferences("RESOUNDING", 0);
    }

    /** OPTIONS, then the sub-menu at subMenu, then its button at choice; back in OPTIONS. */
    private void choose(float subMenu, float choice) {
        tapButton(THIRD);
        tapButton(subMenu);
        tapButton(choice);
        // A choice must return to the options menu, so that FIFTH, MAIN MENU, can be tapped next.
        assertEquals(Game.State.OPTIONS, state());
        tapButton(FIFTH);
    }

    @Test
    public void launchShowsTheMainMenu() {
        // The first frame already draws the title through the camera's projection.
        SceneObject title = Phone.field(phone.renderer(), "titleText");
        Camera camera = Phone.field(phone.renderer(), "camera");
        float[] modelView = new float[16], mvp = new float[16];
        // The title's MVP must equal projection × view × model, built in that order, within 1e-4.
        Matrix.multiplyMM(modelView, 0, camera.getViewMatrix(), 0, title.getModelMatrix(), 0);
        Matrix.multiplyMM(mvp, 0, camera.getProjectionMatrix(), 0, modelView, 0);
        assertArrayEquals(mvp, title.getMvpMatrix(), 1e-4f);
        phone.waitMs(50);
        assertEquals(Game.State.MAIN_MENU, state());
    }

    @Test
    public void howToPlayCoversTheGameAndTakesItsTouchesUntilClosed() {
        tapButton(FOURTH);
        assertNotNull(phone.activity().findViewById(R.id.how_to_play_ll));

        // While the how-to-play view covers the screen, a tap where START GAME lies leaves the
        // state unchanged.
        tapButton(SECOND);
        assertEquals(Game.State.MAIN_MENU, state());

        int[] at = new int[2];
        View close = phone.activity().findViewById(R.id.how_to_play_close_button);
        close.getLocationOnScreen(at);
        // The close button is tapped at its centre, found from its on-screen location and size.
        phone.tap(at[0] + close.getWidth() / 2f, at[1] + close.getHeight() / 2f);
        assertNull(phone.activity().findViewById(R.id.how_to_play_ll));

        // Once the view is closed, touches reach the menu again: OPTIONS opens.
        tapButton(THIRD);
        assertEquals(Game.State.OPTIONS, state());
    }

    @Test
    public void optionsOpensItsMenuAndMainMenuReturns() {
        tapButton(THIRD);
        assertEquals(Game.State.OPTIONS, state());
        tapButton(FIFTH);
        assertEquals(Game.State.MAIN_MENU, state());
    }

    @Test
    public void gameModeButtonsWriteTheModeAndItsTitle() {
        String[][] modes = {{"major_triad", "Major Triads"}, {"minor_triad", "Minor Triads"},
                {"major_scales", "Major Scales"}, {"minor_scales", "Minor Scales"}, {"songs", "Songs"}};
        float[] buttons = {FIRST, SECOND, THIRD, FOURTH, FIFTH};
        // In the game-mode menu the buttons from FIRST to FIFTH give the modes in the listed
        // order.
        for (int i = 0; i < modes.length; i++) {
            choose(FIRST, buttons[i]);
            assertEquals(modes[i][0], preferences().getString("game_mode", null));
            assertEquals(modes[i][1], preferences().getString("game_title", null));
        }
    }

    @Test
    public void gameTimerButtonsWriteWhetherAndHowLong() {
        // The times are in ms, and -1 (FOURTH) turns the timer off.
        long[] times = {180000, 120000, 60000, -1};
        float[] buttons = {FIRST, SECOND, THIRD, FOURTH};
        for (int i = 0; i < times.length; i++) {
            choose(SECOND, buttons[i]);
            // Each default is the opposite of the expected value, so a key that was never written
            // fails the assertion.
            assertEquals(times[i] > 0, preferences().getBoolean("timer_enabled", times[i] <= 0));
            assertEquals(times[i], preferences().getLong("round_time", 0));
        }
    }

    @Test
    public void gameMusicButtonsWriteYesOrNo() {
        // The second music button means no and the first means yes, each read with the opposite
        // default.
        choose(THIRD, SECOND);
        assertFalse(preferences().getBoolean("bg_music", true));
        choose(THIRD, FIRST);
        assertTrue(preferences().getBoolean("bg_music", false));
    }

    @Test
    public void marbleButtonsWriteTheCount() {
        float[] buttons = {FIRST, SECOND, THIRD};
        for (int count = 1; count <= 3; count++) {
            choose(FOURTH, buttons[count - 1]);
            assertEquals(count, preferences().getInt("marble_count", 0));
        }
    }

    @Test
    public void startGameReadsTheOptionsChosen() {
        // Songs, no timer, no music and one marble are chosen, then SECOND, START GAME, reads
        // them.
        choose(FIRST, FIFTH);
        choose(SECOND, FOURTH);
        choose(THIRD, SECOND);
        choose(FOURTH, FIRST);
        tapButton(SECOND);

        Options options = phone.game().getOptions();
        assertEquals("songs", phone.game().getId());
        assertEquals("Songs", phone.game().getGameMode());
        assertEquals(1, options.getMarbleCount());
        assertFalse(options.hasRoundTimer());
        assertFalse(options.playBGMusic());
    }

    @Test
    public void aTapBesideTheButtonsOrASwipeFromOneToAnotherDoesNothing() {
        // z -45 lies midway between the second and third buttons, and x 100 is beside a button.
        // Neither tap may act.
        phone.tap(phone.px(0), phone.py(-45));
        phone.tap(phone.px(100), phone.py(SECOND));
        // A swipe that starts on one button and ends on another must press neither.
        phone.swipe(phone.px(0), phone.py(SECOND), phone.px(0), phone.py(THIRD));
        assertEquals(Game.State.MAIN_MENU, state());

        tapButton(THIRD);
        // FIRST - 27 is half a row above the options menu's first button, so the tap lands on no
        // button.
        phone.tap(phone.px(0), phone.py(FIRST - 27));
        phone.swipe(phone.px(0), phone.py(FIRST), phone.px(0), phone.py(FIFTH));
        assertEquals(Game.State.OPTIONS, state());
    }
}
