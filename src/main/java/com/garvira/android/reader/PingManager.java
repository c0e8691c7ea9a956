/*
 * Tracks reading-progress pings for each library item, storing every ping in the local cache and
 * sending buffered ones on a shared timer. register queues a first ping and starts the timer. Each
 * tick re-queues a ping for any item whose sentence has moved, swaps out the pending buffers,
 * sends them, and re-queues any ping whose send fails. unregister runs one last tick before it
 * drops the item, and the timer stops once nothing is pending or tracked.
 */
package com.garvira.android.reader;

import com.a.a.x;
import com.garvira.android.models.Document;
import com.garvira.android.models.LibraryItem;
import com.garvira.android.models.Ping;
import com.garvira.android.utils.PingBuffer;
import com.garvira.android.utils.cache.LocalCache;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PingManager {

    private static int TIME_BETWEEN_PINGS = 60;
    private static int MAX_PINGS_TO_SAVE_PER_BOOK = 50;

    private static PingManager instance = new PingManager();

    private Timer timer;
    private Map<LibraryItem, PingBuffer<Ping>> toSend = new HashMap<>();
    private Map<LibraryItem, Ping> lastQueued = new HashMap<>();

    public static void register(LibraryItem item, Document document) {
        instance.queue(new Ping(item, document.version));
        instance.start();
    }

    public static void unregister(LibraryItem item) {
        synchronized (instance) {
            instance.tick();
            instance.lastQueued.remove(item);
        }
    }

    private synchronized void start() {
        if (timer == null) {
            // A daemon timer, so it does not keep the process alive; the first tick runs at once
            // and then every 60 * 1000 ms.
            timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tick();
                }
            }, 0L, TIME_BETWEEN_PINGS * 1000);
        }
    }

    private synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    final synchronized void tick() {

        // enqueue the latest persistent ones
        for (Map.Entry<LibraryItem, Ping> entry : lastQueued.entrySet()) {
            // Only items whose current sentence is non-zero and differs from the last queued ping
            // get a fresh ping.
            if (entry.getKey().sentence != entry.getValue().sentence && entry.getKey().sentence != 0) {
                queue(new Ping(entry.getValue()));
            }
        }

        // prepare & send
        Map<LibraryItem, PingBuffer<Ping>> toSend = this.toSend;
        // Swapping in a new map before sending puts pings that failed sends re-queue into the next
        // tick's batch, not into the one being iterated.
        this.toSend = new HashMap<>();

        for (PingBuffer<Ping> buffer : toSend.values()) {
            for (final Ping ping : buffer) {
                if (ping.sentence != 0) { // check again to be safe
                    new Ping.Send(ping) {
                        @Override
                        public void onSuccess(JSONObject response, boolean refreshInProgress) {
                        }

                        @Override
                        public void onError(x error) {
                            queue(ping);
                        }
                    };
                }
            }
        }

        // we're done
        if (this.toSend.size() == 0 && lastQueued.size() == 0)
            stop();
    }

    final synchronized void queue(Ping ping) {

        LocalCache.getInstance().store(ping);

        // Pings at sentence 0 are cached but never buffered for sending or tracked.
        if (ping.sentence != 0) {

            if (!this.toSend.containsKey(ping.item))
                this.toSend.put(ping.item, new PingBuffer<>(MAX_PINGS_TO_SAVE_PER_BOOK));

            this.toSend.get(ping.item).add(ping);

            lastQueued.put(ping.item, ping);
        }
    }
}
