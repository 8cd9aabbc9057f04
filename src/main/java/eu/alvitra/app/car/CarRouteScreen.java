/*
 * Builds a pane that summarises a route: a headline ETA row with distance and traffic, an optional
 * "via" row, and a Navigate button when the route has a navigation URI. Pressing the button sends
 * that URI to the car's navigation app through startCarApp. If that call throws, the screen logs
 * it and shows a toast.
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

import java.util.Locale;

/**
 * A {@link PaneTemplate} summarising a route: ETA, distance, a traffic line, and a
 * via-summary. The primary action hands the route to the head unit's navigation app by
 * firing a {@link CarContext#startCarApp startCarApp} intent with
 * {@value CarContext#ACTION_NAVIGATE}.
 */
public final class CarRouteScreen extends Screen {

    private static final String TAG = "AlvitraCar";

    private final CarAssistantClient.CarRoute route;

    CarRouteScreen(CarContext ctx, CarAssistantClient.CarRoute route) {
        super(ctx);
        this.route = route;
    }

    @Override
    public Template onGetTemplate() {
        Pane.Builder pane = new Pane.Builder();

        // ETA is the headline. Prefer the server's pre-humanised value; fall back to
        // formatting seconds ourselves.
        String eta = (route.durationHuman != null && !route.durationHuman.isEmpty())
                ? route.durationHuman : formatDuration(route.durationS);
        Row.Builder etaRow = new Row.Builder()
                .setTitle(eta.isEmpty() ? "Route" : eta)
                .setImage(accentIcon(R.drawable.ic_navigate), Row.IMAGE_TYPE_LARGE);
        String meta = metaLine();
        if (!meta.isEmpty()) etaRow.addText(meta);
        pane.addRow(etaRow.build());

        if (route.summary != null && !route.summary.isEmpty()) {
            pane.addRow(new Row.Builder().setTitle("via " + route.summary).build());
        }

        // The Navigate action is only added when there is a URI to hand off.
        if (route.navUri != null && !route.navUri.isEmpty()) {
            pane.addAction(new Action.Builder()
                    .setTitle("Navigate")
                    .setIcon(plainIcon(R.drawable.ic_navigate))
                    .setFlags(Action.FLAG_PRIMARY)
                    .setBackgroundColor(CarColor.PRIMARY)
                    .setOnClickListener(this::onNavigate)
                    .build());
        }

        return new PaneTemplate.Builder(pane.build())
                .setTitle(route.destinationLabel != null && !route.destinationLabel.isEmpty()
                        ? route.destinationLabel : "Route")
                .setHeaderAction(Action.BACK)
                .build();
    }

    /** "12.0 km  ·  +5 min traffic" — distance plus the traffic note. */
    private String metaLine() {
        StringBuilder sb = new StringBuilder();
        // Distance reuses the places screen formatter, so 12000 m gives "12.0 km".
        if (route.distanceM > 0) sb.append(CarPlacesScreen.distance(route.distanceM));
        if (route.trafficAware) {
            if (sb.length() > 0) sb.append("  ·  ");
            Integer freeFlow = route.durationNoTrafficS;
            // A delay is only shown when traffic adds more than 60 seconds. For example, 1800 s
            // against 1500 s free-flow gives round(300/60) = 5, so the text is "+5 min traffic".
            // Otherwise, or when there is no free-flow figure, the text is "live traffic".
            if (freeFlow != null && route.durationS > freeFlow + 60) {
                int delayMin = Math.round((route.durationS - freeFlow) / 60f);
                sb.append("+").append(delayMin).append(" min traffic");
            } else {
                sb.append("live traffic");
            }
        }
        return sb.toString();
    }

    private static String formatDuration(int durationS) {
        if (durationS <= 0) return "";
        // The total is rounded to whole minutes first. So 3700 s becomes 62 min, which shows as "1
        // h 2 min", and 3600 s shows as "1 h". Any value from 1 to 29 s rounds to "0 min".
        int totalMin = Math.round(durationS / 60f);
        if (totalMin < 60) return totalMin + " min";
        int h = totalMin / 60, m = totalMin % 60;
        return m == 0 ? h + " h" : String.format(Locale.US, "%d h %d min", h, m);
    }

    private void onNavigate() {
        // The URI is checked again here even though the button is only built when a URI is
        // present.
        if (route.navUri == null || route.navUri.isEmpty()) return;
        try {
            getCarContext().startCarApp(
                    new Intent(CarContext.ACTION_NAVIGATE, Uri.parse(route.navUri)));
        } catch (Exception e) {
            CarLog.w(TAG, "navigate failed: " + e.getMessage());
            CarToast.makeText(getCarContext(), "Couldn't start navigation",
                    CarToast.LENGTH_SHORT).show();
        }
    }

    /**
     * The icon is tinted with the brand accent; plainIcon leaves the icon untinted for the action
     * button.
     */
    private CarIcon accentIcon(int drawableRes) {
        return new CarIcon.Builder(
                IconCompat.createWithResource(getCarContext(), drawableRes))
                .setTint(CarBrand.ACCENT)
                .build();
    }

    private CarIcon plainIcon(int drawableRes) {
        return new CarIcon.Builder(
                IconCompat.createWithResource(getCarContext(), drawableRes)).build();
    }
}
