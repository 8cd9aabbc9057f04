/*
 * Shows the car's settings list, whose rows read and write CarPrefs. The two toggle rows store a
 * boolean as soon as they flip. The two choice rows push a Choice screen listing the options
 * CarSystemPrompt supplies. Each row carries a store callback bound to a CarPrefs setter, which
 * Choice calls with the tapped option before popping itself. The template is rebuilt from prefs
 * every time onGetTemplate runs, so coming back shows the stored value.
 */
package eu.alvitra.app.car;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.model.Toggle;

import java.util.List;
import java.util.function.Consumer;

/**
 * Car settings, stored in {@link CarPrefs}: model, spoken replies, earcons, reply language.
 * Model and language open a choice list of the slugs / codes that {@link CarSystemPrompt}
 * knows; a list longer than the host's cap is truncated by the host.
 */
public final class SettingsScreen extends Screen {

    private final CarPrefs prefs;

    SettingsScreen(CarContext ctx) {
        super(ctx);
        // One CarPrefs per screen, shared by every row callback built in onGetTemplate.
        this.prefs = new CarPrefs(ctx);
    }

    @Override
    public Template onGetTemplate() {
        // Values are read from prefs on every build, so the slug and language shown are never
        // carried over from an earlier draw.
        ItemList list = new ItemList.Builder()
                .addItem(choiceRow("Model", CarSystemPrompt.models(), prefs.modelSlug(),
                        prefs::setModelSlug))
                .addItem(toggleRow("Spoken replies", prefs.ttsEnabled(), prefs::setTtsEnabled))
                .addItem(toggleRow("Earcons", prefs.earconsEnabled(), prefs::setEarconsEnabled))
                .addItem(choiceRow("Reply language", CarSystemPrompt.langs(), prefs.ttsLang(),
                        prefs::setTtsLang))
                .build();
        return new ListTemplate.Builder()
                .setSingleList(list)
                .setTitle("Settings")
                .setHeaderAction(Action.BACK)
                .build();
    }

    private Row toggleRow(String title, boolean on, Consumer<Boolean> store) {
        return new Row.Builder()
                .setTitle(title)
                .setToggle(new Toggle.Builder(checked -> {
                    store.accept(checked);
                    invalidate();
                }).setChecked(on).build())
                .build();
    }

    /**
     * Shows the current value as the row's second line. options and current are captured when the
     * row is built, so Choice marks the value that was current at that draw.
     */
    private Row choiceRow(String title, List<String> options, String current, Consumer<String> store) {
        return new Row.Builder()
                .setTitle(title)
                .addText(current)
                .setOnClickListener(() -> getScreenManager().push(
                        new Choice(getCarContext(), title, options, current, store)))
                .build();
    }

    /** One row per option; tapping one stores it and returns to Settings, which redraws. */
    private static final class Choice extends Screen {
        private final String title;
        private final List<String> options;
        private final String current;
        private final Consumer<String> store;

        Choice(CarContext ctx, String title, List<String> options, String current,
                Consumer<String> store) {
            super(ctx);
            this.title = title;
            this.options = options;
            this.current = current;
            this.store = store;
        }

        @Override
        public Template onGetTemplate() {
            ItemList.Builder list = new ItemList.Builder();
            for (String option : options) {
                Row.Builder row = new Row.Builder().setTitle(option).setOnClickListener(() -> {
                    store.accept(option);
                    // The pop returns to SettingsScreen, whose next template reads the newly
                    // stored value.
                    getScreenManager().pop();
                });
                // Only an exact string match is marked; if the stored value is not among the
                // options, no row says Current.
                if (option.equals(current)) row.addText("Current");
                list.addItem(row.build());
            }
            return new ListTemplate.Builder()
                    .setSingleList(list.build())
                    .setTitle(title)
                    .setHeaderAction(Action.BACK)
                    .build();
        }
    }
}
