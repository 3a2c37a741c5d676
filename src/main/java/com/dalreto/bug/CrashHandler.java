/*
 * Registers itself as the process-wide handler for uncaught exceptions. For each crash it appends
 * the thread name, local time and stack trace to crash.log in the app's files directory, then
 * passes the same exception to the handler that was installed before it. Callers use create, which
 * builds the handler and registers it in one step.
 */
package com.dalreto.bug;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局异常捕获：把崩溃信息写入 files/crash.log，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Context context) {
        // The application context is kept when there is one, so a handler that lives for the whole
        // process does not hold an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The previous handler must be read here, before create replaces it. Read afterwards, it
        // would be this handler, and the delegation below would call itself forever.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static CrashHandler create(Context context) {
        CrashHandler handler = new CrashHandler(context);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File file = new File(context.getFilesDir(), "crash.log");
        PrintWriter writer = null;
        try {
            // The true flag opens the file in append mode, so each crash adds to the log instead
            // of overwriting it.
            writer = new PrintWriter(new FileWriter(file, true));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            writer.println("---- " + time + " thread " + thread.getName() + " ----");
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
        // Delegation also runs when writing the log failed, so the prior handler still receives
        // every exception.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
