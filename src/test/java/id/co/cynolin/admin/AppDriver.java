/*
 * Runs the app inside Robolectric and plays both the phone and the person using it. launch
 * prepares the data folder, the network, the speech engine, the camera and the signing info, then
 * starts the launcher activity. take runs one text step through step, lets the app settle, does
 * the host's part in host and writes the screen with show. The Frame list task is the back stack,
 * which host keeps in step with what the app starts and finishes; pick, settings and answered hold
 * requests that wait for a later pick, allow or deny step. launch must run before perform or
 * screen, because out, app and task are set there.
 */
package id.co.cynolin.admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import id.co.cynolin.stubs.AndroidKeyStoreStub;
import id.co.cynolin.stubs.CompanyServiceStub;
import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.PickerProvider;
import id.co.cynolin.stubs.StandInCamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host for a person at the keyboard (not a test: stubs/start.sh runs it). It
 * starts the app from its launcher intent, shows every screen as target/start/step-NN.png and
 * .txt, and takes one step a line from -Ddriver.steps=FILE or standard input:
 * {@code tap TEXT} (a list showing no item is found by its label), {@code hold TEXT} (a long
 * press), {@code type LABEL = VALUE}, {@code scroll down|up|left|right}, {@code back},
 * {@code wait [SECONDS]} (SECONDS of the phone's time pass), {@code pick [PATH]} (answers the
 * app's request to the document picker or file saver; no path cancels), {@code allow} / {@code deny} (a permission request, or the settings page
 * that lets the app install apps), {@code network off|on} (airplane mode, and back) and {@code shot}.
 * What the phone's speech engine speaks shows as {@code (spoken) TEXT}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class, AppDriver.ArchiveSigners.class})
public class AppDriver {
    /** An activity on the task, with the request that started it when another one asked for it. */
    private record Frame(ActivityController<? extends Activity> controller, Activity caller,
                         ShadowActivity.IntentForResult request) {
        Activity activity() { return controller.get(); }
    }

    /** A step that cannot be done on this screen; the run goes on. */
    private static final class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    // The back stack, bottom first; the last Frame is the activity that steps and host act on, and
    // run stops reading steps once the list is empty.
    private final List<Frame> task = new ArrayList<>();
    // Host messages gathered since the last screen; show writes them once and then clears them.
    private final List<String> notes = new ArrayList<>();
    // Texts spoken since the last screen, filled by speak and cleared by show.
    private final List<String> spoken = new ArrayList<>();
    // The last speech engine seen and how many of its spoken texts were already copied; a new
    // engine resets the count to zero.
    private TextToSpeech speech;
    private int said;
    // Ids of the threads that were alive before the activity started; working ignores them when
    // deciding whether the app is still busy.
    private final Set<Long> hostThreads = new HashSet<>();
    private Application app;
    // The activity that asked another app for a document, kept with its request until a pick or
    // back step answers it.
    private Activity picking;
    private ShadowActivity.IntentForResult pick;
    // The permission request already answered, so it is neither answered twice nor shown again as
    // pending.
    private ShadowActivity.PermissionsRequest answered;
    // Set while the app's settings page for installing apps is open; the next allow or deny
    // answers that page instead of a permission.
    private Intent settings;
    // The connected network as launch found it, put back by "network on".
    private NetworkInfo network;
    // Count of toasts already reported, so show writes only a toast that appeared during the
    // latest step.
    private int toasts;
    // Number of the latest step; screen reads step-NN.txt for it.
    private int steps;
    private File out;

    @Test
    public void run() throws Exception {
        launch(System.getProperty("driver.out", "target/start"));
        String steps = System.getProperty("driver.steps", "");
        // With no -Ddriver.steps file, steps come from standard input with a prompt; otherwise
        // they come from the file, read as UTF-8.
        BufferedReader input = new BufferedReader(steps.isEmpty()
                ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : new FileReader(steps, StandardCharsets.UTF_8));
        int failed = 0;
        // A failed step is counted and the run goes on, so every failure is reported together at
        // the end.
        for (String line; !task.isEmpty() && (line = prompt(input, steps.isEmpty())) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a steps file can hold notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (take(line) != null) failed++;
        }
        // A last idle runs whatever the final step left queued on the main thread before the
        // failure check.
        shadowOf(Looper.getMainLooper()).idle();
        if (failed > 0) throw new AssertionError(failed + " step(s) failed, see " + out);
    }

    /**
     * Starts the app from its launcher intent and returns the first screen's text. Under the tests
     * (-Dstub.tls.keystore set) it also starts the company-service stand-in, which start.sh starts
     * for a person.
     */
    String launch(String folder) throws Exception {
        String keyStore = System.getProperty("stub.tls.keystore", "");
        if (!keyStore.isEmpty()) {
            // The keystore serves TLS on port 443, the usual HTTPS port.
            CompanyServiceStub.start(443, null, new File(keyStore), System.getProperty("stub.tls.password").toCharArray());
        }
        // On a phone each run is a new process: the account cache of an earlier run goes with it.
        java.lang.reflect.Field active = NativeAccountStorage.class.getDeclaredField("activeIds");
        active.setAccessible(true);
        ((java.util.Map<?, ?>) active.get(null)).clear();
        AndroidKeyStoreStub.install();
        Robolectric.buildContentProvider(PickerProvider.class).create(PickerProvider.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
        // dataDir must run before the activity starts, so every file the app writes lands under
        // FOLDER/data.
        dataDir(new File(folder, "data"));
        // The active network reaches the internet (the stand-ins), as a connected phone's reports.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // Kept so that "network on" can restore this connected state after "network off" has
        // cleared it.
        network = connectivity.getActiveNetworkInfo();
        // The phone's speech engine has an offline Indonesian voice.
        Locale indonesian = Locale.forLanguageTag("id-ID");
        ShadowTextToSpeech.addLanguageAvailability(indonesian);
        ShadowTextToSpeech.addVoice(new Voice("id-id-x-local", indonesian, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of()));
        StandInCamera.install(app);
        // The installed app is signed with the key that signs the updates of the folder it is given.
        File signer = new File(System.getProperty("stubs.updates", ""), "signer.cer");
        // Without stubs.updates or its signer.cer, the package keeps Robolectric's default signing
        // info.
        if (signer.isFile()) shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = signing(new Signature[] {new Signature(Files.readAllBytes(signer.toPath()))});
        // Recorded before the activity starts, so working counts only the threads the app starts
        // later.
        for (Thread thread : Thread.getAllStackTraces().keySet()) hostThreads.add(thread.getId());
        out = new File(folder);
        out.mkdirs();
        // Old step files are removed so that a shorter run leaves no stale step-NN files from an
        // earlier one.
        for (File old : out.listFiles((dir, name) -> name.startsWith("step-"))) old.delete();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher activity is the bottom Frame, with no caller and no request, because
        // nothing waits for its result.
        task.add(new Frame(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup(), null, null));
        // Up to three seconds for the first screen, then host picks up anything the first activity
        // started, and the screen is written as step-00.
        settle(3000);
        host();
        return show(0, "start", null);
    }

    /**
     * Keeps the app's data in a fresh FOLDER/data, as a phone keeps it in /data/user/0/PACKAGE:
     * Robolectric's own folder name carries a long random number, which the app's checks for card
     * numbers in what it stores refuse.
     */
    private void dataDir(File dir) throws IOException {
        // Paths are deleted in reverse order, children before parents, so each folder is already
        // empty when its own turn comes.
        if (dir.exists()) try (var old = Files.walk(dir.toPath())) { old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete()); }
        dir.mkdirs();
        // Both the ApplicationInfo and the fields of the context's mPackageInfo hold the data
        // folder, so all three are rewritten to the same canonical path.
        app.getApplicationInfo().dataDir = dir.getCanonicalPath();
        Object apk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
        ReflectionHelpers.setField(apk, "mDataDir", dir.getCanonicalPath());
        ReflectionHelpers.setField(apk, "mDataDirFile", dir.getCanonicalFile());
    }

    /** Takes one step as a person would; returns the error when the step could not be done. */
    private String take(String line) throws Exception {
        String error = null;
        try {
            step(line);
        } catch (Refused e) {
            error = e.getMessage();
        }
        // A "wait" step gets up to 60 seconds of real time to settle and any other step 1.5
        // seconds; settle returns early once the app has been quiet.
        settle(line.equals("wait") ? 60000 : 1500);
        host();
        // A refused step still gets its screen written, with the error on a line starting with
        // "!".
        show(++steps, line, error);
        return error;
    }

    /** For the tests: a new run in folder with the owner signed in from the first screen. */
    static AppDriver owner(String folder) throws Exception {
        AppDriver app = new AppDriver();
        app.launch(folder);
        app.perform("tap Infrastruktur", "type Email = info@company.example", "type Kata sandi = pengelola-delta-01",
                "tap Masuk", "wait");
        return app;
    }

    /** For the tests: takes the steps, failing at one that cannot be done, and returns the last screen's text. */
    String perform(String... lines) throws Exception {
        // Stays null when no steps are given.
        String screen = null;
        for (String line : lines) {
            String error = take(line);
            // The failure message carries the screen text, so a failing test shows what was
            // visible when the step was refused.
            if (error != null) throw new AssertionError(line + ": " + error + "\n" + screen());
            screen = screen();
        }
        return screen;
    }

    /** The text of the screen as the last step left it (as in step-NN.txt). */
    String screen() throws IOException {
        // Follows steps, so after launch it reads step-00 and afterwards always the latest step's
        // file.
        return Files.readString(new File(out, String.format(Locale.ROOT, "step-%02d.txt", steps)).toPath());
    }

    /** The activity on top of the app's task. */
    Activity activity() {
        return task.get(task.size() - 1).activity();
    }

    private static String prompt(BufferedReader input, boolean person) throws Exception {
        if (person) System.out.print("> ");
        System.out.flush();
        return input.readLine();
    }

    private void step(String line) throws Exception {
        // The first word is the verb and the trimmed rest its argument: "type Email = x" gives the
        // verb type and the rest "Email = x".
        String verb = line.split("\\s+", 2)[0], rest = line.substring(verb.length()).trim();
        // top picks the window that takes touches, so a dialog receives the step rather than the
        // activity beneath it.
        View root = top();
        switch (verb) {
            case "tap", "hold" -> {
                View target = find(root, rest);
                Rect area = new Rect();
                target.getGlobalVisibleRect(area);
                // The touch goes to the root window at the centre of the target's visible part, so
                // whichever view is drawn there receives it, as under a finger.
                touch(root, MotionEvent.ACTION_DOWN, area.exactCenterX(), area.exactCenterY());
                // For hold, the main looper moves past the long-press timeout plus the tap timeout
                // between down and up, so the long press fires before the finger lifts.
                if (verb.equals("hold")) shadowOf(Looper.getMainLooper())
                        .idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout()));
                touch(root, MotionEvent.ACTION_UP, area.exactCenterX(), area.exactCenterY());
            }
            case "type" -> {
                int equals = rest.indexOf('=');
                if (equals < 0) throw new Refused("Write: type LABEL = VALUE");
                EditText field = field(root, rest.substring(0, equals).trim());
                field.requestFocus();
                // The value is trimmed, so leading or trailing spaces cannot be typed; the cursor
                // is moved to the end, as it would be after typing.
                field.setText(rest.substring(equals + 1).trim());
                field.setSelection(field.length());
            }
            case "scroll" -> scroll(root, rest);
            case "back" -> {
                // While a document request is open, back cancels it as leaving the picker would,
                // and the app receives no key event.
                if (pick != null) { answer(null); return; }
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    root.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
                }
            }
            case "pick" -> {
                if (pick == null) throw new Refused("The app is not asking for a file.");
                answer(rest.isEmpty() ? null : new File(rest).getAbsoluteFile());
            }
            case "allow", "deny" -> {
                // An open settings page takes precedence over any permission request; answering it
                // restarts and resumes the paused activity.
                if (settings != null) {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(verb.equals("allow"));
                    settings = null;
                    task.get(task.size() - 1).controller().restart().resume();
                    return;
                }
                Activity activity = task.get(task.size() - 1).activity();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // Only the latest request counts, and one already answered is refused, so
                // repeating allow cannot answer the same request twice.
                if (request == null || request == answered) throw new Refused("The app is not asking for a permission.");
                answered = request;
                if (verb.equals("allow")) shadowOf(app).grantPermissions(request.requestedPermissions);
                else shadowOf(app).denyPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                // Results are read back from the activity after the grant or denial, so each entry
                // matches the state the app itself will see.
                for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            case "wait" -> {
                // Without a number, wait only gives take a longer settle; with a number, the phone
                // clock jumps forward that many seconds at once.
                if (!rest.isEmpty()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
            }
            case "network" -> {
                // Off: no active network, as Android reports it in airplane mode; on: the connected network again.
                if (!rest.equals("off") && !rest.equals("on")) throw new Refused("Write: network off|on");
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(rest.equals("on") ? network : null);
            }
            // shot does nothing here; take still writes the screen as for any other step.
            case "shot" -> { }
            default -> throw new Refused("Unknown step: " + verb
                    + " (tap, hold, type, scroll, back, wait, pick, allow, deny, network, shot)");
        }
    }

    /** Answers the pending document request as the picker app would: with the file, or cancelled. */
    private void answer(File file) throws Exception {
        ShadowActivity.IntentForResult request = pick;
        Intent data;
        try {
            // PickerProvider turns the file into the picker's result intent; an IOException
            // becomes a refused step, and the request stays open because pick is cleared only
            // afterwards.
            data = file == null ? null : PickerProvider.answer(request.intent, file);
        } catch (IOException e) {
            throw new Refused(e.getMessage());
        }
        pick = null;
        // A null intent is delivered as cancelled.
        shadowOf(picking).receiveResult(request.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The same timestamp serves as both the down time and the event time; the event is
        // recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void scroll(View root, String direction) {
        // "down" gives dx 0 and dy 1 and "left" gives dx -1 and dy 0; any other word gives 0 and 0
        // and is refused.
        int dx = direction.equals("right") ? 1 : direction.equals("left") ? -1 : 0;
        int dy = direction.equals("down") ? 1 : direction.equals("up") ? -1 : 0;
        if (dx == 0 && dy == 0) throw new Refused("Write: scroll down|up|left|right");
        View best = null;
        for (View view : shown(root)) {
            // Among the visible views that can still move that way, the one with the largest area
            // wins, so the page scrolls rather than a small inner list.
            if ((dy != 0 && view.canScrollVertically(dy)) || (dx != 0 && view.canScrollHorizontally(dx))) {
                if (best == null || view.getWidth() * view.getHeight() > best.getWidth() * best.getHeight()) best = view;
            }
        }
        if (best == null) throw new Refused("Nothing can scroll " + direction);
        // Moves 70% of the view's size: scrolling down a view 1000 pixels tall moves 700 pixels,
        // so some earlier content stays in sight.
        int x = dx * best.getWidth() * 7 / 10, y = dy * best.getHeight() * 7 / 10;
        // Lists move through scrollListBy so their items are laid out again; other views move by
        // scrollBy.
        if (best instanceof AbsListView list) list.scrollListBy(y); else best.scrollBy(x, y);
    }

    /**
     * The visible text, button or field named by the step: an exact match first, then a part. A
     * list showing no item goes by its label, as a field does.
     */
    private static View find(View root, String name) {
        List<View> views = shown(root);
        // Four passes in this order: exact and clickable, exact and any view, partial and
        // clickable, partial and any view. The first match in reading order wins.
        for (boolean exact : new boolean[] {true, false}) {
            // A button is preferred to a heading of the same text.
            for (boolean clickable : new boolean[] {true, false}) {
                // caption is reset on each pass and holds the last plain text seen before each
                // view; it names a Spinner that shows no item.
                String caption = "";
                for (View view : views) {
                    String label = view instanceof Spinner && label(view).isEmpty() ? caption : label(view);
                    if ((!clickable || view.isClickable()) && matches(label, name, exact)) return view;
                    // Updated after the check, so a view is never its own caption.
                    caption = caption(view, caption);
                }
            }
        }
        throw new Refused("Not visible on the screen: " + name);
    }

    private static EditText field(View root, String name) {
        List<View> views = shown(root);
        for (boolean exact : new boolean[] {true, false}) {
            String caption = "";
            for (View view : views) {
                // A field matches by its hint or by the plain text shown before it; exact matches
                // across the whole screen are tried before partial ones.
                if (view instanceof EditText edit && (matches(hint(edit), name, exact) || matches(caption, name, exact))) return edit;
                caption = caption(view, caption);
            }
        }
        throw new Refused("No visible field with hint or label: " + name);
    }

    /** The label that the fields and lists after view go by: the last plain text shown, else previous. */
    private static String caption(View view, String previous) {
        // Clickable texts and fields never become captions, so a button between a label and its
        // field does not hide the label.
        return view instanceof TextView text && !(view instanceof EditText) && !view.isClickable() ? text.getText().toString() : previous;
    }

    private static boolean matches(String text, String name, boolean exact) {
        // Case is ignored and the screen text is trimmed, and an empty label never matches, so
        // blank views cannot satisfy a partial search.
        String a = text.trim().toLowerCase(Locale.ROOT), b = name.toLowerCase(Locale.ROOT);
        return !a.isEmpty() && (exact ? a.equals(b) : a.contains(b));
    }

    private static String label(View view) {
        // A Spinner goes by its selected item, or by nothing when none is selected.
        if (view instanceof Spinner spinner) return spinner.getSelectedItem() == null ? "" : spinner.getSelectedItem().toString();
        if (view instanceof TextView text && text.getText().length() > 0) return text.getText().toString();
        // Views without text go by their content description, so icon buttons can be tapped by it.
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    private static String hint(EditText edit) {
        return edit.getHint() == null ? "" : edit.getHint().toString();
    }

    /** Views of the window that a person can see now, in reading order. */
    private static List<View> shown(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        // A view that is hidden or fully clipped is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        views.add(view);
        // A Spinner's children are not collected, so its item view is not listed beside the
        // Spinner's own label.
        if (view instanceof ViewGroup group && !(view instanceof Spinner)) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
        }
    }

    /** The windows on screen, bottom first; the last one takes the taps and keys. */
    private static List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View root : WindowInspector.getGlobalWindowViews()) {
            // Windows that are detached, not visible or not yet laid out (width 0) are left out.
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && root.getWidth() > 0) windows.add(root);
        }
        return windows;
    }

    private static View top() {
        List<View> windows = windows();
        if (windows.isEmpty()) throw new IllegalStateException("No window of the app on the screen.");
        return windows.get(top(windows));
    }

    /** Where steps go: the last window that takes touches (a field's error popup takes none). */
    private static int top(List<View> windows) {
        int top = windows.size() - 1;
        // Windows flagged not focusable, such as a field's error popup, are skipped downwards; the
        // bottom window is kept even when flagged.
        while (top > 0 && (((WindowManager.LayoutParams) windows.get(top).getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) top--;
        return top;
    }

    /**
     * Lets the app run: idles the main looper while the clock moves on, until no thread of the app
     * runs the app's code for a while (or the limit passes).
     */
    private void settle(long limit) throws InterruptedException {
        // limit is in milliseconds and becomes a deadline in nanoseconds of real time.
        long end = System.nanoTime() + limit * 1_000_000;
        // Stops after four quiet rounds in a row (200 ms of looper time) or at the deadline,
        // whichever comes first.
        for (int quiet = 0; quiet < 4 && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            speak();
            // A single busy round resets the count to zero.
            quiet = working() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }

    /** The phone's speech engine: a new one reports ready; what it speaks is kept for the step's text. */
    private void speak() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (engine == null) return;
        ShadowTextToSpeech shadow = shadowOf(engine);
        // A new engine is told once through its listener that it is ready, and said starts again
        // at zero for that engine's list.
        if (engine != speech) {
            speech = engine;
            said = 0;
            if (shadow.getOnInitListener() != null) shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        List<String> texts = shadow.getSpokenTextList();
        // Only the texts added since the last call are copied, so each spoken text is reported
        // once.
        spoken.addAll(texts.subList(said, texts.size()));
        said = texts.size();
    }

    private boolean working() {
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            // Host threads are skipped; any other thread with a frame in the app's package counts
            // as busy, even one that is only waiting.
            if (hostThreads.contains(entry.getKey().getId())) continue;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("id.co.cynolin.admin.")) return true;
            }
        }
        return false;
    }

    /**
     * The host's part after a step: starts the activities the app opened for itself, returns the
     * result of one that finished to its caller, and keeps other apps' requests for an answer.
     */
    private void host() throws Exception {
        Frame top = task.get(task.size() - 1);
        // The finished activity is popped; the one under it restarts, receives the result if it
        // asked for one, and only then resumes.
        if (top.activity().isFinishing()) {
            task.remove(top);
            ShadowActivity finished = shadowOf(top.activity());
            top.controller().pause();
            // With nothing under it, the app has closed; task is now empty, so run stops reading
            // steps.
            if (task.isEmpty()) {
                top.controller().stop().destroy();
                notes.add("The app finished its last activity.");
                return;
            }
            ActivityController<? extends Activity> under = task.get(task.size() - 1).controller();
            under.restart();
            if (top.request() != null) {
                shadowOf(top.caller()).receiveResult(top.request().intent, finished.getResultCode(), finished.getResultIntent());
            }
            under.resume();
            top.controller().stop().destroy();
            settle(1500);
        }
        Activity current = task.get(task.size() - 1).activity();
        Set<Intent> forResult = new HashSet<>();
        // Each request the current activity made is taken off Robolectric's queue once. An
        // activity of this app is built and pushed, and another app's request for a result becomes
        // the pending pick.
        for (ShadowActivity.IntentForResult request; (request = shadowOf(current).getNextStartedActivityForResult()) != null; ) {
            var component = request.intent.getComponent();
            boolean own = component != null && component.getPackageName().equals(app.getPackageName());
            // A plain startActivity comes here too, with request code -1: it waits for no answer.
            if (own || request.requestCode >= 0) forResult.add(request.intent);
            // The new Frame records current as its caller, so its result later goes back to the
            // activity that asked; the one beneath pauses before the setup and stops after it.
            if (own) {
                task.get(task.size() - 1).controller().pause();
                task.add(new Frame(Robolectric.buildActivity(Class.forName(component.getClassName())
                        .asSubclass(Activity.class), request.intent).setup(), current, request));
                task.get(task.size() - 2).controller().stop();
                settle(1500);
                // Later requests in this loop are read from the new top activity.
                current = task.get(task.size() - 1).activity();
            } else if (request.requestCode >= 0 && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
                // (the permission dialog is answered by allow / deny)
                picking = current;
                // Only one pick is kept; a later request replaces an earlier unanswered one.
                pick = request;
            }
        }
        // Intents already handled above are found in forResult, so they are not reported again as
        // other apps.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                settings = started;
                // The activity pauses and stops while the settings page is in front; allow or deny
                // then restarts and resumes it.
                task.get(task.size() - 1).controller().pause().stop();
                notes.add("Android's settings page asks whether this app may install apps - answer: allow / deny");
            } else if (!forResult.contains(started)) notes.add("The app opened another app (no stand-in answers it): " + started);
        }
    }

    /**
     * The package manager reading a downloaded APK: what Robolectric parses, plus the signers of
     * the APK's v1 (jar) signature, which Robolectric cannot read (Android's jar verifier is native).
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ArchiveSigners extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // Robolectric parses the archive without the signing flag; signers are read here only
            // when the caller asked for them.
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
            // With verification on, reading each entry in full checks it against the signature
            // files, and only after that are its code signers known.
            try (JarFile jar = new JarFile(path, true)) {
                CodeSigner[] signers = null;
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    try (var in = jar.getInputStream(entry)) { in.readAllBytes(); }
                    // An unsigned entry outside META-INF makes the whole archive count as
                    // unsigned, and null is returned.
                    if (entry.getCodeSigners() == null) return null;
                    signers = entry.getCodeSigners();
                }
                // An archive with no entries outside META-INF also gives null.
                if (signers == null) return null;
                Signature[] signatures = new Signature[signers.length];
                for (int i = 0; i < signers.length; i++) {
                    // The first certificate in each signer's path is the signer's own, and its
                    // encoding becomes the Signature.
                    signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
                }
                info.signingInfo = signing(signatures);
                return info;
            } catch (Exception unsigned) {
                // Any failure while reading or verifying, such as an entry that does not match its
                // signature, gives null.
                return null;
            }
        }
    }

    // The signatures are set through the shadow; both the installed app's info and downloaded
    // archives get their SigningInfo from here.
    private static SigningInfo signing(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }

    /** Writes the screen as step-NN.png and its visible texts, buttons and fields as step-NN.txt. */
    private String show(int number, String step, String error) throws Exception {
        var metrics = app.getResources().getDisplayMetrics();
        // The bitmap covers the whole display, and any part that no window covers stays black.
        Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        List<View> windows = windows();
        Rect display = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels), frame = new Rect();
        for (View root : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            // A dimming window above the first darkens everything drawn so far by its dimAmount:
            // 0.6 gives an alpha of 153.
            if (root != windows.get(0) && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            // The window's gravity, x and y place it on the display, so a centred dialog is drawn
            // in the middle.
            Gravity.apply(params.gravity, root.getWidth(), root.getHeight(), display, params.x, params.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        String name = String.format(Locale.ROOT, "step-%02d", number);
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }

        StringBuilder text = new StringBuilder("# " + name + ": " + step + "\n");
        if (error != null) text.append("! ").append(error).append('\n');
        // Only the latest toast of the step is written, and only when a new one has appeared since
        // the last screen.
        if (ShadowToast.shownToastCount() > toasts) text.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        for (String note : notes) text.append("(host) ").append(note).append('\n');
        notes.clear();
        for (String words : spoken) text.append("(spoken) ").append(words).append('\n');
        spoken.clear();
        if (pick != null) text.append("(host) The app asks another app for a file: ").append(pick.intent)
                .append(" - answer: pick PATH, or pick / back to cancel\n");
        if (!task.isEmpty()) {
            ShadowActivity.PermissionsRequest request = shadowOf(task.get(task.size() - 1).activity()).getLastRequestedPermission();
            // A permission request stays listed until allow or deny answers it.
            if (request != null && request != answered) text.append("(host) The app asks for permission ")
                    .append(String.join(", ", request.requestedPermissions)).append(" - answer: allow / deny\n");
        }
        if (!windows.isEmpty()) {
            String caption = "";
            // Lists the window that takes steps plus the windows above it, such as an error popup,
            // in reading order; captions carry across windows just as they do in find.
            for (View view : windows.subList(top(windows), windows.size()).stream().flatMap(root -> shown(root).stream()).toList()) {
                String line = describe(view, caption);
                caption = caption(view, caption);
                if (line != null) text.append(line).append('\n');
            }
        }
        Files.writeString(new File(out, name + ".txt").toPath(), text);
        // Standard output also gets the image path for the person at the keyboard; the returned
        // text and the .txt file do not include that line.
        System.out.print(text);
        System.out.println("[" + new File(out, name + ".png") + "]");
        return text.toString();
    }

    private static String describe(View view, String caption) {
        String off = view.isEnabled() ? "" : ", disabled";
        if (view instanceof EditText edit) {
            int type = edit.getInputType(), kind = type & InputType.TYPE_MASK_CLASS, variation = type & InputType.TYPE_MASK_VARIATION;
            boolean secret = (kind == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || (kind == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Password fields, text or numeric, show one bullet per character instead of their
            // value.
            String value = secret ? "•".repeat(edit.length()) : edit.getText().toString();
            // A field without a hint is named by the caption before it, the same rule field uses
            // to find it.
            String name = !hint(edit).isEmpty() ? hint(edit) : caption;
            return "[field" + off + "] " + name + " = " + value;
        }
        // A Spinner shows its selected item, which the tests' work helper reads from this
        // "[choice]" line.
        if (view instanceof Spinner) return "[choice" + off + "] " + label(view);
        if (view instanceof CompoundButton check) {
            // Checkboxes and switches show [x] when checked and [ ] when not.
            return "[" + (check.isChecked() ? "x" : " ") + off + "] " + check.getText();
        }
        String label = label(view);
        if (label.isEmpty()) return null;
        // Any clickable view with a label is listed as a button, so tappable texts and icons
        // appear as buttons.
        if (view instanceof Button || view.isClickable()) return "[button" + off + "] " + label;
        // Non-text views that are not clickable are left out even when they have a content
        // description.
        return view instanceof TextView ? label : null;
    }
}
