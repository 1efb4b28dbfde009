/*
 * Stand-in for net.sourceforge.zbar.SymbolSet (ZBar's Java binding): the served ZBar AAR decodes
 * in native code, which cannot load on the JVM. The symbols one ImageScanner.scanImage found.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols = new ArrayList<>();

    void add(Symbol symbol) {
        symbols.add(symbol);
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    public void destroy() {
        symbols.clear();
    }
}
