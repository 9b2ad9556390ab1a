/*
 * Process-wide singleton that fans BusEvent objects out to registered listeners. A listener is
 * either an IBusListener or a Kotlin function; both are kept in one list guarded by the instance
 * lock. sendEvent delivers on the main thread, and delivery iterates over a snapshot so listeners
 * may add or remove themselves while it runs.
 */
package com.elreto.klduanju.bus;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * App-wide event bus. Listeners are IBusListener or Kotlin (BusEvent) -> Unit values; removal
 * matches the instance that was added. Events reach listeners on the main thread: at once when
 * sent from it, otherwise posted to it.
 */
public final class Bus {
    private static final Bus INSTANCE = new Bus();

    /**
     * Holds IBusListener and Function1 objects side by side. It is read and written only while
     * holding this lock.
     */
    private final List<Object> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Bus() {
    }

    public static Bus getInstance() {
        return INSTANCE;
    }

    public void addListener(IBusListener listener) {
        add(listener);
    }

    public void addListener(Function1<? super BusEvent, Unit> listener) {
        add(listener);
    }

    public void removeListener(IBusListener listener) {
        remove(listener);
    }

    public void removeListener(Function1<? super BusEvent, Unit> listener) {
        remove(listener);
    }

    public void sendEvent(BusEvent event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            mainHandler.post(() -> deliver(event));
        }
    }

    private synchronized void add(Object listener) {
        // Null is ignored, and a listener already present (by equals) is not added twice, so it is
        // called once per event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private synchronized void remove(Object listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    private void deliver(BusEvent event) {
        Object[] snapshot;
        synchronized (this) {
            // Copied under the lock and iterated outside it, so listener code never runs while the
            // lock is held.
            snapshot = listeners.toArray();
        }
        for (Object listener : snapshot) {
            synchronized (this) {
                // A listener removed by an earlier listener during this delivery is skipped. One
                // added during delivery waits for the next event.
                if (!listeners.contains(listener)) continue;
            }
            // add only receives the two overload types, so anything that is not an IBusListener is
            // a Function1.
            if (listener instanceof IBusListener) {
                ((IBusListener) listener).onBusEvent(event);
            } else {
                ((Function1<BusEvent, Unit>) listener).invoke(event);
            }
        }
    }
}
