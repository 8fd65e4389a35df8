/*
 * Shared test driver for the screen tests. device prepares the Robolectric application and
 * StubServer. open builds an activity from an intent through its full lifecycle. nextStarted and
 * follow turn the intents the app starts into running activities. All waiting goes through
 * waitUntil, which advances the main looper's clock in 20 ms steps and sleeps briefly between
 * steps. register and logIn drive the real register and login screens, typing into fields and
 * waiting for their toasts or for the screen to finish, so the session a test uses comes from the
 * app's own code.
 */
package net.velrolia.ehealth.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import net.velrolia.ehealth.R;
import net.velrolia.ehealth.UserLoginActivity;
import net.velrolia.ehealth.UserRegisterActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import stubs.StubServer;

/** The host's part: starts the backend stand-in, runs the app's screens as a phone would, and shows them. */
public final class AppHost {
    private AppHost() {}

    /** The stand-in backend, a mounted external storage as on a phone, and the permissions a user grants at install. */
    public static Application device() {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted ahead of any screen, including CALL_PHONE for the dialing intents the tests
        // expect.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() {
        Application app = device();
        // getLaunchIntentForPackage resolves the manifest's launcher activity. A null result would
        // fail inside open with a NullPointerException.
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static Activity open(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit. An
            // implicit intent has no component and causes a NullPointerException.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent lets the activity read its extras through getIntent.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app started, within the time given, or null. */
    public static Intent nextStarted(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep what it polled. Each poll takes the head of
        // Robolectric's started-activity queue, so an intent is returned only once.
        waitUntil(millis, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Null if nothing started in time. With millis 0 the queue is still checked once.
        return next[0];
    }

    /** Starts the next activity the app asked for, as the system would. */
    public static Activity follow() {
        Intent next = nextStarted(15000);
        if (next == null) throw new AssertionError("no activity was started");
        // The activity that made the request keeps running beside the new one.
        return open(next);
    }

    /** Runs the main looper, advancing the clock in small steps, until the condition holds or the time is out. */
    public static boolean waitUntil(long millis, BooleanSupplier condition) {
        // With millis 100 the rounds run at t = 0, 20, 40, 60, 80 and 100, so the looper advances
        // 120 ms in all.
        for (long t = 0; t <= millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                // The real sleep gives other threads time to post results to the main looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false.
                return false;
            }
        }
        return false;
    }

    /** The texts a person sees on the screen. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden views and everything below them are skipped, so only what is on screen counts.
        if (!v.isShown()) return;
        // Empty texts are left out, so a blank label does not shift list positions.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            // Children are walked in index order, so the list follows layout order, which the
            // tests that use positions depend on.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out; a width or height of zero makes createBitmap throw
        // an IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the target directory first, so the file must have a parent path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Types into a field as a person does: focus first. */
    public static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // Recorded on the shadow as well, so a screen that reads getCurrentFocus sees this field.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Taps the view and waits until the toast with this text shows. */
    public static boolean tapForToast(Activity activity, int id, String toast) {
        // Resetting first keeps an older toast with the same text from ending the wait at once.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        return waitUntil(15000, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Registers a new account through the register screen, with the code the SMS gateway stand-in sent. */
    public static void register(String phone, String password) {
        Activity a = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        type(a, R.id.username_edit, phone);
        if (!tapForToast(a, R.id.get_auth_code, "获取成功，请注意手机查收")) throw new AssertionError("no code for " + phone);
        // The code StubServer recorded for this phone exists only after get_auth_code succeeded,
        // so the request must come first.
        type(a, R.id.input_auth_code, StubServer.lastCode(phone));
        type(a, R.id.password_edit, password);
        // EditText01 receives the same password a second time.
        type(a, R.id.EditText01, password);
        // On failure the latest toast becomes the message, showing what the screen reported.
        if (!tapForToast(a, R.id.signin_button, "注册成功")) throw new AssertionError(ShadowToast.getTextOfLatestToast());
    }

    /** Logs in through the login screen and waits until it closes. */
    public static void logIn(String phone, String password) {
        ActivityController<UserLoginActivity> c = Robolectric.buildActivity(UserLoginActivity.class).setup();
        UserLoginActivity a = c.get();
        type(a, R.id.usernameEditText, phone);
        type(a, R.id.password_edit, password);
        a.findViewById(R.id.signin_button).performClick();
        // Success means the login screen finished itself. The toast text on failure shows why it
        // did not.
        if (!waitUntil(15000, a::isFinishing)) throw new AssertionError("login failed: " + ShadowToast.getTextOfLatestToast());
    }
}
