package com.landicorp.testframe;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Shows log lines from any thread in a LogView on the main thread; with isWriteFile the line is
 * also appended to landi_test_log.txt in the app's files.
 */
public class ShowLogHandler extends Handler {
    private static final String TAG = "ShowLogHandler";
    private final LogView logView;

    public ShowLogHandler(LogView logView) {
        super(Looper.getMainLooper());
        this.logView = logView;
    }

    public void showMessage(final String msg, boolean isWriteFile) {
        if (isWriteFile) {
            try {
                FileWriter writer = new FileWriter(logView.getContext().getFilesDir() + "/landi_test_log.txt", true);
                writer.write(msg + "\n");
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "write log file", e);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                logView.appendLine(msg);
            }
        });
    }
}
