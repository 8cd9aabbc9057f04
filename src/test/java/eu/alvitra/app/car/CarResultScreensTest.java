package eu.alvitra.app.car;

import static org.junit.Assert.*;

import android.content.Intent;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;

import eu.alvitra.app.TestBackend;
import eu.alvitra.backend.AlvitraBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A voice turn's result screens, reached from Talk on the hosted car app, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarResultScreensTest {

    private AlvitraBackend backend;
    private TestCarContext car;
    private TestScreenManager screens;

    @After
    public void stop() {
        backend.stop();
    }

    /** Signs in, hosts the car app with non-empty test audio, and returns its main screen. */
    private Screen hostSignedIn(String turn) throws Exception {
        backend = TestBackend.start(turn);
        TestBackend.signIn(backend);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ea_test.pcm").toPath(),
                new byte[640]);
        car = TestBackend.hostCarApp();
        screens = car.getCarService(TestScreenManager.class);
        return screens.getTop();
    }

    /** Taps Talk and waits for the turn to push its result screen. */
    private Screen talk(Screen main, Class<? extends Screen> result) throws Exception {
        TestBackend.click(main, "Talk");
        TestBackend.idleUntil(() -> result.isInstance(screens.getTop()));
        return screens.getTop();
    }

    @Test
    public void settingsReachTheTurnWhosePlacesOpenDetailPhotosAndAPhoto() throws Exception {
        Screen main = hostSignedIn("find coffee | Searching places | Two cafés are near. |"
                + " \"places_title\":\"Coffee\",\"places\":["
                + "{\"place_id\":\"p1\",\"name\":\"Bean There\",\"address\":\"Kastanienallee 12\",\"photo_count\":3},"
                + "{\"place_id\":\"p2\",\"name\":\"Daily Grind\",\"photo_count\":0}]");

        // The action strip's second action opens Settings; pick a model and a reply language.
        TestBackend.click(((PaneTemplate) main.onGetTemplate()).getActionStrip().getActions().get(1)
                .getOnClickDelegate());
        Screen settings = screens.getTop();
        assertTrue(settings instanceof SettingsScreen);
        TestBackend.click(settings, "Model");
        TestBackend.click(screens.getTop(), "x-ai/grok-4.3");
        TestBackend.click(settings, "Reply language");
        TestBackend.click(screens.getTop(), "en");
        assertSame(settings, screens.getTop());
        screens.pop();

        Screen places = talk(main, CarPlacesScreen.class);
        JSONObject sent = new JSONObject(backend.lastChatBody);
        assertEquals("x-ai/grok-4.3", sent.getString("model"));
        assertEquals(CarSystemPrompt.build("x-ai/grok-4.3", "en"), sent.getString("system"));
        assertTrue(sent.getString("system").contains("Always reply in English"));

        TestBackend.click(places, "Bean There");
        Screen detail = screens.getTop();
        assertTrue(detail instanceof CarPlaceDetailScreen);
        TestBackend.click(detail, "Photos");
        Screen photos = screens.getTop();
        assertTrue(photos instanceof CarPlacePhotosScreen);
        // Every cell fills with the stand-in's image of that photo.
        TestBackend.idleUntil(() -> {
            List<Item> cells = ((GridTemplate) photos.onGetTemplate()).getSingleList().getItems();
            return cells.size() == 3 && cells.stream().allMatch(c -> ((GridItem) c).getImage() != null);
        });
        assertTrue(backend.requests.contains("GET /v1/places/p1/photos/2?max_width=200"));

        TestBackend.click(photos, "2");
        Screen photo = screens.getTop();
        assertTrue(photo instanceof CarPhotoScreen);
        TestBackend.idleUntil(() -> ((PaneTemplate) photo.onGetTemplate()).getPane().getImage() != null);
        assertEquals("Photo 2", ((PaneTemplate) photo.onGetTemplate()).getPane().getRows().get(0)
                .getTitle().toString());
        assertTrue(backend.requests.contains("GET /v1/places/p1/photos/1?max_width=800"));
    }

    @Test
    public void navPreviewNavigateStartsTheNavigationIntent() throws Exception {
        Screen main = hostSignedIn("take me there | Preparing navigation | Here is the way. |"
                + " \"last_card\":\"nav_preview\",\"nav\":{\"title\":\"Bean There\","
                + "\"destination\":\"Kastanienallee 12\",\"nav_uri\":\"geo:0,0?q=Kastanienallee+12\"}");
        Screen nav = talk(main, CarNavScreen.class);

        TestBackend.click(nav, "Navigate");
        List<Intent> started = car.getStartCarAppIntents();
        assertEquals(1, started.size());
        assertEquals(CarContext.ACTION_NAVIGATE, started.get(0).getAction());
        assertEquals("geo:0,0?q=Kastanienallee+12", started.get(0).getDataString());
    }
}
