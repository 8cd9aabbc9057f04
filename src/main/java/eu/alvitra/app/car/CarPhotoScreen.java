/*
 * Shows a single place photo and loads it lazily. The first template build starts a worker thread
 * that gets a token, fetches the image bytes and decodes them. The worker then posts the result to
 * the main thread and invalidates. Until then the pane shows a spinner; afterwards it shows the
 * photo or a failure row. loadStarted, loading and photo are touched only on the main thread.
 */
package eu.alvitra.app.car;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

/** One of a place's photos, fetched at a larger size than the grid's thumbnails. */
public final class CarPhotoScreen extends Screen {

    /**
     * The maximum width passed to placePhoto for this full-size view.
     */
    private static final int PHOTO_MAX_W = 800;

    private final CarAssistantClient client;
    private final CarAssistantClient.CarPlace place;
    private final int index;
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean loadStarted;
    private boolean loading = true;
    private CarIcon photo; // null after loading = the fetch failed

    CarPhotoScreen(CarContext ctx, CarAssistantClient.CarPlace place, int index) {
        super(ctx);
        // Each photo screen makes its own client, for both the token and the fetch.
        this.client = new CarAssistantClient(ctx);
        this.place = place;
        this.index = index;
    }

    @Override
    public Template onGetTemplate() {
        // onGetTemplate runs again on every invalidate; startLoad's flag keeps it to one fetch.
        startLoad();
        Pane.Builder pane = new Pane.Builder();
        if (loading) {
            pane.setLoading(true);
        } else if (photo != null) {
            pane.setImage(photo);
            // index is zero-based, so index 0 is titled "Photo 1".
            pane.addRow(new Row.Builder().setTitle("Photo " + (index + 1)).build());
        } else {
            pane.addRow(new Row.Builder().setTitle("Couldn't load the photo").build());
        }
        return new PaneTemplate.Builder(pane.build())
                .setTitle(place.name != null && !place.name.isEmpty() ? place.name : "Photo")
                .setHeaderAction(Action.BACK)
                .build();
    }

    /** Fetch once, on a worker thread; the result lands on the main thread. */
    private void startLoad() {
        if (loadStarted) return;
        loadStarted = true;
        new Thread(() -> {
            CarIcon icon = null;
            String jwt = client.accessTokenOrNull();
            // With no token or no place id, the fetch is skipped and the screen ends in the
            // failure row.
            byte[] bytes = jwt == null || place.placeId == null ? null
                    : client.placePhoto(place.placeId, jwt, index, PHOTO_MAX_W);
            if (bytes != null && bytes.length > 0) {
                // decodeByteArray returns null for bytes that are not an image, which also leaves
                // the failure row.
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp != null) icon = new CarIcon.Builder(IconCompat.createWithBitmap(bmp)).build();
            }
            final CarIcon result = icon;
            // The fields are set on the main thread, and invalidate makes the host ask for a new
            // template that shows them.
            main.post(() -> {
                photo = result;
                loading = false;
                invalidate();
            });
        }).start();
    }
}
