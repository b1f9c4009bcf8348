/*
 * Runs the app as a scripted session instead of asserting results: iniciar polls until the sync
 * ends, then plays each step and polls again. The pantallas list works as a back stack. seguir
 * pushes each activity of the app's package that it creates from a started intent and pops the
 * ones that are finishing, and actual() is its top. Both the printout and the step matcher walk
 * views with recorrer and number the clickable ones in walk order. The toasts and dialogo fields
 * remember what was already printed, so each new toast and each new dialog is reported once.
 */
package app.bralevik.newmapsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as its host (see the README): starts the stand-in server on
 * the sample data or -Ddatos (flagged suspended with -Dsuspendida=true; none with
 * -DsinServidor=true), launches MainActivity from the
 * manifest's launcher intent, works the main looper while the app runs, creates each activity
 * that the app starts, and prints what each screen, toast and dialog shows. Once the directory
 * screen is up, it taps what -Dtocar lists, one step after another (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Filled by the first abrir in iniciar; actual() reads the last element, so it needs at least
     * one screen.
     */
    private final List<Activity> pantallas = new ArrayList<>();
    /**
     * Toasts printed so far; a larger total in ShadowToast means a new one was shown.
     */
    private int toasts = 0;
    /**
     * The last dialog printed, which tocar also targets while it is showing.
     */
    private AlertDialog dialogo = null;

    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void iniciar() throws Exception {
        // Set after the rule's before(), so the server and any later edit use this file instead of
        // the temporary copy; -Dsuspendida=true then writes into the given file itself.
        if (System.getProperty("datos") != null) {
            escenario.datos = new File(System.getProperty("datos"));
        }
        if (Boolean.getBoolean("suspendida")) {
            JSONObject data = escenario.leerDatos();
            data.put("suspendida", true);
            escenario.guardarDatos(data);
        }
        if (!Boolean.getBoolean("sinServidor")) {
            escenario.conServidor();
        }
        // Boolean.getBoolean is true only when the system property reads "true"; it is set after
        // the rule reset DEBUG to false.
        MainActivity.DEBUG = Boolean.getBoolean("debug");
        abrir(Escenario.lanzar());
        // The deadline comes from -Dsegundos, 90 by default, so -Dsegundos=30 gives 30000 ms.
        long fin = System.currentTimeMillis() + 1000 * Long.getLong("segundos", 90);
        while (System.currentTimeMillis() < fin) {
            seguir();
            Activity actual = actual();
            // Stops polling once the suspended-account screen is in front or the directory screen
            // has hidden its progress bar, which it reports through a static flag; otherwise it
            // runs until the deadline.
            if (actual instanceof CuentaSuspendida
                    || (actual instanceof SubRubrosActivity && !SubRubrosActivity.progressBarVisibility)) {
                break;
            }
            Thread.sleep(50);
        }
        System.out.println("-- sincronizacion terminada --");
        mostrar(actual());
        // Steps are split on ";" and empty ones are skipped, which covers an unset property and a
        // trailing ";".
        for (String paso : System.getProperty("tocar", "").split(";")) {
            if (!paso.isEmpty()) {
                System.out.println(">> " + paso);
                tocar(paso.trim());
                // The loop polls in 50 ms rounds, 20 per second, so "esperar:3" gives 60 rounds,
                // about three seconds. Any other step gets 10 rounds, about half a second, for its
                // effects to settle.
                int espera = paso.startsWith("esperar:") ? 20 * Integer.parseInt(paso.substring(8).trim()) : 10;
                for (int i = 0; i < espera; i++) {
                    seguir();
                    Thread.sleep(50);
                }
                // Only waits reprint the whole screen; after other steps, seguir reports what
                // changed.
                if (paso.startsWith("esperar:")) mostrar(actual());
            }
        }
        System.out.println("-- al final --");
        mostrar(actual());
    }

    private Activity actual() {
        return pantallas.get(pantallas.size() - 1);
    }

    private void abrir(Activity pantalla) {
        pantallas.add(pantalla);
        mostrar(pantalla);
    }

    /** Works the looper and prints what changed: toasts, dialogs, screens and intents to other apps. */
    private void seguir() throws Exception {
        // Runs the tasks posted to the main looper, including those from the app's threads, before
        // looking for changes.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest toast's text is printed, so when several were shown since the last
        // round, only the last one appears.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog ultimo = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity, so a dialog is printed once even while it stays the latest.
        if (ultimo != null && ultimo != dialogo) {
            dialogo = ultimo;
            System.out.println("dialogo: " + shadowOf(dialogo).getTitle() + " / " + shadowOf(dialogo).getMessage());
            imprimir(dialogo.getWindow().getDecorView(), "  ");
        }
        // Each call takes one started intent off the queue; any further one waits for the next
        // round.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents naming a component of the app's own package become new screens; any other intent
        // is printed as leaving the app.
        if (intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            abrir(Escenario.crear(intent));
        } else if (intent != null) {
            System.out.println("abre fuera de la app: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getExtras());
            // For a chooser, the intent it wraps under EXTRA_INTENT is printed as well.
            Intent elegido = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (elegido != null) System.out.println("  " + elegido.getAction() + " " + elegido.getExtras());
        }
        // Pops every finishing screen from the top and prints the one beneath. The first screen
        // stays even when it finishes, so actual() always has a screen.
        while (pantallas.size() > 1 && actual().isFinishing()) {
            pantallas.remove(pantallas.size() - 1);
            mostrar(actual());
        }
    }

    /**
     * A step: "esperar:N" (N seconds), "lanzar" (the app's icon again), "atras" (Back), "permitir" (grants the permissions last asked for), "escribir:texto"
     * (into the screen's text field), or what to tap: a view's text, its id name, a menu item's id
     * name, or the [number] that the printout gives it.
     */
    private void tocar(String paso) throws Exception {
        Activity actual = actual();
        boolean enDialogo = dialogo != null && dialogo.isShowing();
        // Views are collected from the showing dialog's window if there is one, else from the
        // screen's whole window.
        View raiz = enDialogo ? dialogo.getWindow().getDecorView() : actual.getWindow().getDecorView();
        List<View> vistas = new ArrayList<>();
        recorrer(raiz, vistas);
        // Waiting happens in the caller's loop; here the step does nothing.
        if (paso.startsWith("esperar:")) {
            return;
        }
        if (paso.equals("lanzar")) {
            abrir(Escenario.lanzar());
            return;
        }
        if (paso.equals("atras")) {
            if (enDialogo) dialogo.onBackPressed(); else actual.onBackPressed();
            return;
        }
        if (paso.equals("permitir")) {
            // Needs a permission request recorded on the front screen. It grants the permissions
            // in the shadow application, then calls the screen's result callback with each one
            // marked granted.
            ShadowActivity.PermissionsRequest pedido = shadowOf(actual).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedido.requestedPermissions);
            int[] concedidos = new int[pedido.requestedPermissions.length];
            Arrays.fill(concedidos, PackageManager.PERMISSION_GRANTED);
            actual.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, concedidos);
            return;
        }
        // getIdentifier returns 0 when no id resource has that name, which turns off matching by
        // id and the menu search below.
        int id = actual.getResources().getIdentifier(paso, "id", actual.getPackageName());
        int indice = 0;
        // An "escribir:" step fills the first EditText in walk order and ends there.
        for (View v : vistas) {
            if (paso.startsWith("escribir:") && v instanceof EditText) {
                ((EditText) v).setText(paso.substring("escribir:".length()));
                return;
            }
            if (v.isClickable()) {
                indice++;
                // A clickable view matches by its position number, its id or its text ignoring
                // case, and the first match in walk order is clicked; for example, "[2]" clicks
                // the second clickable view.
                if (paso.equals("[" + indice + "]") || (id != 0 && v.getId() == id)
                        || (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(paso))) {
                    v.performClick();
                    return;
                }
            }
        }
        // When no view matched, the id is tried as a menu item, from the front screen down to the
        // first.
        for (int i = pantallas.size() - 1; id != 0 && i >= 0; i--) {
            if (shadowOf(pantallas.get(i)).clickMenuItem(id)) return;
        }
        System.out.println("no hay \"" + paso + "\" en la pantalla");
    }

    private static void recorrer(View v, List<View> vistas) {
        // Walks depth-first, parent before children. A hidden view and its subtree are skipped,
        // unless its parent is a ViewFlipper, so every flipper page is listed; imprimir marks
        // those pages "(en espera)".
        if (v.getVisibility() == View.VISIBLE || v.getParent() instanceof ViewFlipper) {
            vistas.add(v);
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    recorrer(((ViewGroup) v).getChildAt(i), vistas);
                }
            }
        }
    }

    private static void mostrar(Activity pantalla) {
        System.out.println("== " + pantalla.getClass().getSimpleName() + " ==");
        // Prints from the content view, so the window's decor views are left out.
        imprimir(pantalla.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void imprimir(View raiz, String sangria) {
        List<View> vistas = new ArrayList<>();
        recorrer(raiz, vistas);
        int indice = 0;
        for (View v : vistas) {
            // Numbers clickable views from [1] in the order recorrer gives them.
            String linea = v.isClickable() ? "[" + ++indice + "] " : "";
            linea += v.getClass().getSimpleName();
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                linea += " \"" + ((TextView) v).getText() + "\"";
            }
            if (v.getBackground() instanceof BitmapDrawable
                    || (v instanceof ImageView && ((ImageView) v).getDrawable() != null)) {
                linea += " [imagen]";
            }
            if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) {
                linea += " " + shadowOf((WebView) v).getLastLoadData().data;
            }
            if (v.getVisibility() != View.VISIBLE) {
                linea += " (en espera)";
            }
            // Indents two spaces for each step up to raiz, so a grandchild of raiz gets four.
            for (View p = v; p != raiz && p.getParent() instanceof View; p = (View) p.getParent()) {
                linea = "  " + linea;
            }
            System.out.println(sangria + linea);
        }
    }
}
