/*
 * Measures how long each translation engine takes to answer a tiny fixed request and shares the
 * results with UI listeners. probeAll replays a fresh cache when it can; otherwise it starts a
 * coordinator thread unless a probe is already running. The coordinator marks every displayed
 * engine PENDING, then SKIP_PRO or NEED_KEY for those blocked by membership or a missing key. It
 * pings the rest on a three-thread pool and waits for them up to a deadline. The status map is
 * replaced copy-on-write under lock and published to listeners on the UI thread after every
 * change, and the probing flag stays set from probeAll until the coordinator's finally block.
 */
package org.telegram.messenger.translate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * Shared latency probe for translation engines.
 */
public final class EngineLatencyProbe {

    private static final EngineLatencyProbe INSTANCE = new EngineLatencyProbe();

    /**
     * Timeout for each ping; the coordinator waits this plus 5 s, 17 s in all, for the whole
     * batch.
     */
    private static final int PER_ENGINE_TIMEOUT_MS = 12000;
    /**
     * Pool size, so at most three engines are pinged at once.
     */
    private static final int MAX_PARALLEL = 3;
    /**
     * Results younger than 60 s can be replayed without probing again.
     */
    private static final long CACHE_TTL_MS = 60_000L;

    /**
     * PENDING means not yet resolved; SKIP_PRO and NEED_KEY engines are never pinged and carry no
     * time.
     */
    public enum Kind {
        OK,
        TIMEOUT,
        FAIL,
        SKIP_PRO,
        NEED_KEY,
        PENDING
    }

    /**
     * ms is the elapsed wall-clock time for OK, FAIL and TIMEOUT results built by pingOne, and
     * null otherwise.
     */
    public static final class Status {
        public final Kind kind;
        public final Long ms;

        public Status(Kind kind, Long ms) {
            this.kind = kind;
            this.ms = ms;
        }
    }

    public interface Listener {
        void onUpdated(Map<TranslationEngine, Status> statuses, boolean probing);
    }

    /**
     * A copy-on-write list, so the UI-thread loop in publish can run while listeners are added or
     * removed.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards each replacement of statuses and each copy taken from it.
     */
    private final Object lock = new Object();
    private final AtomicBoolean probing = new AtomicBoolean(false);

    private final ExecutorService probeExecutor = Executors.newFixedThreadPool(MAX_PARALLEL, runnable -> {
        Thread thread = new Thread(runnable, "engine-latency");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    /**
     * Always replaced by a new map and never changed after assignment, so statusOf can read it
     * through the volatile without taking the lock.
     */
    private volatile Map<TranslationEngine, Status> statuses = new LinkedHashMap<>();
    /**
     * Time of the last result or the last finished run; 0 means no probe has completed.
     */
    private volatile long atMs;

    private EngineLatencyProbe() {
    }

    public static EngineLatencyProbe getInstance() {
        return INSTANCE;
    }

    /**
     * The new listener gets the current snapshot at once, on the calling thread rather than
     * through the UI-thread post.
     */
    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
        listener.onUpdated(snapshotStatuses(), probing.get());
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public Status statusOf(TranslationEngine engine) {
        return statuses.get(engine);
    }

    /**
     * OK with 230 gives "230ms"; SKIP_PRO, and OK without a time, give null, so no suffix is
     * shown.
     */
    public static String latencySuffix(Status status) {
        if (status == null) {
            return null;
        }
        switch (status.kind) {
            case OK:
                if (status.ms != null) {
                    return status.ms + "ms";
                }
                return null;
            case TIMEOUT:
                return LocaleController.getString(R.string.LingoLatencyTimeout);
            case FAIL:
                if (status.ms != null) {
                    return LocaleController.formatString(R.string.LingoLatencyFailMs, status.ms);
                }
                return LocaleController.getString(R.string.LingoLatencyFail);
            case NEED_KEY:
                return LocaleController.getString(R.string.LingoLatencyNeedKey);
            case PENDING:
                return "\u2026";
            default:
                return null;
        }
    }

    /**
     * AUTO never shows latency; other engines read like "Alpha · 230ms", or the bare label when
     * there is no suffix.
     */
    public static String labelWithLatency(TranslationEngine engine) {
        if (engine == null) {
            return "";
        }
        if (engine == TranslationEngine.AUTO) {
            return TranslationEngineUi.label(engine);
        }
        String base = TranslationEngineUi.label(engine);
        String suffix = latencySuffix(getInstance().statusOf(engine));
        if (suffix == null || suffix.isEmpty()) {
            return base;
        }
        return base + " \u00b7 " + suffix;
    }

    public void probeAll(boolean force) {
        // Without force, a valid cache and no probe running just republishes the cached statuses.
        if (!force && cacheCovers() && !probing.get()) {
            publish();
            return;
        }
        // A probe already running stands for a forced one too: a second coordinator would reset
        // its finished results and clear its probing flag early.
        if (!probing.compareAndSet(false, true)) {
            return;
        }
        probing.set(true);
        Thread coordinator = new Thread(() -> runProbe(force), "engine-latency-coord");
        coordinator.setPriority(Thread.NORM_PRIORITY - 1);
        coordinator.start();
    }

    /**
     * False when nothing has been stored, when the clock went backwards (negative age), when the
     * results are 60 s old or more, or when any displayed engine is missing or still PENDING. For
     * example, results 59 s old with every engine resolved count as covered.
     */
    private boolean cacheCovers() {
        long age = System.currentTimeMillis() - atMs;
        if (atMs <= 0 || age < 0 || age >= CACHE_TTL_MS) {
            return false;
        }
        Map<TranslationEngine, Status> snapshot = statuses;
        if (snapshot == null || snapshot.isEmpty()) {
            return false;
        }
        for (TranslationEngine engine : displayEngines()) {
            Status status = snapshot.get(engine);
            if (status == null || status.kind == Kind.PENDING) {
                return false;
            }
        }
        return true;
    }

    private void runProbe(boolean force) {
        try {
            // The cache is checked again on the coordinator thread; returning here still runs the
            // finally block, so the flag is cleared.
            if (!force && cacheCovers()) {
                return;
            }
            List<TranslationEngine> engines = displayEngines();
            // The same map is reused: it starts as all PENDING, is then overwritten with the skip
            // statuses, and each publish sees a copy of it.
            Map<TranslationEngine, Status> pending = new LinkedHashMap<>();
            for (TranslationEngine engine : engines) {
                pending.put(engine, new Status(Kind.PENDING, null));
            }
            // replaceStatuses copies the map, so the later puts into pending don't change what
            // listeners already hold.
            replaceStatuses(pending);
            publish();

            List<TranslationEngine> runnable = new ArrayList<>();
            for (TranslationEngine engine : engines) {
                // Engines with any other block result, or none, are pinged.
                TranslationEngineUi.SelectionBlock block = TranslationEngineUi.validateEngineSelection(engine);
                if (block == TranslationEngineUi.SelectionBlock.PRO_ONLY) {
                    pending.put(engine, new Status(Kind.SKIP_PRO, null));
                    continue;
                }
                if (block == TranslationEngineUi.SelectionBlock.DEEPL_KEY_REQUIRED
                        || block == TranslationEngineUi.SelectionBlock.CHATGPT_KEY_REQUIRED
                        || block == TranslationEngineUi.SelectionBlock.OPENAI_CUSTOM_CONFIG_REQUIRED
                        || block == TranslationEngineUi.SelectionBlock.DEEPSEEK_CUSTOM_KEY_REQUIRED) {
                    pending.put(engine, new Status(Kind.NEED_KEY, null));
                    continue;
                }
                runnable.add(engine);
            }
            replaceStatuses(pending);
            publish();

            final AtomicInteger remaining = new AtomicInteger(runnable.size());
            final Object doneLock = new Object();
            for (TranslationEngine engine : runnable) {
                probeExecutor.execute(() -> {
                    Status result = pingOne(engine);
                    // Each worker merges its own result into the latest map under lock, so workers
                    // finishing together don't drop each other's entries; atMs moves forward with
                    // every result.
                    synchronized (lock) {
                        Map<TranslationEngine, Status> next = new LinkedHashMap<>(statuses);
                        next.put(engine, result);
                        statuses = next;
                        atMs = System.currentTimeMillis();
                    }
                    publish();
                    // The decrement and the notify happen under doneLock, so the waiting
                    // coordinator can't miss the last completion between its check and its wait.
                    synchronized (doneLock) {
                        remaining.decrementAndGet();
                        doneLock.notifyAll();
                    }
                });
            }

            // wait(200) wakes at least every 200 ms to recheck the deadline. A ping still running
            // after 17 s keeps going and updates statuses later; until then its entry stays
            // PENDING, so cacheCovers stays false.
            if (!runnable.isEmpty()) {
                synchronized (doneLock) {
                    long deadline = System.currentTimeMillis() + PER_ENGINE_TIMEOUT_MS + 5000L;
                    while (remaining.get() > 0 && System.currentTimeMillis() < deadline) {
                        try {
                            doneLock.wait(200);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored and the coordinator stops waiting;
                            // the pings already submitted keep running.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            // Stamped even when nothing was pinged, so a run where every engine was skipped still
            // counts as fresh for the next 60 s.
            atMs = System.currentTimeMillis();
        } catch (Exception e) {
            FileLog.e(e);
        } finally {
            // The flag is always cleared and the final state published with probing false, even
            // after an exception.
            probing.set(false);
            publish();
        }
    }

    /**
     * Translates the fixed text "hi" from "en" to "zh-CN": a non-blank result is OK, a null or
     * blank one is FAIL, a TimeoutException is TIMEOUT, and any other throwable is FAIL, each with
     * the elapsed milliseconds.
     */
    private Status pingOne(TranslationEngine engine) {
        long start = System.currentTimeMillis();
        try {
            TranslateResult result = TranslateService.getInstance().translateExact(
                    "hi", "en", "zh-CN", engine, PER_ENGINE_TIMEOUT_MS);
            if (result != null && result.translated != null && !result.translated.trim().isEmpty()) {
                return new Status(Kind.OK, System.currentTimeMillis() - start);
            }
            return new Status(Kind.FAIL, System.currentTimeMillis() - start);
        } catch (TimeoutException e) {
            return new Status(Kind.TIMEOUT, System.currentTimeMillis() - start);
        } catch (Throwable e) {
            return new Status(Kind.FAIL, System.currentTimeMillis() - start);
        }
    }

    private void replaceStatuses(Map<TranslationEngine, Status> next) {
        synchronized (lock) {
            statuses = new LinkedHashMap<>(next);
        }
    }

    private Map<TranslationEngine, Status> snapshotStatuses() {
        synchronized (lock) {
            return new LinkedHashMap<>(statuses);
        }
    }

    private void publish() {
        // The snapshot and the flag are captured on the calling thread before posting, so
        // listeners see the state as of this call; a listener that throws is ignored so the rest
        // are still notified.
        Map<TranslationEngine, Status> snapshot = snapshotStatuses();
        boolean isProbing = probing.get();
        AndroidUtilities.runOnUIThread(() -> {
            for (Listener listener : listeners) {
                try {
                    listener.onUpdated(snapshot, isProbing);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private static List<TranslationEngine> displayEngines() {
        return TranslationEngineUi.displayEngines();
    }
}
