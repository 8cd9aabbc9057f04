/*
 * Holds the app's one custom car colour, which the car screens use to tint template icons.
 */
package eu.alvitra.app.car;

import androidx.car.app.model.CarColor;

/** Brand colours for car templates. */
final class CarBrand {

    /** The views' accent green, used to tint icons; the same in light and dark mode. */
    static final CarColor ACCENT = CarColor.createCustom(0xFF39FF88, 0xFF39FF88);

    private CarBrand() {}
}
