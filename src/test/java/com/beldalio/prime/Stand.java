/*
 * Runs the stub panel server and logs into MainActivity for the tests. base() starts
 * stubs/panel.py once per JVM and caches the URL it prints. launch() stores that URL in the app's
 * preferences before building MainActivity, and login() fills the provider form and waits out
 * validation. until() is the shared wait: it advances the main looper in virtual time while real
 * sleeps give background threads time to finish.
 */
package com.beldalio.prime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts stubs/panel.py once on a free port and drives MainActivity against it. */
final class Stand {
    /**
     * Unlike a Supplier, the check may throw, so reflective and JSON lookups can be used inside
     * it.
     */
    interface Check { boolean ok() throws Exception; }
    /**
     * Cached for the whole JVM, so every test class talks to the same server.
     */
    private static String base;
    private Stand() {}

    /**
     * synchronized so that two callers cannot start two servers.
     */
    static synchronized String base() throws Exception {
        if (base != null) return base;
        // Port 0 lets the script pick a free port; its stderr goes to target/panel.log.
        Process process = new ProcessBuilder("python3", "stubs/panel.py", "--port", "0").redirectError(new File("target/panel.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // readLine blocks until the script prints its first line, which is taken as the base URL;
        // if the script exits without one, base stays null and the next call starts another
        // process.
        base = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return base;
    }

    /** Idles the main looper in small steps, with a short real sleep for the worker threads, until done. */
    static void until(Check done) throws Exception {
        // Gives up after 20 s of wall time; the check runs before each idle, so a condition that
        // already holds returns without advancing the looper.
        for (long end = System.currentTimeMillis() + 20_000; !done.ok(); Thread.sleep(15)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    static MainActivity launch() throws Exception {
        // panel_base is committed before the activity is built, so the value is stored before
        // MainActivity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("beldalio_native", Context.MODE_PRIVATE).edit().putString("panel_base", base()).commit();
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static View root(android.app.Activity activity) { return activity.findViewById(android.R.id.content); }
    /**
     * Fields are matched by their exact hint text.
     */
    static void type(View root, String hint, String value) { ((EditText) Ui.find(root, v -> v instanceof EditText && hint.contentEquals(((EditText) v).getHint()))).setText(value); }

    /** Provider login through the form; waits for the home screen or a message. */
    static MainActivity login(String code, String user, String password) throws Exception {
        MainActivity activity = launch(); View root = root(activity);
        type(root, "Código do provedor", code); type(root, "Usuário", user); type(root, "Senha", password);
        Ui.click(root, "Entrar no player");
        // Returns once "Validando" is gone, whether the login succeeded or not; callers check the
        // outcome.
        until(() -> !Ui.has(root, "Validando"));
        return activity;
    }
}
