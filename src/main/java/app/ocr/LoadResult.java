/*
 * Abstract base whose one member, getLoader, gives each result's optional loader.
 */
package app.ocr;

/**
 * Result of a load. Concrete results are SuccessResult, FallbackResult and
 * EmptyResult; {@link #getLoader()} may return null.
 */
public abstract class LoadResult {

    public abstract LayoutNode getLoader();
}
