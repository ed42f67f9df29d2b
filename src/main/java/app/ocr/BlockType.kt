/*
 * How BlockConverter.classify reads a layout node.
 */
package app.ocr

enum class BlockType { HEADING, NATIVE, LI, PARA, TABLE, PRE, CONTAINER }
