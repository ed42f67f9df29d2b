/*
 * Declares an abstract visibility transition layered on ScrollshotUtil, adding no members.
 */
package app.transition;

import app.card.ScrollshotUtil;

public abstract class VisibilityTransition extends ScrollshotUtil {
}
