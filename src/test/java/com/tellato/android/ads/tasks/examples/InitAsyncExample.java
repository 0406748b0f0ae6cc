/*
 * Runs InitAsync once and prints the thread names of the caller and of the callback so the two can
 * be compared. It then prints the CCLog lines the task logged and its final status. get() blocks
 * until the background work ends, and idling the main looper lets the task's finishing step run
 * before the status is printed.
 */
package com.tellato.android.ads.tasks.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tellato.android.ads.tasks.InitAsync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example: InitAsync runs its callback's onInitExecute() in the background of an AsyncTask.
 * Run: mvn -q test -Dtest=InitAsyncExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class InitAsyncExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InitAsync task = new InitAsync(() -> System.out.println("onInitExecute on " + Thread.currentThread().getName()));
        System.out.println("execute on " + Thread.currentThread().getName());
        task.execute(activity);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("CCLog")) {
            System.out.println("log: " + log.msg);
        }
        // Printed after the looper drains, so it shows the task's state after completion.
        System.out.println("task " + task.getStatus());
    }
}
