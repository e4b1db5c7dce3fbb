/*
 * ValueProvider that reads one side of the holder's current pair each time get is called.
 */
package app.rtc;

import provider.ValueProvider;
import values.ValuePair;

public final class ValueSupplier implements ValueProvider {
    public final int mode;
    public final SourceHolder holder;

    public ValueSupplier(SourceHolder sourceHolder, int i) {
        this.mode = i;
        this.holder = sourceHolder;
    }

    @Override
    public final Object get() {
        // Mode 0 returns pair.second and any other mode returns pair.first; for example, mode 3
        // gives first. Both return null while holder.source.pair is null.
        switch (this.mode) {
            case 0: {
                // The pair is read again on every call, so a later change to source.pair shows up
                // in the next result.
                ValuePair pair = this.holder.source.pair;
                if (pair != null) {
                    return pair.second;
                }
                return null;
            }
            default: {
                ValuePair pair = this.holder.source.pair;
                if (pair != null) {
                    return pair.first;
                }
                return null;
            }
        }
    }
}
