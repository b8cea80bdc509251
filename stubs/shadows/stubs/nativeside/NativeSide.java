package stubs.nativeside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's native side (Qt/C++, not in this repository), which receives the native
 * callbacks of the Java bridges. The shadows beside this class take each call and record it here
 * with its arguments, so that a test or the start can read back what native code received.
 */
public final class NativeSide {
    private static final List<Object[]> calls = new ArrayList<>();

    private NativeSide() {
    }

    static synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The arguments of each call of the named callback, oldest first */
    public static synchronized List<List<Object>> received(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (Object[] call : calls)
            if (call[0].equals(name))
                found.add(Arrays.asList(call).subList(1, call.length));
        return found;
    }

    /** Every call as "name[arguments]", oldest first */
    public static synchronized List<String> all() {
        List<String> lines = new ArrayList<>();
        for (Object[] call : calls)
            lines.add(call[0] + Arrays.asList(call).subList(1, call.length).toString());
        return lines;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
