// Stands in for a Firebase components internal holder of a deferred component (not served).
package component;

import java.util.concurrent.atomic.AtomicReference;

public final class ComponentHolder {
    public final AtomicReference<Component> reference = new AtomicReference<>();
}
