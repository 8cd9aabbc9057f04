/*
 * Builds a detail pane for one place from data already in hand, with no fetch. It shows a row of
 * name, address and the meta line shared with the places list, plus a Photos action when there are
 * photos.
 */
package eu.alvitra.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;

/** One place: name, address and the rating / distance / open line, with its photos. */
public final class CarPlaceDetailScreen extends Screen {

    private final CarAssistantClient.CarPlace place;

    CarPlaceDetailScreen(CarContext ctx, CarAssistantClient.CarPlace place) {
        super(ctx);
        this.place = place;
    }

    @Override
    public Template onGetTemplate() {
        // The name also becomes the header title; a missing or empty name falls back to "Place".
        String name = place.name != null && !place.name.isEmpty() ? place.name : "Place";
        Row.Builder row = new Row.Builder().setTitle(name);
        if (place.address != null && !place.address.isEmpty()) row.addText(place.address);
        String meta = CarPlacesScreen.metaLine(place);
        // metaLine gives an empty string when there is nothing to show, so no blank line is added.
        if (!meta.isEmpty()) row.addText(meta);
        Pane.Builder pane = new Pane.Builder().addRow(row.build());

        // Photos only when the place has some.
        if (place.photoCount > 0) {
            // The photo count goes along so the photos screen knows how many to offer.
            pane.addAction(new Action.Builder()
                    .setTitle("Photos")
                    .setOnClickListener(() -> getScreenManager().push(new CarPlacePhotosScreen(
                            getCarContext(), place, place.photoCount)))
                    .build());
        }
        return new PaneTemplate.Builder(pane.build())
                .setTitle(name)
                .setHeaderAction(Action.BACK)
                .build();
    }
}
