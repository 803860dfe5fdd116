package android.support.text.emoji;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's EmojiCompat (not served: it downloads its emoji font through
 * a font provider service). init asks the config for its font; the outcome goes to the registered
 * callbacks on the main thread. No glyphs are replaced: text passes unchanged.
 */
public class EmojiCompat {

    private EmojiCompat() {
    }

    public static EmojiCompat init(Config config) {
        Throwable failure = config.load();
        Handler main = new Handler(Looper.getMainLooper());
        for (InitCallback callback : config.initCallbacks) {
            main.post(() -> {
                if (failure == null) {
                    callback.onInitialized();
                } else {
                    callback.onFailed(failure);
                }
            });
        }
        return new EmojiCompat();
    }

    public abstract static class Config {

        final List<InitCallback> initCallbacks = new ArrayList<>();
        boolean replaceAll;

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }

        public Config registerInitCallback(InitCallback initCallback) {
            initCallbacks.add(initCallback);
            return this;
        }

        /**
         * Loads the emoji font; returns null when it is ready, else the reason it is not.
         */
        abstract Throwable load();
    }

    public abstract static class InitCallback {

        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }
}
