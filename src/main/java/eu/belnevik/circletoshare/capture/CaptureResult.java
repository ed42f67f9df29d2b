/*
 * Empty abstract class with no members or behaviour of its own.
 */
package eu.belnevik.circletoshare.capture;

public abstract class CaptureResult {
}
