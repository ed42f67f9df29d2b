/*
 * Abstract base whose one member, getLayoutNode, gives each result's optional layout node.
 */
package app.ocr;

/**
 * Result of a load. Concrete results are SuccessResult, FallbackResult and
 * EmptyResult; {@link #getLayoutNode()} may return null.
 */
public abstract class LoadResult {

    public abstract LayoutNode getLayoutNode();
}
