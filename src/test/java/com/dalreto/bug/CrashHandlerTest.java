/*
 * Checks that CrashHandler.create installs a handler that writes an uncaught worker-thread
 * exception to crash.log in the app's files directory. The log must name the thread and the
 * exception, and include a stack frame. The handler must then pass the same exception on to the
 * default handler that was set before create.
 */
package com.dalreto.bug;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOnToThePreviousHandler() throws Exception {
        // Saved so the finally block can restore the process-wide default handler; otherwise later
        // tests in the same JVM would keep the stub.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array lets the lambda record the exception, because a lambda may only
        // capture effectively final locals.
        Throwable[] handedOn = new Throwable[1];
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
            Context context = RuntimeEnvironment.getApplication();
            // The stub must be in place before create, so that it is the handler the crash is
            // passed on to.
            CrashHandler.create(context);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash for the log");
            }, "worker-7");
            thread.start();
            thread.join();

            assertTrue(handedOn[0] instanceof IllegalStateException);
            String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "crash.log").toPath()), "UTF-8");
            assertTrue(log, log.contains("thread worker-7") && log.contains("IllegalStateException: crash for the log")
                    && log.contains("at com.dalreto.bug.CrashHandlerTest"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
