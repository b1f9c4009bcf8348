package app.bralevik.newmapsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as its host (see the README): starts the stand-in server on
 * the sample data (flagged suspended with -Dsuspendida=true), launches MainActivity from the
 * manifest's launcher intent, works the main looper while the app runs, creates each activity
 * that the app starts, and prints what each screen, toast and dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void iniciar() throws Exception {
        Escenario escenario = new Escenario();
        if (Boolean.getBoolean("suspendida")) {
            JSONObject data = escenario.leerDatos();
            data.put("suspendida", true);
            escenario.guardarDatos(data);
        }
        escenario.conServidor();
        Activity pantalla = Escenario.lanzar();
        mostrar(pantalla);
        long fin = System.currentTimeMillis() + 1000 * Long.getLong("segundos", 90);
        int toasts = 0;
        AlertDialog dialogo = null;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            if (toasts < ShadowToast.shownToastCount()) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (ShadowAlertDialog.getLatestAlertDialog() != dialogo) {
                dialogo = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialogo: " + shadowOf(dialogo).getTitle() + " / " + shadowOf(dialogo).getMessage());
            }
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                pantalla = Escenario.siguiente(0);
                mostrar(pantalla);
            }
            if (pantalla instanceof CuentaSuspendida
                    || (pantalla instanceof SubRubrosActivity && !SubRubrosActivity.progressBarVisibility)) {
                break;
            }
            Thread.sleep(50);
        }
        System.out.println("-- al final --");
        mostrar(pantalla);
        escenario.cerrar();
    }

    private static void mostrar(Activity pantalla) {
        System.out.println("== " + pantalla.getClass().getSimpleName() + " ==");
        imprimir(pantalla.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void imprimir(View v, String sangria) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String linea = v.getClass().getSimpleName();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            linea += " \"" + ((TextView) v).getText() + "\"";
        }
        if (v.getBackground() instanceof BitmapDrawable
                || (v instanceof ImageView && ((ImageView) v).getDrawable() != null)) {
            linea += " [imagen]";
        }
        if (v instanceof ViewFlipper) {
            linea += " (" + ((ViewFlipper) v).getChildCount() + " banners)";
        }
        System.out.println(sangria + linea);
        if (v instanceof ViewGroup && !(v instanceof ViewFlipper)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimir(((ViewGroup) v).getChildAt(i), sangria + "  ");
            }
        }
        if (v instanceof ViewFlipper) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = ((ViewGroup) v).getChildAt(i);
                System.out.println(sangria + "  " + b.getClass().getSimpleName()
                        + (b instanceof TextView ? " \"" + ((TextView) b).getText() + "\"" : ""));
            }
        }
    }
}
