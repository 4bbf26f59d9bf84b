// Stands in for GeckoView's GeckoResult (GeckoView is not served here): a result that completes
// once, with a value or an error; accept() calls back on the main thread.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean complete;
    private T value;
    private Throwable error;
    private final List<Runnable> waiting = new ArrayList<>();

    public GeckoResult() {}

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    public void complete(T value) {
        finish(value, null);
    }

    public void completeExceptionally(Throwable error) {
        finish(null, error);
    }

    private void finish(T value, Throwable error) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) throw new IllegalStateException("result is already complete");
            complete = true;
            this.value = value;
            this.error = error;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) postToMain(r);
    }

    public void accept(Consumer<T> valueConsumer) {
        accept(valueConsumer, null);
    }

    /**
     * Returns nothing, where GeckoView's accept returns a GeckoResult to chain further calls on.
     */
    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> errorConsumer) {
        Runnable call = () -> {
            if (error != null) {
                if (errorConsumer != null) errorConsumer.accept(error);
            } else if (valueConsumer != null) {
                valueConsumer.accept(value);
            }
        };
        synchronized (this) {
            if (!complete) {
                waiting.add(call);
                return;
            }
        }
        postToMain(call);
    }

    /**
     * Always posts to the main looper, where GeckoView calls back on the thread that created the
     * result.
     */
    static void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
