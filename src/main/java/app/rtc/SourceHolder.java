/*
 * Wraps a PairHolder so that ValueSupplier can read its current pair.
 */
package app.rtc;

import values.PairHolder;

public final class SourceHolder {
    public final PairHolder source;

    public SourceHolder(PairHolder source) {
        this.source = source;
    }
}
