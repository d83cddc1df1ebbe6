// Stand-in for the closed logging library's LogDispatcher: registered handlers receive log lines;
// DebugHandler writes them to the Android log.
package logging.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class LogDispatcher {

    public interface Handler {
        void handle(int priority, String tag, String message);
    }

    public static class DebugHandler implements Handler {
        @Override
        public void handle(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }
    }

    private static final CopyOnWriteArrayList<Handler> handlers = new CopyOnWriteArrayList<>();

    public static void register(Handler handler) {
        handlers.addIfAbsent(handler);
    }

    public static void dispatch(int priority, String tag, String message) {
        for (Handler handler : handlers) {
            handler.handle(priority, tag, message);
        }
    }
}
