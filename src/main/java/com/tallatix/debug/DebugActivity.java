/*
 * Builds a scrolling text view in code, then has Logger write the log and fills the view with the
 * file's path and contents once the callback hands over the file.
 */
package com.tallatix.debug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tallatix.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Shows the debug log that Logger.writeLogFile generates (device, services, sensors, settings).
 */
public class DebugActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView logView = new TextView(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logView);
        setContentView(scrollView);

        Logger.writeLogFile(this, new Logger.LogCallback() {
            @Override
            public void onLogFileReady(File file) {
                // A null file gets the fixed message in place of the path and contents.
                logView.setText(file != null ? file.getAbsolutePath() + "\n\n" + read(file) : "No log file");
            }
        });
    }

    private static String read(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                // One read call fills a buffer sized from file.length(); an empty file can return
                // -1, which Math.max turns into an empty string.
                int length = in.read(data);
                return new String(data, 0, Math.max(length, 0));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error("DebugActivity", "Unable to read log file", e);
            // A failed read leaves only the path above an empty body.
            return "";
        }
    }
}
