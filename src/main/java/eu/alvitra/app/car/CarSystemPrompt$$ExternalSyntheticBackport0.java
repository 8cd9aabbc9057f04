/*
 * Declares an empty public final class with no fields or methods.
 */
package eu.alvitra.app.car;

public final class CarSystemPrompt$$ExternalSyntheticBackport0 {
}
