/*
 * Stand-in for net.sourceforge.zbar.Config (ZBar's Java binding): the served ZBar AAR decodes in
 * native code, which cannot load on the JVM, so ImageScanner here decodes with ZXing instead.
 * Only the settings the app uses.
 */
package net.sourceforge.zbar;

public class Config {
    /** Scan density across the image (every Nth row); 0 turns row scanning off. */
    public static final int X_DENSITY = 0x100;
    /** Scan density down the image (every Nth column); 0 turns column scanning off. */
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
