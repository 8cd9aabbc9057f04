/*
 * Shows a list of places on a car list screen, capped at the host's list limit. Each row shows the
 * name, the address and a summary line built by metaLine. Tapping a row pushes a
 * CarPlaceDetailScreen for that place. The static metaLine and distance helpers are
 * package-visible so other screens can reuse the same text.
 */
package eu.alvitra.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

import java.util.List;
import java.util.Locale;

/** A ListTemplate of places. */
public final class CarPlacesScreen extends Screen {

    private final String title;
    private final List<CarAssistantClient.CarPlace> places;

    CarPlacesScreen(CarContext ctx, String title, List<CarAssistantClient.CarPlace> places) {
        super(ctx);
        // A null or blank title becomes "Places", and any other title is stored trimmed.
        this.title = (title != null && !title.trim().isEmpty()) ? title.trim() : "Places";
        this.places = places;
    }

    @Override
    public Template onGetTemplate() {
        ItemList.Builder list = new ItemList.Builder();
        int limit = contentLimit();
        // Only the first n places are shown, where n is the smaller of the list size and the host
        // limit; with 10 places and a limit of 6, places 7 to 10 are dropped.
        int n = Math.min(places.size(), limit);
        for (int i = 0; i < n; i++) {
            CarAssistantClient.CarPlace p = places.get(i);
            Row.Builder row = new Row.Builder().setTitle(p.name);
            if (p.address != null && !p.address.isEmpty()) row.addText(p.address);
            String meta = metaLine(p);
            if (!meta.isEmpty()) row.addText(meta);
            // Each loop pass declares a new p, so every lambda captures its own place rather than
            // the last one.
            row.setOnClickListener(() ->
                    getScreenManager().push(new CarPlaceDetailScreen(getCarContext(), p)));
            list.addItem(row.build());
        }
        // With no rows, the template shows this message instead of an empty list.
        if (n == 0) list.setNoItemsMessage("No results");

        return new ListTemplate.Builder()
                .setSingleList(list.build())
                .setTitle(title)
                .setHeaderAction(Action.BACK)
                .build();
    }

    /**
     * Joins the available parts with "  ·  " and skips any that are null; a rating count only
     * appears after a rating. For example, rating 4.6, count 120, 850 m and open give "★ 4.6 (120)
     * ·  850 m  ·  Open". When every part is null, it returns an empty string.
     */
    static String metaLine(CarAssistantClient.CarPlace p) {
        StringBuilder sb = new StringBuilder();
        if (p.rating != null) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale is.
            sb.append("★ ").append(String.format(Locale.US, "%.1f", p.rating));
            if (p.ratingCount != null) sb.append(" (").append(p.ratingCount).append(')');
        }
        if (p.distanceM != null) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(distance(p.distanceM.intValue()));
        }
        if (p.openNow != null) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(p.openNow ? "Open" : "Closed");
        }
        return sb.toString();
    }

    /**
     * Below 1000 the value is shown in whole metres; from 1000 up it is shown in kilometres with
     * one decimal, so 1500 gives "1.5 km".
     */
    static String distance(int m) {
        if (m < 1000) return m + " m";
        return String.format(Locale.US, "%.1f km", m / 1000.0);
    }

    /** Host cap for list templates; falls back to 6 if the query fails. */
    private int contentLimit() {
        try {
            int limit = getCarContext().getCarService(ConstraintManager.class)
                    .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST);
            return limit > 0 ? limit : 6;
        } catch (Exception e) {
            return 6;
        }
    }
}
