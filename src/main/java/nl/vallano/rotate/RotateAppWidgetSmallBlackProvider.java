/*
 * An empty subclass: its updates run the base provider's onUpdate and start RotateService.
 */
package nl.vallano.rotate;

public class RotateAppWidgetSmallBlackProvider extends RotateAppWidgetProvider {
}
