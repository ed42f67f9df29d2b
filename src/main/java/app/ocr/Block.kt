/*
 * Base of the document blocks that recognised text is laid out into: headings, paragraphs, list
 * items, code, quotes and tables.
 */
package app.ocr

abstract class Block
