/*
 * Empty abstract subclass of util.ArrayUtils that adds no members.
 */
package ui.transition;

public abstract class TransitionBase extends util.ArrayUtils {
}
