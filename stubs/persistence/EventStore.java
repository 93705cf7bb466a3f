// Stands in for Firebase datatransport's internal SQLiteEventStore (not served): its callbacks and row entry.
package persistence;

import encoding.PayloadFormat;
import java.util.Objects;

public final class EventStore {
    public static final PayloadFormat DEFAULT_FORMAT = new PayloadFormat("json");

    public interface Producer {
        Object flush();
    }

    public interface Operation {
        Object apply(Object obj);
    }

    public static final class Entry {
        public final String name;
        public final String value;
        public final Object extra;

        public Entry(String name, String value, Object extra) {
            this.name = name;
            this.value = value;
            this.extra = extra;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Entry)) return false;
            Entry e = (Entry) o;
            return Objects.equals(name, e.name) && Objects.equals(value, e.value) && Objects.equals(extra, e.extra);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value, extra);
        }
    }
}
