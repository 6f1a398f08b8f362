package se.drarefen.books.ikkvold;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;

import se.drarefen.base.downloadbase.TextUtil;

/**
 * Handler on the main looper that runs a chain of steps, each step
 * being a single message that schedules the next one.
 */
public final class ScheduleHandler extends Handler {

    /** Callback for the steps of the handler. */
    interface Callback {
        /** Resolves a slot for the given page; it is later passed to {@link #releaseSlot}. */
        int resolveSlot(Chapter.ChapterPage entry);
        /** Releases a slot returned by {@link #resolveSlot}. */
        void releaseSlot(int slot);
        /** Applies the given state after it was cleared. */
        void applyState(TextUtil.HandlerSignal action);
        /** Sets the loading flag. */
        void setLoading(boolean visible);
    }

    Callback callback;
    private TextUtil.HandlerSignal state = new TextUtil.HandlerSignal(this);

    // Internal state
    private int attempts;
    private int pendingDelay;
    private long baseDelay;
    private int retryDelay;
    private int step;
    private Chapter.ChapterPage current;
    private int activeIndex;

    /** Creates a new schedule handler with the given callback. */
    public ScheduleHandler(final Callback cb) {
        // Bound to the main looper, so every step runs on the main thread, whichever thread sends
        // the messages.
        super(Looper.getMainLooper());
        callback = cb;

        attempts = 0;
        activeIndex = -1;
        pendingDelay = 0;
        // The wait after BURST is at least 500 ms. RETRY always waits 2000 ms.
        baseDelay = 500;
        retryDelay = 2000;
        current = null;
    }

    // ------------------------------------------------------------------
    // Message dispatch
    // ------------------------------------------------------------------

    @Override
    public final void handleMessage(final Message act) {
        // A full chain runs LOAD 2, LOADING 3, BURST 4, RETRY 5, ADVANCE 6 and ends at RESET 1.
        // The step + 1 moves depend on these codes being consecutive.
        switch (act.what) {

        case Signal.RESET: {
            // The same state arrays are cleared in place and passed on, so the callback always
            // receives the one shared object.
            Arrays.fill(state.completed, false);
            Arrays.fill(state.pending, false);

            callback.applyState(state);
            break;
        }

        case Signal.LOAD: {
            // current is replaced even by null. A null page skips to IDLE, which releases any held
            // slot.
            if ((current = (Chapter.ChapterPage) (act.obj)) != null) {
                step = Signal.LOADING;
                sendEmptyMessage(step);
            } else {
                sendEmptyMessage(Signal.IDLE);
            }
            break;
        }

        case Signal.LOADING: {
            // step is LOADING here, so this sends BURST.
            sendEmptyMessage(step + 1);
            break;
        }

        case Signal.BURST: {
            int r = 0;

            // step becomes RETRY, so the delayed message below runs RETRY.
            step = Signal.BURST + 1;

            // Without a page path no slot is resolved, and the page's extra frames do not count
            // toward the wait.
            if ((current != null) && (current.path != null)) {
                r = current.extraFrames;
                // A slot still held from the previous page is released before the next is taken.
                if (activeIndex != -1)
                    callback.releaseSlot(activeIndex);
                activeIndex = callback.resolveSlot(current);
            }

            callback.setLoading(false);
            // extraFrames 1200 waits 1200 ms; extraFrames 0 waits the 500 ms base.
            sendEmptyMessageDelayed(step, Math.max(r, baseDelay));
            break;
        }

        case Signal.RETRY: {
            step = Signal.RETRY;
            sendEmptyMessageDelayed(step + 1, retryDelay);
            break;
        }

        case Signal.ADVANCE: {
            sendEmptyMessage(Signal.RESET);
            break;
        }

        case Signal.IDLE: {
            // activeIndex -1 marks that no slot is held, so a repeated IDLE does not release the
            // same slot twice.
            if (activeIndex != -1) {
                callback.releaseSlot(activeIndex);
                activeIndex = -1;
            }
            break;
        }

        case Signal.START: {
            callback.setLoading(false);
            break;
        }

        default:
            break;
        }

        super.handleMessage(act);
    }

    /**
     * Message codes of the handler steps.
     */
    static final class Signal {
        private Signal() { }

        /** Releases the active slot, if any. */
        public static final int IDLE = 7;
        /** Clears the loading flag. */
        public static final int START = 20;
        /** Forwards to the next step. */
        public static final int LOADING = 3;
        /** Resolves a slot for the current page and waits before the next step. */
        public static final int BURST = 4;
        /** Clears the state and hands it to the callback. */
        public static final int RESET = 1;
        /** Waits the retry delay before the next step. */
        public static final int RETRY = 5;
        /** Starts the chain again with a reset. */
        public static final int ADVANCE = 6;
        /** Takes the page from the message object. */
        public static final int LOAD = 2;
    }
}
