package app.bralevik.newmapsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.bralevik.connection.socket.Protocolo;
import app.bralevik.connection.sqlite.HandlerDatabases;
import app.bralevik.entidades.Auspiciante;
import app.bralevik.entidades.Banner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ServidorStandIn;

/** Test rule: the stand-in server on a copy of the sample data, and the app as its launcher starts it. */
class Escenario extends ExternalResource {

    private static final Map<Activity, ActivityController<? extends Activity>> creadas = new LinkedHashMap<>();
    File datos;
    private ServidorStandIn servidor;

    /**
     * Sets what the app keeps in static fields as a new process would have it, since Robolectric
     * reuses the app's classes between tests: the shared database handler is this test's, made
     * at once so that a thread left from an earlier test cannot make it on that test's context.
     */
    @Override
    protected void before() throws Exception {
        poner(MainActivity.class, "handler", null, new HandlerDatabases(RuntimeEnvironment.getApplication()));
        MainActivity.DEBUG = false;
        SubRubrosActivity.progressBarVisibility = true;
        SubRubrosActivity.progressBar = null;
        datos = File.createTempFile("datos", ".json");
        Files.copy(Paths.get("stubs/server/datos.json"), datos.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    Escenario conServidor() throws Exception {
        servidor = new ServidorStandIn(datos);
        servidor.iniciar();
        return this;
    }

    /**
     * Stops the server, and ends the updater loops of the directory screens that the test opened
     * at their next wake, five minutes on, after the tests.
     */
    @Override
    protected void after() {
        try {
            if (servidor != null) servidor.detener();
            for (Activity a : creadas.keySet()) {
                if (a instanceof SubRubrosActivity) poner(SubRubrosActivity.class, "ejecutando", a, false);
            }
            creadas.clear();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stores the sample data through Protocolo, as a sync does, without the network's pauses. */
    void sembrar() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).get();
        ServidorStandIn s = new ServidorStandIn(datos);
        Protocolo.parsearGrabarRubros(act, pedir(s, 100, null));
        Protocolo.parsearGrabarContactos(act, pedir(s, 120, null));
        Protocolo.parsearPublicidades(act, pedir(s, 102, null));
        for (Auspiciante a : Protocolo.parsearAuspiciantesWithoutImages(act, pedir(s, 101, null))) {
            Protocolo.parsearUpdateAuspiciantesImages(act, pedir(s, 108, a.getId()));
        }
        for (Banner b : Protocolo.parsearBannersWithoutImages(act, pedir(s, 103, null))) {
            Protocolo.parsearUpdateBannersImagenes(act, pedir(s, 109, b.getId()));
        }
        MainActivity.handler(act).saveVariable("ultimaModificacion", String.valueOf(System.currentTimeMillis()));
    }

    private static String pedir(ServidorStandIn s, int tipo, Long id) throws Exception {
        return s.responder("{\"tipoConsulta\":" + tipo + ",\"parametros\":{\"id\":\"" + id + "\"}}").toJSONString();
    }

    JSONObject leerDatos() throws Exception {
        return (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(datos.toPath()), StandardCharsets.UTF_8));
    }

    /** The server reads its data file again at its next request. */
    void guardarDatos(JSONObject data) throws Exception {
        Files.write(datos.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** A record of a table of the data file. */
    JSONObject registro(JSONObject data, String tabla, int indice) {
        return (JSONObject) ((JSONArray) ((JSONObject) data.get(tabla)).get("registros")).get(indice);
    }

    /** MainActivity created, started and resumed from the manifest's launcher intent. */
    static Activity lanzar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return crear(intent);
    }

    static Activity crear(Intent intent) throws Exception {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, intent).setup();
        creadas.put(c.get(), c);
        return c.get();
    }

    /** The system's end of a screen, as on a rotation. */
    static void destruir(Activity a) {
        creadas.get(a).pause().stop().destroy();
    }

    /** Works the main looper while the app's threads run, until the condition holds. */
    static void esperar(BooleanSupplier condicion, long ms) throws Exception {
        long fin = System.currentTimeMillis() + ms;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("timed out after " + ms + " ms");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts and creates it, the way the system would. */
    static Activity siguiente(long ms) throws Exception {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return crear(intent[0]);
    }

    static Object leer(Object objeto, String campo) throws Exception {
        Field f = (objeto instanceof Class ? (Class<?>) objeto : objeto.getClass()).getDeclaredField(campo);
        f.setAccessible(true);
        return f.get(objeto instanceof Class ? null : objeto);
    }

    static void poner(Class<?> clase, String campo, Object objeto, Object valor) throws Exception {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(objeto, valor);
    }
}
