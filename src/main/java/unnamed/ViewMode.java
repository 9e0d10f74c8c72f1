/*
 * A plain enum of four constants with no fields or methods.
 */
package unnamed;

public enum ViewMode {
    MAIN,
    GOTO,
    ZONED_CLEAN,
    HISTORY
}
