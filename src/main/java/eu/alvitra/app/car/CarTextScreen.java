/*
 * Shows a title and a block of text on a message screen with a back action. A missing or empty
 * title or text is replaced with a placeholder.
 */
package eu.alvitra.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

/** A simple MessageTemplate for a titled block of text. */
public final class CarTextScreen extends Screen {

    private final String title;
    private final String text;

    CarTextScreen(CarContext ctx, String title, String text) {
        super(ctx);
        // An empty title becomes "Info" and empty text becomes "—", so the message template always
        // gets non-empty values.
        this.title = title != null && !title.isEmpty() ? title : "Info";
        this.text = text != null && !text.isEmpty() ? text : "—";
    }

    @Override
    public Template onGetTemplate() {
        return new MessageTemplate.Builder(text)
                .setTitle(title)
                .setHeaderAction(Action.BACK)
                .build();
    }
}
