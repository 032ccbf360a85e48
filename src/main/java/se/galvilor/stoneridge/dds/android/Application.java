/*
 * Sets up crash logging and java.util.logging when the app starts. The constructor installs a
 * CrashHandler that logs any uncaught exception and then passes it to the handler that was in
 * place before. onCreate points java.io.tmpdir at the app's files directory, loads the logging
 * configuration from a raw resource and logs a session header with device details and the app
 * version.
 */
package se.galvilor.stoneridge.dds.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import se.galvilor.stoneridge.dds.android.util.UiUtility;

public class Application extends android.app.Application {
    private static String LOG_TAG = Application.class.getSimpleName();
    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    public Application() {
        // Captured before being replaced so CrashHandler can delegate to it; installing in the
        // constructor covers crashes that happen during onCreate too.
        this.mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Redirects java.io.tmpdir, used by File.createTempFile and similar calls, to the app's
        // private files directory.
        System.setProperty("java.io.tmpdir", getFilesDir().getAbsolutePath());

        InputStream inputStream = getResources().openRawResource(R.raw.logging);
        try {
            // If reading the configuration throws, the catch below skips the session header
            // entirely.
            LogManager.getLogManager().readConfiguration(inputStream);
            String newLine = System.getProperty("line.separator");
            String appVer;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVer = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package entry still lets the header be written, with "unknown" as the
                // version.
                appVer = "unknown";
            }

            // Let's write some info about the current session to the log.
            String info = "Starting App Session." + newLine +
                    "Phone details: " + newLine +
                    "Model: " + Build.MODEL + newLine +
                    "ID: " + Build.ID + newLine +
                    "API Level: " + Build.VERSION.SDK_INT + newLine +
                    "App version: " + appVer + newLine;

            // The header goes through the logger named after UiUtility, so the configuration
            // loaded above decides its level and handlers.
            Logger logger = Logger.getLogger(UiUtility.class.getName());
            logger.info(info);
        } catch (IOException e) {
            if (Log.isLoggable(LOG_TAG, Log.ERROR)) {
                Log.e(LOG_TAG, "Error has occurred while configuring LogManager", e);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Logger log = Logger.getLogger(CrashHandler.class.getName());

        public CrashHandler() {
            // Do nothing
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // Exit code 10 is used both when no earlier handler exists and when logging or
            // delegation itself throws, so a failure inside the handler still ends the process.
            try {
                log.log(Level.SEVERE, "A thread has crashed. Thread name: " + thread.getName(), e);
                if (mDefaultExceptionHandler != null) {
                    mDefaultExceptionHandler.uncaughtException(thread, e);
                } else {
                    System.exit(10);
                }
            } catch (Throwable t) {
                System.exit(10);
            }
        }
    }
}
