package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Android system around the app, under Robolectric: the phone's platform is set
 * up (Phone, the sign-in service), the app's activities are created and shown when started, its
 * services created and run, stopped ones destroyed, the sign-in service's screens answered, and
 * the loopers run as the phone would until the app is idle. It also tells what the app shows.
 */
public class Host {
    public static final String PACKAGE = "com.samsung.android.easysetup";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents the app sent to other apps (home, the store, ...). */
    public final List<Intent> outside = new ArrayList<>();
    /** Sign-in requests not answered yet. */
    private final List<Intent> mSignInRequests = new ArrayList<>();
    private int mStartId = 0;

    public Host() {
        Phone.reset();
        TvStandIn.outOfRange();
        Phone.install(app.getBaseContext());
        SignInService.install(app);
        StorePage.install();
    }

    /** A phone with Bluetooth on, on its Wi-Fi network, signed in, with the TV in range. */
    public static Host phone(TvStandIn tv) {
        Host host = new Host();
        Phone.bluetooth(true);
        Phone.connectWifi();
        SignInService.signIn(host.app, SignInService.signInAs);
        tv.inRange();
        return host;
    }

    public Activity start(Intent intent) {
        Activity activity = create(intent);
        idle();
        return activity;
    }

    public void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle();
    }

    @SuppressWarnings("unchecked")
    private Activity create(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new instance, whatever the intent's flags or the activity's
            // launch mode. Android may instead reuse an existing instance or clear the activities
            // above it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            Phone.install(controller.get().getBaseContext());
            activities.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++mStartId);
    }

    /**
     * Runs until nothing happens for a while: nothing started, nothing due soon on the main
     * looper; a second, or four while a link to a TV is open, for the TV to answer.
     */
    public void idle() {
        long quietSince = System.currentTimeMillis();
        for (int i = 0; i < 20000 && System.currentTimeMillis() - quietSince < (Radio.openLinks() > 0 ? 4000 : 1000); i++) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Lets this much time pass on the main looper at once, then runs until idle. */
    public void advance(Duration duration) {
        ShadowLooper main = Shadow.extract(Looper.getMainLooper());
        main.idleFor(duration);
        idle();
    }

    private boolean step() {
        ShadowLooper main = Shadow.extract(Looper.getMainLooper());
        Duration next = main.getNextScheduledTaskTime();
        boolean busy = !main.isIdle() || (next.toMillis() > 0 && next.toMillis() - android.os.SystemClock.uptimeMillis() < 5000);
        main.idleFor(Duration.ofMillis(20));
        busy |= dispatch();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return busy;
    }

    private boolean dispatch() {
        boolean busy = false;
        ShadowApplication shadowApp = Shadow.extract(app);
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            busy = true;
            ComponentName component = next.getComponent();
            if (component != null && PACKAGE.equals(component.getPackageName())) {
                create(next);
            } else if (SignInService.handles(next)) {
                mSignInRequests.add(next);
            } else {
                // An intent for another app is only recorded here and never started. Android would
                // resolve it and launch the matching app, or fail when none exists.
                outside.add(next);
            }
        }
        // The app asks from a worker thread too, and Robolectric lists such a request a moment
        // before it can take its result: that one is answered at a later step.
        for (Intent request : new ArrayList<>(mSignInRequests)) {
            Intent result = SignInService.answer(app, request);
            ShadowActivity requester = Shadow.extract(newestActivity());
            try {
                requester.receiveResult(request, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
                mSignInRequests.remove(request);
            } catch (NullPointerException e) {
                if (!String.valueOf(e.getMessage()).startsWith("No intent matches")) {
                    throw e;
                }
            }
            busy = true;
        }
        while ((next = shadowApp.getNextStartedService()) != null) {
            busy = true;
            ComponentName component = next.getComponent();
            if (component != null && PACKAGE.equals(component.getPackageName())) {
                startService(next);
            } else {
                // Another app's service is only recorded, not started or bound, unlike Android.
                outside.add(next);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                busy = true;
                controller.pause().stop().destroy();
            }
        }
        // A service that stopped itself is destroyed at the next step even while a client is bound
        // to it. Android keeps a bound service alive until its clients unbind.
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            ShadowService service = Shadow.extract(entry.getValue().get());
            if (service.isStoppedBySelf()) {
                busy = true;
                services.remove(entry.getKey());
                entry.getValue().destroy();
            }
        }
        return busy;
    }

    private Activity newestActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i).get();
            }
        }
        return null;
    }

    /** The dialogs on screen, newest last: those of a finishing or destroyed activity went with its window. */
    public List<AlertDialog> dialogs() {
        List<AlertDialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = ownerOf(dialog.getContext());
            if (dialog instanceof AlertDialog && dialog.isShowing() && (owner == null || !(owner.isFinishing() || owner.isDestroyed()))) {
                shown.add((AlertDialog) dialog);
            }
        }
        return shown;
    }

    private static Activity ownerOf(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Presses the button with this text on the newest dialog that has one; false if none does. */
    public boolean press(String text) {
        List<AlertDialog> shown = dialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = shown.get(i).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && text.equalsIgnoreCase(button.getText().toString())) {
                    button.performClick();
                    idle();
                    return true;
                }
            }
        }
        return false;
    }

    /** What each dialog on screen shows: title, message, options with their state, buttons. */
    public List<String> screens() {
        List<String> lines = new ArrayList<>();
        for (AlertDialog dialog : dialogs()) {
            ShadowAlertDialog shadow = Shadow.extract(dialog);
            lines.add("screen:" + (shadow.getTitle() == null ? "" : " " + shadow.getTitle()));
            if (shadow.getMessage() != null && shadow.getMessage().length() > 0) {
                lines.add("  message: " + shadow.getMessage());
            }
            if (shadow.getView() != null) {
                describe(shadow.getView(), lines);
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                    lines.add("  button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)"));
                }
            }
        }
        return lines;
    }

    private static void describe(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            CheckBox box = null;
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof CheckBox && child.getVisibility() == View.VISIBLE) {
                    box = (CheckBox) child;
                } else if (child instanceof TextView && child.getVisibility() == View.VISIBLE && ((TextView) child).getText().length() > 0) {
                    texts.append(texts.length() > 0 ? " - " : "").append(((TextView) child).getText());
                }
            }
            if (box != null) {
                lines.add("  option: [" + (box.isChecked() ? "x" : " ") + "] " + texts + (box.isEnabled() ? "" : " (disabled)"));
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), lines);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add("  text: " + ((TextView) view).getText());
        }
    }

    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        ShadowApplication shadowApp = Shadow.extract(app);
        for (Toast toast : shadowApp.getShownToasts()) {
            try {
                Field text = ShadowToast.class.getDeclaredField("text");
                text.setAccessible(true);
                texts.add((String) text.get(Shadow.extract(toast)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return texts;
    }

    public List<String> notifications() {
        List<String> titles = new ArrayList<>();
        ShadowNotificationManager nm = Shadow.extract(app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (Notification notification : nm.getAllNotifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    public List<Intent> broadcasts() {
        ShadowApplication shadowApp = Shadow.extract(app);
        return shadowApp.getBroadcastIntents();
    }

    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder(intent.getAction() != null ? intent.getAction()
                : intent.getComponent() != null ? intent.getComponent().getClassName() : "(intent)");
        if (intent.getAction() != null && intent.getComponent() != null) {
            sb.append(" ").append(intent.getComponent().flattenToShortString());
        }
        if (intent.getCategories() != null) {
            sb.append(" ").append(intent.getCategories());
        }
        if (intent.getData() != null) {
            sb.append(" ").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(" ").append(key).append("=").append(extras.get(key));
            }
        }
        return sb.toString();
    }
}
