/*
 * Applies a Collector to each element of a list in order and returns the results in a new
 * ArrayList sized to the source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    public static <T, S> List<T> map(List<S> src, Collector<T, S> collector) {
        List<T> r = new ArrayList<>(src.size());
        for (S i : src) {
            r.add(collector.collect(i));
        }
        return r;
    }

    public interface Collector<T, S> {
        T collect(S source);
    }
}
