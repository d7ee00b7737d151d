/*
 * Tracks one transaction per datasource name for the current thread, so nested transactional calls
 * share it. Each name in the constructor's map gets its own ThreadLocal, and both maps are frozen.
 * runTx opens a transaction only when the thread has none, and getTx exposes it until the
 * outermost call returns.
 */
package org.v2u.stupidql;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class StupidTx {
    private final Map<String, ThreadLocal<StupidQL>> txMap;
    private final Map<String, StupidQL> dsMap;

    public StupidTx(Map<String, StupidQL> dsMap) {
        Map<String, StupidQL> tempDs = new HashMap<>(dsMap);
        Map<String, ThreadLocal<StupidQL>> tempTx = new HashMap<>();
        for (String key : tempDs.keySet()) {
            tempTx.put(key, new ThreadLocal<>());
        }
        this.dsMap = Collections.unmodifiableMap(tempDs);
        this.txMap = Collections.unmodifiableMap(tempTx);
    }

    public StupidQL getDataSource(String name) {
        StupidQL ds = dsMap.get(name);
        if (ds == null) throw new IllegalArgumentException("Invalid datasource name: " + name + ". Available: " + dsMap.keySet());
        return ds;
    }

    private ThreadLocal<StupidQL> getThreadLocal(String name) {
        ThreadLocal<StupidQL> tl = txMap.get(name);
        if (tl == null) {
            throw new IllegalArgumentException("Invalid datasource name: " + name);
        }
        return tl;
    }

    public StupidQL getTx(String name) {
        return getThreadLocal(name).get();
    }

    public <T> T runTx(String name, Function<StupidQL, T> action) {
        ThreadLocal<StupidQL> tl = getThreadLocal(name);

        // A transaction already bound to this thread is reused, so an inner runTx joins the outer
        // one instead of opening a second.
        StupidQL existingTx = tl.get();
        if (existingTx != null) {
            return action.apply(existingTx);
        }

        StupidQL template = getDataSource(name);
        return template.transaction(tx -> {
            try {
                tl.set(tx);
                return action.apply(tx);
            } finally {
                // Cleared in finally so a pooled thread never keeps a finished transaction visible
                // to getTx.
                tl.remove();
            }
        });
    }

    public <T> T runTx(Function<StupidQL, T> action) {
        return runTx("main", action);
    }
}
