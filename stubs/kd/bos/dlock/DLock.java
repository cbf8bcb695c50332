/*
 * Stand-in for the platform's distributed lock: a named lock in this process; tryLock fails while
 * another holder has it.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DLock {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock() {
        return HOLDERS.putIfAbsent(name, this) == null || HOLDERS.get(name) == this;
    }

    public void unlock() {
        HOLDERS.remove(name, this);
    }
}
