package com.jalbebex.connectivityswitcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.connectivityswitcher.activities.UpdateActivity;
import com.jalbebex.connectivityswitcher.helpers.PreferenceHelper;
import com.jalbebex.connectivityswitcher.helpers.StatisticsHelper;
import com.jalbebex.edc.library.FirmwareUpdateService;
import com.jalbebex.edc.library.Jalbebex;
import com.jalbebex.edc.library.JalbebexService;
import com.jalbebex.stubs.StandInHeadset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The start: runs the app under Robolectric with the stand-in headset of stubs/ and prints what the
 * main screen shows. It does Android's part and no more: the application, Bluetooth on with the
 * headset bonded, the app's services created, started and bound as Android would, MainActivity
 * launched and the headset connected. Run it with
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static final String PHONE_NAME = "My Phone";
    public static final String PHONE_ADDRESS = "00:11:22:33:44:55";

    private static JalbebexService sJalbebexService;
    private static FirmwareUpdateService sFirmwareUpdateService;
    private static boolean sJalbebexStarted;
    private static long sLastRun;

    /**
     * A fresh process: the app's services created and answering their binds, the app's static state
     * new, and the phone's Bluetooth on.
     */
    public static void startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sLastRun = 0;
        sJalbebexStarted = false;
        clearStatic(Jalbebex.class, "sInstance");
        clearStatic(StatisticsHelper.class, "sInstance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(UpdateActivity.class, "mSelectedLanguage");
        clearStatic(UpdateActivity.class, "mCurrentDevice");
        StandInHeadset.setUpPhone(PHONE_NAME, PHONE_ADDRESS);
        sJalbebexService = Robolectric.buildService(JalbebexService.class).create().get();
        sFirmwareUpdateService = Robolectric.buildService(FirmwareUpdateService.class).create().get();
        answerBind(app, sJalbebexService);
        answerBind(app, sFirmwareUpdateService);
    }

    private static void answerBind(Application app, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /**
     * The end of the process: the library's service, if it was started, lets go of its link.
     */
    public static void stopProcess() {
        runAndroid();
        if (sJalbebexStarted) {
            sJalbebexService.onDestroy();
        }
    }

    public static JalbebexService getJalbebexService() {
        return sJalbebexService;
    }

    /**
     * Android's work for a moment: hands started services their intents and runs the main looper,
     * whose clock moves on as much as real time has since the last call.
     */
    public static void runAndroid() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue; // a bind, which Robolectric lists with the started services
            }
            boolean jalbebex = JalbebexService.class.getName().equals(intent.getComponent().getClassName());
            sJalbebexStarted |= jalbebex;
            (jalbebex ? sJalbebexService : sFirmwareUpdateService).onStartCommand(intent, 0, 1);
        }
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sLastRun == 0 ? 0 : now - sLastRun));
        sLastRun = now;
    }

    /**
     * Lets Android run until the condition holds or the time is up.
     */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runAndroid();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void start() throws Exception {
        startProcess();
        new PreferenceHelper(RuntimeEnvironment.getApplication()).storeVideoPlayed(true);
        StandInHeadset headset = new StandInHeadset("Fit Headset", "A0:E9:DB:00:00:01")
                .pairedDevice(PHONE_ADDRESS, PHONE_NAME, 0x5a020c)
                .pairedDevice("A0:E9:DB:00:00:02", "Laptop", 0x2a010c)
                .pairedDevice("A0:E9:DB:00:00:03", "Tablet", 0x5a0114);
        headset.bond();
        final ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        runAndroid();
        headset.connectIncoming();
        // The headset's colour is not the stored one: the main screen is rebuilt in its theme
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.get().isFinishing();
            }
        }, 10000);
        Intent rebuilt = shadowOf(first.get()).getNextStartedActivity();
        first.pause().stop().destroy();
        final Activity main = Robolectric.buildActivity(MainActivity.class, rebuilt).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.connections_container).getVisibility() == View.VISIBLE;
            }
        }, 3000);

        View root = main.getWindow().getDecorView();
        printTexts(root);
        saveScreenshot(root, new File("target/start.png"));
        stopProcess();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void saveScreenshot(View view, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Screenshot: " + file);
        } catch (Throwable e) {
            System.out.println("No screenshot here: " + e);
        }
    }
}
