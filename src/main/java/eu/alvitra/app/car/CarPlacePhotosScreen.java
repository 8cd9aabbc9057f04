package eu.alvitra.app.car;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

/**
 * Photo gallery for a place — a grid of the place's photos
 * (up to the host's {@link ConstraintManager#CONTENT_LIMIT_TYPE_GRID} cap).
 *
 * <p>Each cell shows a loading spinner until its photo lands, then the thumbnail;
 * tapping a cell pushes {@link CarPhotoScreen} on that photo.
 */
public final class CarPlacePhotosScreen extends Screen {

    /**
     * Requested thumbnail width passed to placePhoto as the size bound for each grid cell.
     */
    private static final int THUMB_MAX_W = 200;

    private final CarAssistantClient client;
    private final CarAssistantClient.CarPlace place;
    private final int photoCount;
    // One slot per photo, filled as each loads; a null slot renders as a loading cell.
    private final CarIcon[] thumbs;
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean loadsStarted;

    CarPlacePhotosScreen(CarContext ctx, CarAssistantClient.CarPlace place, int photoCount) {
        super(ctx);
        this.place = place;
        this.client = new CarAssistantClient(ctx);
        // Clamped to [0, grid cap], so a negative count gives an empty grid and a count of 20 with
        // a cap of 6 shows 6 cells.
        this.photoCount = Math.max(0, Math.min(photoCount, gridLimit()));
        thumbs = new CarIcon[this.photoCount];
    }

    @Override
    public Template onGetTemplate() {
        // Loads start on the first template request, not in the constructor; later calls return at
        // once.
        startLoads();
        ItemList.Builder list = new ItemList.Builder();
        for (int i = 0; i < photoCount; i++) {
            final int idx = i;
            GridItem.Builder gi = new GridItem.Builder().setTitle(String.valueOf(i + 1));
            // Only loaded cells are clickable. Cell i opens photo i, the same index used to fetch
            // its thumbnail.
            if (thumbs[i] != null) {
                gi.setImage(thumbs[i], GridItem.IMAGE_TYPE_LARGE);
                gi.setOnClickListener(() -> getScreenManager().push(
                        new CarPhotoScreen(getCarContext(), place, idx)));
            } else {
                // A slot whose fetch or decode failed stays null, so that cell keeps its spinner.
                gi.setLoading(true);
            }
            list.addItem(gi.build());
        }
        return new GridTemplate.Builder()
                .setSingleList(list.build())
                .setTitle("Photos")
                .setHeaderAction(Action.BACK)
                .setItemSize(GridTemplate.ITEM_SIZE_LARGE)
                .setItemImageShape(GridTemplate.ITEM_IMAGE_SHAPE_UNSET)
                .build();
    }

    /** Kick off the photo fetches once, and only when an access token is available. */
    private void startLoads() {
        if (loadsStarted) return;
        // Set before the early returns, so a missing place id or token is not retried on later
        // templates.
        loadsStarted = true;
        if (place.placeId == null || place.placeId.isEmpty() || photoCount == 0) return;
        final String jwt = client.accessTokenOrNull();
        if (jwt == null) return;
        for (int i = 0; i < photoCount; i++) {
            final int idx = i;
            // One thread per photo. Results land in any order, and each fills its own slot by
            // index.
            new Thread(() -> {
                byte[] bytes = client.placePhoto(place.placeId, jwt, idx, THUMB_MAX_W);
                if (bytes == null || bytes.length == 0) return;
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp == null) return;
                CarIcon ci = new CarIcon.Builder(IconCompat.createWithBitmap(bmp)).build();
                // The slot write and invalidate() run on the main thread; invalidate asks the host
                // for a fresh template.
                main.post(() -> {
                    thumbs[idx] = ci;
                    invalidate();
                });
            }).start();
        }
    }

    /** Host cap for grid lists; falls back to 6 if the query fails. */
    private int gridLimit() {
        try {
            int limit = getCarContext().getCarService(ConstraintManager.class)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID);
            // A non-positive cap from the host is treated like a failed query.
            return limit > 0 ? limit : 6;
        } catch (Exception e) {
            return 6;
        }
    }
}
