/*
 * Same behaviour as RotateAppWidgetProvider; an update of this widget only starts RotateService.
 */
package nl.vallano.rotate;

public class RotateAppWidgetSmallProvider extends RotateAppWidgetProvider {
}
