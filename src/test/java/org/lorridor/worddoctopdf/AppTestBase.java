package org.lorridor.worddoctopdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and gives the tests the device's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    MainActivity activity;

    @Before
    public void startApp() {
        // process-wide statics outlive an activity, as in one Android process
        globals.returntolast = globals.STATUS_EMPTY_FRAG_CONTAINER;
        globals.setWorking(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setAsyncRunningStatus(false);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Runs the service the app last started, on its own worker thread as Android would. */
    static void runStartedService(Class<? extends Service> type) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    /** Delivers what the main thread is sent until done holds, for ten seconds at most. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    <T> T fragmentIn(int container, Class<T> type) {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(container);
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** The options menu, as the action bar holds it. */
    Menu optionsMenu() {
        Toolbar bar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    static String lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
