/*
 * ValueProvider that returns null from every get call.
 */
package app.rtc;

import provider.ValueProvider;

public final class NullValueSupplier implements ValueProvider {
    @Override
    public final Object get() {
        return null;
    }
}
