/*
 * Tests the app's screens on the seeded sample data, creating each one from an intent through
 * Escenario and checking it through Robolectric shadows. The tests cover rubro rows and
 * navigation, search, contact lists and dialogs, and the sponsor screen. They also cover the call,
 * mail, map and web intents these start, the menu dialogs, the shortcut broadcast and the debug
 * mail attachment. Only the menu test starts the local server. Elsewhere a launch of MainActivity
 * finds no server and its sync ends at once, which the directory test relies on. abrio takes the
 * next started intent from the shared queue, and assertNull(abrio()) checks that nothing more was
 * started.
 */
package app.bralevik.newmapsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.bralevik.connection.socket.Protocolo;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    @Rule
    public final Escenario escenario = new Escenario();
    /**
     * Read when the test instance is made, after Robolectric has set up this test's application.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void preparar() throws Exception {
        // JUnit runs rules around @Before methods, so the data goes into the handler the rule has
        // just made for this test.
        escenario.sembrar();
    }

    /** The root directory screen, as MainActivity opens it. */
    private static Activity directorio() throws Exception {
        // With no extras the screen shows the root rubros.
        return Escenario.crear(new Intent(RuntimeEnvironment.getApplication(), SubRubrosActivity.class));
    }

    /**
     * The title is passed as is; the contact list test checks it appears unchanged.
     */
    private static Activity rubro(long id) throws Exception {
        return Escenario.crear(new Intent(RuntimeEnvironment.getApplication(), AuspiciantesActivity.class)
                .putExtra("id_rubro", id).putExtra("title", "NewMaps - Rubro"));
    }

    private static String texto(View v) {
        return ((TextView) v).getText().toString();
    }

    private static ViewGroup lista(Activity a, int id) {
        return (ViewGroup) a.findViewById(id);
    }

    /**
     * Each call consumes one intent; null once the queue is empty.
     */
    private Intent abrio() {
        return app.getNextStartedActivity();
    }

    /**
     * Mail actions wrap their intent in a chooser; this checks the wrapper and returns the inner
     * intent.
     */
    private static Intent elegido(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuMuestraAcercaDeYLaUltimaActualizacion() throws Exception {
        // Without a server the launch's sync fails with a toast, and the last update dialog then
        // reports no data.
        Activity sinServidor = Escenario.lanzar();
        Escenario.esperar(() -> ShadowToast.showedToast("No se pudo conectar con el servidor."), 10000);
        assertTrue(shadowOf(sinServidor).clickMenuItem(R.id.ultima_actualizacion));
        assertEquals("Ultima actualizacion: sin datos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A second launch with the server running syncs; a changed ultimaModificacion marks its
        // end.
        escenario.conServidor();
        Activity main = Escenario.lanzar();
        String antes = MainActivity.handler(main).getVariable("ultimaModificacion");
        Escenario.esperar(() -> !antes.equals(MainActivity.handler(main).getVariable("ultimaModificacion")), 30000);

        assertTrue(shadowOf(main).clickMenuItem(R.id.help));
        assertEquals("Acerca de..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(main).clickMenuItem(R.id.ultima_actualizacion));
        // The expected date is the value stored before the sync minus ten minutes, without a zone.
        // A stored 1000000000000 ms gives 999999400000 ms, formatted.
        String fecha = Protocolo.getDate(Long.valueOf(antes) - 10 * 60 * 1000, "yyyy-MM-dd HH:mm:ss.SSS", null);
        assertEquals("Ultima actualizacion: " + fecha, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void directorioMuestraLosRubrosRaizYPideConfirmarParaSalir() throws Exception {
        Activity guia = directorio();
        // The root has one row of three buttons: the first shows only a background image and no
        // text, the other two show upper-case names.
        ViewGroup fila = (ViewGroup) lista(guia, R.id.layoutRubros).getChildAt(0);
        assertEquals(1, lista(guia, R.id.layoutRubros).getChildCount());
        assertEquals(3, fila.getChildCount());
        assertTrue(fila.getChildAt(0).getBackground() instanceof BitmapDrawable);
        assertEquals("", texto(fila.getChildAt(0)));
        assertEquals("GASTRONOMIA", texto(fila.getChildAt(1)));
        assertEquals("TURISMO", texto(fila.getChildAt(2)));
        String guardada = MainActivity.handler(guia).getVariable("ultimaModificacion");
        // The date field shows the stored time as dd/MM/yyyy HH:mm.
        assertEquals(Protocolo.getDate(Long.valueOf(guardada), "dd/MM/yyyy HH:mm", null), texto(guia.findViewById(R.id.editText)));

        // The bar stays visible until a sync of MainActivity ends; a launch without a server ends
        // at once, and the open directory's bar turns INVISIBLE.
        assertEquals(View.VISIBLE, guia.findViewById(R.id.progressBar).getVisibility());
        Escenario.lanzar(); // no server: MainActivity's sync ends at once
        Escenario.esperar(() -> guia.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE, 10000);

        guia.onBackPressed();
        AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Salir", shadowOf(salir).getTitle());
        // The negative button closes the exit dialog and leaves the screen running.
        salir.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Escenario.esperar(() -> !salir.isShowing(), 1000);
        assertFalse(guia.isFinishing());
    }

    @Test
    public void navegaPorLosRubros() throws Exception {
        // Tapping the first root rubro starts an intent with id_rubro 1, which is created here as
        // the next level.
        ViewGroup fila = (ViewGroup) lista(directorio(), R.id.layoutRubros).getChildAt(0);
        fila.getChildAt(0).performClick();
        Intent nivel = abrio();
        assertEquals(1L, nivel.getLongExtra("id_rubro", -1));
        Activity salud = Escenario.crear(nivel);
        ViewGroup hijos = lista(salud, R.id.layoutRubros);
        assertEquals(2, hijos.getChildCount());
        assertEquals("FARMACIAS", texto(hijos.getChildAt(0)));

        // A child rubro with contacts opens AuspiciantesActivity with its id, and a title made of
        // "NewMaps - " and its name.
        hijos.getChildAt(0).performClick();
        Intent farmacias = abrio();
        assertEquals(AuspiciantesActivity.class.getName(), farmacias.getComponent().getClassName());
        assertEquals(11L, farmacias.getLongExtra("id_rubro", -1));
        assertEquals("NewMaps - Farmacias", farmacias.getStringExtra("title"));

        // The second child has no items: a toast, and nothing is started.
        hijos.getChildAt(1).performClick();
        assertNull(abrio());
        assertEquals("Servicio sin items.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buscaEnTodosLosRubros() throws Exception {
        Activity guia = directorio();
        TextView buscar = guia.findViewById(R.id.editTextSearch);
        buscar.setText("farmacia");
        // Enter in the search field searches the same way the button below does.
        buscar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The toast gives the match count, and the results screen, which gets the term as
        // toSearch, lists both matches.
        assertEquals("Buscando 'farmacia', 2 encontrados.", ShadowToast.getTextOfLatestToast());
        Intent resultado = abrio();
        assertEquals("farmacia", resultado.getStringExtra("toSearch"));
        assertEquals(2, lista(Escenario.crear(resultado), R.id.layoutAuspiciantes).getChildCount());

        buscar.setText("zapateria");
        guia.findViewById(R.id.buttonSearch).performClick();
        // With no match only a toast is shown and no screen starts.
        assertEquals("Buscando 'zapateria' sin resultados.", ShadowToast.getTextOfLatestToast());
        assertNull(abrio());
    }

    @Test
    public void listaDeContactosFiltraDentroDelRubro() throws Exception {
        Activity gastronomia = rubro(2);
        ViewGroup botones = lista(gastronomia, R.id.layoutAuspiciantes);
        assertEquals("NewMaps - Rubro", texto(gastronomia.findViewById(R.id.textViewTitle)));
        assertEquals(2, botones.getChildCount());
        assertEquals("BAR EL PUERTO", texto(botones.getChildAt(0)));

        TextView buscar = gastronomia.findViewById(R.id.editTextSearch);
        // A partial lower-case term leaves only the matching contact in the list.
        buscar.setText("parri");
        gastronomia.findViewById(R.id.buttonSearch).performClick();
        assertEquals(1, botones.getChildCount());
        assertEquals("PARRILLA LA ESTANCIA", texto(botones.getChildAt(0)));

        // A term with no match shows a toast and leaves the previous filtered list in place.
        buscar.setText("farmacia");
        gastronomia.findViewById(R.id.buttonSearch).performClick();
        assertEquals("Buscando farmacia, no se encontraron resultados.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, botones.getChildCount());

        // Without id_rubro the screen reports the missing rubro with a toast.
        Escenario.crear(new Intent(gastronomia, AuspiciantesActivity.class));
        assertEquals("No se paso el servicio!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogoDeContactoSinAuspiciante() throws Exception {
        Activity gastronomia = rubro(2);
        // Tapping a contact with no sponsor opens a dialog with its details instead of a screen.
        lista(gastronomia, R.id.layoutAuspiciantes).getChildAt(1).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Parrilla La Estancia", texto(dialogo.findViewById(R.id.textViewRazonSocial)));

        // Without CALL_PHONE the tap asks for the permission with ItemActivity's request code, and
        // Robolectric records that request as a started ACTION_REQUEST_PERMISSIONS intent.
        dialogo.findViewById(R.id.imageViewTelefono).performClick();
        assertEquals(ItemActivity.MY_PERMISSIONS_REQUEST_CALL_PHONE, shadowOf(gastronomia).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, abrio().getAction());
        // Once the permission is granted, the same tap places the call on the contact's number
        // directly.
        app.grantPermissions(Manifest.permission.CALL_PHONE);
        dialogo.findViewById(R.id.imageViewTelefono).performClick();
        Intent llamada = abrio();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals(Uri.parse("tel:2964430300"), llamada.getData());

        dialogo.findViewById(R.id.imageButtonEmail).performClick();
        Intent mail = elegido(abrio());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"reservas@laestancia.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The map opens navigation to the contact's coordinates, and the intent is limited to a
        // single package.
        dialogo.findViewById(R.id.imageButtonMaps).performClick();
        Intent mapa = abrio();
        assertEquals(Uri.parse("google.navigation:q=-53.781,-67.712"), mapa.getData());
        assertEquals("com.google.android.apps.maps", mapa.getPackage());

        dialogo.findViewById(R.id.imageButtonWebSite).performClick();
        assertEquals(Uri.parse("https://laestancia.example"), abrio().getData());

        dialogo.dismiss();
        // The first contact has no phone, mail or website: each tap shows a toast and nothing
        // starts.
        lista(gastronomia, R.id.layoutAuspiciantes).getChildAt(0).performClick();
        AlertDialog bar = ShadowAlertDialog.getLatestAlertDialog();
        bar.findViewById(R.id.imageViewTelefono).performClick();
        assertEquals("Bar El Puerto no tiene telefono cargado.", ShadowToast.getTextOfLatestToast());
        bar.findViewById(R.id.imageButtonEmail).performClick();
        assertEquals("Bar El Puerto no tiene email cargado.", ShadowToast.getTextOfLatestToast());
        bar.findViewById(R.id.imageButtonWebSite).performClick();
        assertEquals("Bar El Puerto no tiene pagina web cargada.", ShadowToast.getTextOfLatestToast());
        assertNull(abrio());
    }

    @Test
    public void fichaDelAuspicianteDesdeSuContacto() throws Exception {
        // In rubro 11 the first contact belongs to sponsor 1, so the tap starts ItemActivity for
        // that sponsor instead of opening a dialog.
        lista(rubro(11), R.id.layoutAuspiciantes).getChildAt(0).performClick();
        Intent ficha = abrio();
        assertEquals(1L, ficha.getLongExtra("id_auspiciante", -1));
        Activity item = Escenario.crear(ficha);
        assertEquals("Farmacia Central", texto(item.findViewById(R.id.textViewRazonSocial)));
        WebView review = item.findViewById(R.id.textViewReview);
        // The review is loaded into the WebView as HTML, unchanged.
        assertEquals("<h2>Farmacia Central</h2><p>Abierta <b>24 horas</b>.</p>", shadowOf(review).getLastLoadData().data);
        assertNotNull(((ImageView) item.findViewById(R.id.imageView)).getDrawable());

        item.findViewById(R.id.imageButtonWebSite).performClick();
        assertEquals(Uri.parse("http://www.farmaciacentral.example"), abrio().getData());
        item.findViewById(R.id.imageButtonMaps).performClick();
        assertEquals(Uri.parse("google.navigation:q=-53.7877,-67.7095"), abrio().getData());
        item.findViewById(R.id.imageButtonEmail).performClick();
        assertArrayEquals(new String[]{"ventas@farmaciacentral.example"}, elegido(abrio()).getStringArrayExtra(Intent.EXTRA_EMAIL));

        item.findViewById(R.id.imageViewTelefono).performClick();
        // Here the request is answered through the callback, and a granted result places the call
        // by itself.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(item).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, abrio().getAction());
        app.grantPermissions(Manifest.permission.CALL_PHONE);
        item.onRequestPermissionsResult(ItemActivity.MY_PERMISSIONS_REQUEST_CALL_PHONE,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Uri.parse("tel:2964421100"), abrio().getData());

        // With an unknown sponsor id, the call and website taps show error toasts instead of
        // starting anything.
        Activity sinContacto = Escenario.crear(new Intent(item, ItemActivity.class).putExtra("id_auspiciante", 99L));
        sinContacto.findViewById(R.id.imageViewTelefono).performClick();
        assertEquals("Error intentado realizar la llamada.", ShadowToast.getTextOfLatestToast());
        sinContacto.findViewById(R.id.imageButtonWebSite).performClick();
        assertEquals("Error intentado abrir sitio web.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void enlaceVendedorDigitalAbreElNavegador() throws Exception {
        TextView enlace = directorio().findViewById(R.id.editTextBralevikSoftware);
        assertEquals("Vendedor Digital", texto(enlace));
        enlace.performClick();
        Intent web = abrio();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.vendedor-digital.example/"), web.getData());
    }

    @Test
    public void accesoDirectoEnElEscritorio() throws Exception {
        MainActivity main = (MainActivity) Escenario.lanzar();
        // The shortcut goes out as the newest broadcast and carries the given name, the launcher
        // icon and an intent that opens MainActivity.
        main.crearAccesoDirectoEnEscritorio("Guia NewMaps");
        Intent atajo = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", atajo.getAction());
        assertEquals("Guia NewMaps", atajo.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icono = atajo.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(main.getResources().getResourceName(R.mipmap.ic_launcher), icono.resourceName);
        Intent abre = atajo.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
    }

    @Test
    public void enDebugElMailAdjuntaLaBase() throws Exception {
        // With DEBUG on, the sponsor's mail attaches a copy of the database, shared through the
        // app's content provider. The copy must be exactly the size of the database file.
        MainActivity.DEBUG = true;
        Activity item = Escenario.crear(new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class)
                .putExtra("id_auspiciante", 1L));
        item.findViewById(R.id.imageButtonEmail).performClick();
        Uri adjunto = elegido(abrio()).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", adjunto.getScheme());
        assertEquals("app.bralevik.newmapsapp.provider", adjunto.getAuthority());
        File copia = new File(item.getExternalCacheDir(), adjunto.getLastPathSegment());
        assertEquals(new File(item.getDatabasePath("jq_new_maps_v23.db").getPath()).length(), copia.length());

        Activity gastronomia = rubro(2);
        // The contact dialog's mail attaches a non-empty file through a file URI instead.
        lista(gastronomia, R.id.layoutAuspiciantes).getChildAt(1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButtonEmail).performClick();
        Uri archivo = elegido(abrio()).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", archivo.getScheme());
        assertTrue(new File(archivo.getPath()).length() > 0);
    }
}
