/*
 * Adds nothing to RotateAppWidgetProvider, so each update of it also just starts RotateService.
 */
package nl.vallano.rotate;

public class RotateAppWidgetBlackProvider extends RotateAppWidgetProvider {
}
