package com.sr.resounding;

import static org.junit.Assert.assertEquals;

import com.sr.resounding.objects.Game;
import com.sr.resounding.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The menus as a player uses them, by taps on the phone stand-in's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Phone phone = new Phone();

    @Before
    public void launch() {
        phone.launch();
    }

    @After
    public void quit() {
        phone.quit();
    }

    @Test
    public void launchShowsTheMainMenu() {
        phone.waitMs(50);
        assertEquals(Game.State.MAIN_MENU, phone.game().getState());
    }
}
