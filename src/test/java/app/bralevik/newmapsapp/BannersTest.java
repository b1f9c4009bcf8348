/*
 * Tests the directory screen's banner carousel on data that Escenario stores in the database. Each
 * banner becomes a child of the ViewFlipper, a click on one opens its sponsor's item screen, and
 * an image that cannot be decoded is replaced by a text notice. The third test runs the app
 * against the local server and edits the served data file while the screen's updater thread
 * sleeps. It then interrupts that thread and checks that the carousel follows the new data, that a
 * failed image request is sent again, and that destroying the screen ends the thread.
 */
package app.bralevik.newmapsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.bralevik.connection.socket.Protocolo;
import app.bralevik.connection.sqlite.HandlerDatabases;
import app.bralevik.entidades.Banner;

import image.jqgif.SampleView;

import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class BannersTest {

    @Rule
    public final Escenario escenario = new Escenario();

    @Test
    public void carruselMuestraCadaBannerYAbreSuAuspiciante() throws Exception {
        escenario.sembrar();
        Activity guia = Escenario.crear(new Intent(RuntimeEnvironment.getApplication(), SubRubrosActivity.class));
        ViewFlipper flipper = guia.findViewById(R.id.viewflipper);
        // The sample data gives two banners: a still image in an ImageView, then one shown through
        // SampleView, whose click must start ItemActivity for sponsor 1.
        assertEquals(2, flipper.getChildCount());
        assertNotNull(((ImageView) flipper.getChildAt(0)).getDrawable());
        assertTrue(flipper.getChildAt(1) instanceof SampleView);

        flipper.getChildAt(1).performClick();
        Intent ficha = shadowOf(guia).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), ficha.getComponent().getClassName());
        assertEquals(1L, ficha.getLongExtra("id_auspiciante", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, which fails on data that is no image
    public void bannerQueNoSeDecodificaMuestraElAviso() throws Exception {
        JSONObject data = escenario.leerDatos();
        // The first banner's image becomes the Base64 of plain text before seeding, so native
        // decoding fails and the flipper's first child is a TextView with the notice.
        escenario.registro(data, "banners", 0).put("foto_bin", Base64.getEncoder().encodeToString("sin imagen".getBytes()));
        escenario.guardarDatos(data);
        escenario.sembrar();
        Activity guia = Escenario.crear(new Intent(RuntimeEnvironment.getApplication(), SubRubrosActivity.class));
        TextView aviso = (TextView) ((ViewFlipper) guia.findViewById(R.id.viewflipper)).getChildAt(0);
        assertEquals("No se pudo cargar la imagen.\nFarmacia Central - BitmapFactory Error.", aviso.getText().toString());
    }

    @Test
    public void actualizadorDelDirectorioRenuevaLosBanners() throws Exception {
        // Seeding first stores data and an ultimaModificacion value before the server starts;
        // MainActivity's sync then replaces that value when it finishes.
        escenario.sembrar();
        escenario.conServidor();
        Activity main = Escenario.lanzar();
        HandlerDatabases base = MainActivity.handler(main);
        String sembrada = base.getVariable("ultimaModificacion");
        // A changed value marks the launch's sync as done; esperar keeps idling the main looper
        // meanwhile so work posted from the app's threads runs.
        Escenario.esperar(() -> !sembrada.equals(base.getVariable("ultimaModificacion")), 30000);
        Activity guia = Escenario.siguiente(15000);
        // After the sync MainActivity starts the directory screen; its updater thread must already
        // be running.
        Thread actualizador = (Thread) Escenario.leer(guia, "threadActualizador");
        assertTrue(actualizador.isAlive());

        // the server drops the GIF banner and adds one of the other sponsor
        String ahora = Protocolo.getDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.SSS", "GMT-4");
        // The new record is a shallow copy of the first banner's fields with id 3, sponsor 4 and a
        // fresh date. It replaces index 1, the SampleView banner, and the table's own date is
        // refreshed too.
        JSONObject data = escenario.leerDatos();
        JSONObject banners = (JSONObject) data.get("banners");
        JSONObject nuevo = new JSONObject(escenario.registro(data, "banners", 0));
        nuevo.put("id", 3L);
        nuevo.put("contacto_id", 4L);
        nuevo.put("fechaModificacion", ahora);
        ((JSONArray) banners.get("registros")).set(1, nuevo);
        banners.put("fechaModificacion", ahora);
        escenario.guardarDatos(data);

        // The value is taken before the interrupt, so its change shows that this second sync, not
        // the first, has finished.
        String antes = base.getVariable("ultimaModificacion");
        actualizador.interrupt(); // ends the 5 minute wait now
        Escenario.esperar(() -> !antes.equals(base.getVariable("ultimaModificacion")), 30000);
        ViewFlipper flipper = guia.findViewById(R.id.viewflipper);
        // Still two children, but the second now opens sponsor 4, so the screen rebuilt the
        // carousel from the new table.
        assertEquals(2, flipper.getChildCount());
        flipper.getChildAt(1).performClick();
        assertEquals(4L, shadowOf(guia).getNextStartedActivity().getLongExtra("id_auspiciante", -1));

        // a banner image request that failed is sent again for the same banner
        base.updateBannerImages(new Banner(3L, 4L, null));
        // Banner 3 is stored again with null in its third field, which makes getFoto_bin of the
        // second stored banner null. The screen's fields are then set as they stand during a
        // banner image query: a list holding banner 3, index 0 of a count of 1, and query type
        // 109. That is the type sembrar uses to ask for a banner's image. postRecepcion(false,
        // null) then reports that reception as failed.
        Escenario.poner(SubRubrosActivity.class, "banners", guia, new LinkedList<>(List.of(new Banner(3L, 4L, null))));
        Escenario.poner(SubRubrosActivity.class, "indexTmp", guia, 0);
        Escenario.poner(SubRubrosActivity.class, "countTmp", guia, 1);
        Escenario.poner(SubRubrosActivity.class, "CONSULTANDO", guia, 109);
        ((SubRubrosActivity) guia).postRecepcion(false, null);
        // The retry succeeded once the second stored banner has an image again.
        Escenario.esperar(() -> base.getAllBanners().get(1).getFoto_bin() != null, 15000);

        // the screen's end ends its updater
        Escenario.destruir(guia);
        // destruir runs pause, stop and destroy as the system would; the updater must then end
        // within five seconds.
        actualizador.join(5000);
        assertFalse(actualizador.isAlive());

        // A sub-level opened with toConnect false starts no updater, and Back finishes it at once
        // instead of asking first.
        Activity nivel = Escenario.crear(new Intent(guia, SubRubrosActivity.class)
                .putExtra("toConnect", false).putExtra("id_rubro", 1L));
        assertNull(Escenario.leer(nivel, "threadActualizador"));
        nivel.onBackPressed();
        assertTrue(nivel.isFinishing());
    }
}
