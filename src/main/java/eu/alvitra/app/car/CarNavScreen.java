/*
 * Shows one navigation suggestion as a single-pane template: a row with the destination and a
 * large accent-tinted icon, plus a primary Navigate action when the suggestion carries a
 * navigation URI. Tapping the action sends that URI to the car host as a navigation intent. A
 * failure is logged and shown as a short toast.
 */
package eu.alvitra.app.car;

import android.content.Intent;
import android.net.Uri;

import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import eu.alvitra.app.R;

/**
 * A navigation preview: the destination, and a Navigate action that hands it to the head
 * unit's navigation app (as {@link CarRouteScreen} does).
 */
public final class CarNavScreen extends Screen {

    private static final String TAG = "AlvitraCar";

    /**
     * Read on every template build; destination, title and navUri may each be null or empty.
     */
    private final CarAssistantClient.CarNav nav;

    CarNavScreen(CarContext ctx, CarAssistantClient.CarNav nav) {
        super(ctx);
        this.nav = nav;
    }

    @Override
    public Template onGetTemplate() {
        // A missing or empty destination shows the fallback title instead.
        Pane.Builder pane = new Pane.Builder().addRow(new Row.Builder()
                .setTitle(nav.destination != null && !nav.destination.isEmpty()
                        ? nav.destination : "Destination")
                .setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                        R.drawable.ic_navigate)).setTint(CarBrand.ACCENT).build(),
                        Row.IMAGE_TYPE_LARGE)
                .build());
        // Without a URI there is no action, so onNavigate only ever runs with a non-empty navUri.
        if (nav.navUri != null && !nav.navUri.isEmpty()) {
            pane.addAction(new Action.Builder()
                    .setTitle("Navigate")
                    .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(),
                            R.drawable.ic_navigate)).build())
                    .setFlags(Action.FLAG_PRIMARY)
                    .setBackgroundColor(CarColor.PRIMARY)
                    .setOnClickListener(this::onNavigate)
                    .build());
        }
        // The Back header action pops this screen.
        return new PaneTemplate.Builder(pane.build())
                .setTitle(nav.title != null && !nav.title.isEmpty() ? nav.title : "Navigate")
                .setHeaderAction(Action.BACK)
                .build();
    }

    private void onNavigate() {
        try {
            // startCarApp with ACTION_NAVIGATE asks the host to open its navigation app for the
            // URI.
            getCarContext().startCarApp(
                    new Intent(CarContext.ACTION_NAVIGATE, Uri.parse(nav.navUri)));
        } catch (Exception e) {
            CarLog.w(TAG, "navigate failed: " + e.getMessage());
            CarToast.makeText(getCarContext(), "Couldn't start navigation",
                    CarToast.LENGTH_SHORT).show();
        }
    }
}
