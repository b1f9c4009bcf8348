/*
 * Robolectric tests that launch MainActivity and follow its sync through the Escenario rule, which
 * edits the JSON data file, optionally starts the server, launches screens and polls conditions
 * with timeouts. The tests cover startup with no server, a first sync followed by an incremental
 * one, and a suspended account. Each test writes the data file before launching, then reads the
 * result from the activity's HandlerDatabases.
 */
package app.bralevik.newmapsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import app.bralevik.connection.socket.Protocolo;
import app.bralevik.connection.sqlite.HandlerDatabases;
import app.bralevik.entidades.Banner;

import java.util.LinkedList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void arrancaSinServidorConLaBaseDelAssetYMuestraElError() throws Exception {
        Activity main = Escenario.lanzar();
        assertEquals("v 9.4.32", ((TextView) main.findViewById(R.id.textViewVersion)).getText().toString());
        // With an empty database, the failed connection shows both this toast and the error
        // dialog, and no root rubros are stored.
        Escenario.esperar(() -> ShadowToast.showedToast("No se pudo conectar con el servidor."), 10000);
        assertEquals("Error de coneccion", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(MainActivity.handler(main).getRubrosRoot().isEmpty());
    }

    @Test
    public void sinServidorConRubrosGuardadosNoMuestraElError() throws Exception {
        // Seeded rubros are what suppress the dialog; the toast is still expected.
        escenario.sembrar();
        Escenario.lanzar();
        Escenario.esperar(() -> ShadowToast.showedToast("No se pudo conectar con el servidor."), 10000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void primeraSincronizacionYLaSiguienteBorraYActualiza() throws Exception {
        JSONObject datos = escenario.leerDatos();
        // The apostrophes check that quoted text survives the sync into SQLite.
        escenario.registro(datos, "auspiciantes", 1).put("review", "Farmacia d'Agostino");
        escenario.registro(datos, "banners", 0).put("foto", "central d'invierno.png");
        escenario.guardarDatos(datos);
        escenario.conServidor();
        Activity main = Escenario.lanzar();
        HandlerDatabases base = MainActivity.handler(main);

        // The first sync leads to SubRubrosActivity with no id_rubro extra, so the guide opens at
        // its root.
        Activity guia = Escenario.siguiente(75000);
        assertTrue(guia instanceof SubRubrosActivity);
        assertFalse(guia.getIntent().hasExtra("id_rubro"));
        // The row counts are only checked once the sync has stored its date.
        Escenario.esperar(() -> base.getVariable("ultimaModificacion") != null, 40000);
        assertEquals(3, base.getRubrosRoot().size());
        assertEquals(5, base.getRubrosByParentID(-1L).size());
        assertEquals(4, base.getAllContactos().size());
        assertEquals(4, base.getAllPublicidades().size());
        assertNotNull(base.getAuspiciante(4L).getFoto_bin());
        assertEquals("Farmacia d'Agostino", base.getAuspiciante(4L).getReview());
        assertEquals(2, base.getAllBanners().size());
        for (Banner banner : base.getAllBanners()) {
            assertNotNull(banner.getFoto_bin());
        }

        // the server drops a contact and renames a rubro after that sync
        String primera = base.getVariable("ultimaModificacion");
        // The server compares dates as text, so this date must use the same format and zone to
        // sort after the first sync's date; then the server reports contactos and rubros as
        // changed.
        String ahora = Protocolo.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS", "GMT-4");
        JSONObject data = escenario.leerDatos();
        JSONObject contactos = (JSONObject) data.get("contactos");
        ((JSONArray) contactos.get("registros")).remove(1);
        contactos.put("fechaModificacion", ahora);
        escenario.registro(data, "rubros", 2).put("descripcion", "Turismo y Viajes");
        escenario.registro(data, "rubros", 2).put("fechaModificacion", ahora);
        escenario.guardarDatos(data);

        Escenario.lanzar();
        // The second launch syncs from the stored date; the test waits until that date changes.
        Escenario.esperar(() -> !primera.equals(base.getVariable("ultimaModificacion")), 40000);
        assertNull(base.getContacto(2L));
        assertNotNull(base.getContacto(3L));
        assertEquals("Turismo y Viajes", base.getRubro(3L).getDescripcion());

        // an id list that the delete can't read leaves the ads as they are
        base.borrarPublicidadesEliminadas("1,,2");
        assertEquals(4, base.getAllPublicidades().size());

        // a banner image request that failed is sent again for the same banner
        base.updateBannerImages(new Banner(1L, 1L, null));
        Escenario.poner(MainActivity.class, "banners", main, new LinkedList<>(base.getAllBanners()));
        Escenario.poner(MainActivity.class, "indexTmp", main, 0);
        Escenario.poner(MainActivity.class, "countTmp", main, 1);
        Escenario.poner(MainActivity.class, "CONSULTANDO", main, 109);
        ((MainActivity) main).postRecepcion(false, null);
        Escenario.esperar(() -> base.getAllBanners().get(0).getFoto_bin() != null, 15000);
    }

    @Test
    public void cuentaSuspendidaEsperaQueSeRehabilite() throws Exception {
        JSONObject data = escenario.leerDatos();
        // With this flag the server answers every request with correcto false.
        data.put("suspendida", true);
        escenario.guardarDatos(data);
        escenario.conServidor();
        Activity main = Escenario.lanzar();

        Activity suspendida = Escenario.siguiente(15000);
        assertTrue(suspendida instanceof CuentaSuspendida);
        assertEquals("1", MainActivity.handler(main).getVariable("suspendida"));
        // The suspended screen ignores back, so the user cannot leave it.
        suspendida.onBackPressed();
        assertFalse(suspendida.isFinishing());
        // Creating and destroying a second copy stands for the screen a rotation leaves behind;
        // its teardown must not affect the live one.
        Escenario.destruir(Escenario.crear(suspendida.getIntent())); // a rotation's old screen

        // what the next correct sync leaves behind
        data.put("suspendida", false);
        escenario.guardarDatos(data);
        escenario.sembrar();
        // Once the stored flag is reset, the suspended screen is expected to move on to the guide.
        MainActivity.handler(main).saveVariable("suspendida", "0");
        Activity guia = Escenario.siguiente(15000);
        assertTrue(guia instanceof SubRubrosActivity);
        // After six seconds no further activity may have started, so the guide opens only once.
        Thread.sleep(6000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
