/*
 * Four shared IndexedFunction instances, created once when the class loads with fixed indices 15,
 * 16, 24 and 25.
 */
package app.rtc;

import functions.IndexedFunction;

public abstract class AudioPresets {
    public static final IndexedFunction primary = new IndexedFunction(15);
    public static final IndexedFunction secondary = new IndexedFunction(16);
    public static final IndexedFunction tertiary = new IndexedFunction(24);
    public static final IndexedFunction quaternary = new IndexedFunction(25);
}
