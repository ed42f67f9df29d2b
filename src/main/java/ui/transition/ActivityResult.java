/*
 * Final, empty subclass of TransitionBase that declares no members.
 */
package ui.transition;

public final class ActivityResult extends TransitionBase {
}
