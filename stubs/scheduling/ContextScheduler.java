// Stands in for Firebase datatransport's internal WorkInitializer (not served): reschedules stored contexts.
package scheduling;

import runtime.TransportContext;

public final class ContextScheduler {
    public interface Store {
        Iterable<TransportContext> loadContexts();
    }

    public interface Scheduler {
        void schedule(TransportContext context, int attempt);
    }

    public final Store store;
    public final Scheduler scheduler;

    public ContextScheduler(Store store, Scheduler scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}
