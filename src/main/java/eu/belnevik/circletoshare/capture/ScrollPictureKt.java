/*
 * An empty class that declares no fields or methods.
 */
package eu.belnevik.circletoshare.capture;

public final class ScrollPictureKt {
}
