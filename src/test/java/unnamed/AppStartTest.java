/*
 * Checks the first start on cleared stores: fire answers the language question (screen 26), two
 * fire presses pass the sound question (screen 25), and the main menu (screen 0) follows.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest {

    @Test
    public void firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        TestHost.clearStores();
        TestHost.Game game = TestHost.launch();
        try {
            assertTrue("language question", game.waitScreen(26, 5000));
            game.key(-5);
            assertTrue("sound question", game.waitScreen(25, 20000));
            game.key(-5);
            game.key(-5);
            assertTrue("main menu", game.waitScreen(0, 20000));
        } finally {
            game.close();
        }
    }
}
