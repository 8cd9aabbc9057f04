package eu.alvitra.app.car;

import static org.junit.Assert.*;

import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarText;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;

import eu.alvitra.app.TestBackend;
import eu.alvitra.backend.AlvitraBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The car sign-in, from the main screen's Sign in action, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarSignInScreenTest {

    private AlvitraBackend backend;
    private TestCarContext car;
    private TestScreenManager screens;

    @Before
    public void host() throws Exception {
        backend = TestBackend.start("hello | | Hi |");
        car = TestBackend.hostCarApp();
        screens = car.getCarService(TestScreenManager.class);
    }

    @After
    public void stop() {
        if (backend != null) backend.stop();
        // Popping destroys a waiting sign-in screen, which ends its polling thread.
        while (screens != null && screens.getTop() instanceof CarSignInScreen) screens.pop();
    }

    /** Taps Sign in on the main screen; returns the sign-in screen it pushes. */
    private Screen tapSignIn() {
        TestBackend.click(screens.getTop(), "Sign in");
        assertTrue(screens.getTop() instanceof CarSignInScreen);
        return screens.getTop();
    }

    /** The pane's first row: title, then its texts. */
    private static List<String> shown(Screen s) {
        Pane pane = ((PaneTemplate) s.onGetTemplate()).getPane();
        List<String> out = new ArrayList<>();
        Row row = pane.getRows().get(0);
        out.add(row.getTitle().toString());
        for (CarText t : row.getTexts()) out.add(t.toString());
        for (Action a : pane.getActions()) out.add("[" + a.getTitle() + "]");
        return out;
    }

    /** Waits for the shown user code (RFC 8628 style, "WDJB-MJHT") and returns it. */
    private static String userCode(Screen s) throws Exception {
        TestBackend.idleUntil(() -> shown(s).get(0).matches("[A-Z]{4}-[A-Z]{4}"));
        return shown(s).get(0);
    }

    @Test
    public void approvedCodeSignsInPopsAndShowsTalk() throws Exception {
        Screen signIn = tapSignIn();
        backend.approve(userCode(signIn));
        TestAppManager app = car.getCarService(TestAppManager.class);
        TestBackend.idleUntil(() -> app.getToastsShown().contains("Signed in"));
        Screen main = screens.getTop();
        assertTrue(main instanceof CarAssistantScreen);
        assertTrue(shown(main).toString(), shown(main).contains("[Talk]"));
        assertFalse(shown(main).contains("[Sign in]"));
    }

    @Test
    public void deniedCodeShowsDeclinedAndRetryStartsANewCode() throws Exception {
        Screen signIn = tapSignIn();
        String first = userCode(signIn);
        backend.deny(first);
        TestBackend.idleUntil(() -> shown(signIn).contains("Sign-in was declined."));
        assertTrue(shown(signIn).contains("[Retry]"));

        TestBackend.click(signIn, "Retry");
        assertNotEquals(first, userCode(signIn));
    }

    @Test
    public void codeThatExpiresAsksToTryAgain() throws Exception {
        backend.deviceCodeTtlS = 1;
        Screen signIn = tapSignIn();
        userCode(signIn);
        TestBackend.idleUntil(() -> shown(signIn).contains("The code expired. Try again."));
        assertTrue(shown(signIn).contains("[Retry]"));
    }

    @Test
    public void noBackendCannotStartSignIn() throws Exception {
        backend.stop();
        backend = null;
        Screen signIn = tapSignIn();
        TestBackend.idleUntil(() -> shown(signIn).contains("Could not start sign-in. Try again."));
        assertTrue(shown(signIn).contains("[Retry]"));
    }
}
