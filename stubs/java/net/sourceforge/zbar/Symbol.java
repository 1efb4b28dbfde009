/*
 * Stand-in for net.sourceforge.zbar.Symbol (ZBar's Java binding): the served ZBar AAR decodes in
 * native code, which cannot load on the JVM. One decoded barcode's text.
 */
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /**
     * Only the text is kept; ZBar's Symbol also gives the symbology type.
     */
    public String getData() {
        return data;
    }
}
