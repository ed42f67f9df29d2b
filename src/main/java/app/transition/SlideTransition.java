/*
 * Declares a final visibility transition that adds no members of its own.
 */
package app.transition;

public final class SlideTransition extends VisibilityTransition {
}
