/*
 * Startup screen that brings the local SQLite data up to date with a socket server and then moves
 * on to SubRubrosActivity. onCreate starts Coneccion and, alongside it, a background thread that
 * waits until root rubros exist locally (or the account is marked suspended) and then opens the
 * next screen. The sync is a chain of callbacks. postConeccion builds the date parameter,
 * EnviarConsulta sends each request, and the answer comes back through postEnvio and
 * postRecepcion. postRecepcion picks the next request from CONSULTANDO, the response opcode and
 * the consultasArealizar queue. The sync time is stored only when that queue drains, so an
 * interrupted run starts again from the earlier date next time.
 */
package app.bralevik.newmapsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import app.bralevik.connection.socket.Coneccion;
import app.bralevik.connection.socket.Codigos;
import app.bralevik.connection.socket.EnviarConsulta;
import app.bralevik.connection.socket.InterfaceConeccion;
import app.bralevik.connection.socket.Protocolo;
import app.bralevik.connection.socket.RecibirRespuesta;
import app.bralevik.connection.sqlite.HandlerDatabases;
import app.bralevik.connection.sqlite.SQLiteNewMaps;
import app.bralevik.entidades.Auspiciante;
import app.bralevik.entidades.Banner;
import app.bralevik.entidades.Mensaje;
import app.bralevik.entidades.Rubro;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import org.json.simple.JSONObject;

/**
 * Receives the InterfaceConeccion callbacks postConeccion, postEnvio and postRecepcion. The socket
 * tasks are given this instance as their context, and the state of the current sync run lives in
 * its fields.
 */
public class MainActivity extends Activity implements InterfaceConeccion {

    /**
     * Only decides whether diagnostic toasts appear; no request or storage step depends on it.
     */
    public static boolean DEBUG = false;

    /**
     * Rebuilt in each successful postConeccion with the single key ultimaModificacion, holding
     * formatted text or null. Both the first request and the params map of every later request
     * take their date from it.
     */
    public static JSONObject paramsConUltimaModificacion = null;

    /**
     * Process-wide database handler shared by every caller of handler(Activity) and by the startup
     * thread.
     */
    private static HandlerDatabases handler = null;

    /**
     * Holds this activity so the anonymous Runnable and the callbacks can pass it to handler(), to
     * intents and to the socket tasks.
     */
    private MainActivity context;

    /**
     * Moment the current sync started, in epoch milliseconds. It is written as
     * FECHA_ULTIMA_MODIFICACION only after the whole request queue has finished.
     */
    public static Long timeStampUpdated;

    /**
     * Returns the shared handler, creating it with the given activity only on the first call;
     * later calls ignore their argument.
     */
    public static HandlerDatabases handler (Activity activity){
        if (handler==null)
            handler = new HandlerDatabases(activity);
        return handler;
    }

    /**
     * Stored last-sync time in epoch milliseconds, as text. After postConeccion succeeds it is
     * moved back 10 minutes. It stays null when nothing parseable is stored or when the connection
     * failed.
     */
    private String ultimaModificacion;

    /**
     * Allows one resend of a failed send. It is never set back to true, so a second failed send
     * anywhere in this activity's life ends the chain.
     */
    private boolean first = true;

    /**
     * Code of the request now in flight. postRecepcion reads it when the response carries opcode
     * -1 and rebuilds every resend from it, so it must be set before each new request is built.
     */
    private int CONSULTANDO;

    /**
     * Parameters for every request after the table check, rebuilt at the start of each
     * postRecepcion.
     */
    private JSONObject params;

    /**
     * Request codes still to run. It is filled from the table-check response and consumed from its
     * head by consultarSiguienteItem.
     */
    private LinkedList<Integer> consultasArealizar;


    /**
     * Position and length of the image loop. Banners and auspiciantes both use these fields and
     * run one after the other, because each step sends a single request and waits for its
     * response.
     */
    private int indexTmp = 0;
    private int countTmp = 0;

    /**
     * Banner records from the last banners response, whose images are then fetched one id at a
     * time.
     */
    private LinkedList<Banner> banners = null;

    /**
     * Auspiciante records from the last auspiciantes response, whose images are then fetched one
     * id at a time.
     */
    private LinkedList<Auspiciante> auspiciantes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        context = this;
        // Set here as well so timeStampUpdated has a value even when the connection fails and
        // postConeccion does not refresh it.
        timeStampUpdated = Calendar.getInstance().getTimeInMillis();


        // Makes sure the handler exists before the background thread below calls handler(context).
        if (handler == null)
            handler = new HandlerDatabases(context);

        TextView textVersion = (TextView) findViewById(R.id.textViewVersion);
        textVersion.setText("v 9.4.32");


        // Opens the connection. Its outcome arrives in postConeccion, which starts the request
        // chain.
        new Coneccion(this)
                .execute();
        // Runs apart from the sync chain. After a fixed 5 second pause it reads the suspension
        // flag once, so a suspension recorded later in this run does not redirect from here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(5000);
                }catch(Exception e){

                }

                boolean suspendida = false;
                // A value that was never stored comes back null and counts as not suspended.
                String tmpSuspendida = handler(context).getVariable(SQLiteNewMaps.LLAVE_SUSPENDIDA);
                if(tmpSuspendida != null && tmpSuspendida.equals(SQLiteNewMaps.VALOR_SUSPENDIDA)){
                    suspendida = true;
                }

                if(suspendida){
                    Intent intent = new Intent(context, CuentaSuspendida.class);
                    startActivity(intent);
                }else{
                    // espera hasta que haya rubros guardados en la base local
                    LinkedList<Rubro> rubrosRoot = handler(context).getRubrosRoot();
                    // Polls every 60 seconds with no limit. The root SubRubrosActivity opens only once
                    // at least one root rubro is stored, whether the sync saved it or an earlier run did.
                    while(rubrosRoot == null || rubrosRoot.isEmpty()){
                        try{
                            Thread.sleep(60000);
                        }catch(Exception e){

                        }
                        rubrosRoot = handler(context).getRubrosRoot();
                    }

                    Intent intent = new Intent(context, SubRubrosActivity.class);
                    startActivity(intent);
                }
            }
        }).start();
    }

    /**
     * Shows a diagnostic toast with the stored sync time and two rubro counts, and discards the
     * formatted date. With no stored date, Long.valueOf(null) throws NumberFormatException.
     */
    private void verificarDatosBase(){
        String fechaMod = handler.getVariable(SQLiteNewMaps.FECHA_ULTIMA_MODIFICACION);
        Protocolo.getDate(Long.valueOf(fechaMod), "yyyy-MM-dd HH:mm:ss.SSS", "GMT-4");
        handler.getRubrosByParentID(-1L);
        LinkedList<Rubro> rubrosRoot = handler.getRubrosRoot();
        LinkedList<Rubro> subRubros = handler(context).getRubrosByParentID(18L);
        Toast.makeText(context, fechaMod + rubrosRoot.size() + "base " + subRubros.size(), Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the launcher, through the legacy INSTALL_SHORTCUT broadcast, for a home-screen shortcut
     * labelled name. The shortcut uses the launcher icon and reopens this activity.
     */
    public void crearAccesoDirectoEnEscritorio(String name) {
        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getIntentShortcut());
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(shortcutIntent);
    }

    private Intent getIntentShortcut() {
        Intent intent = new Intent();
        // getLocalClassName is relative to the package, so this resolves to
        // "app.bralevik.newmapsapp.MainActivity".
        intent.setClassName(getPackageName(), getPackageName() + "." + getLocalClassName());
        // NEW_TASK lets the shortcut start this activity from outside the app's task. CLEAR_TOP
        // finishes any activities above an existing MainActivity instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Mensaje msg = new Mensaje(this);
        switch (id){
            case R.id.help:
                msg.configAlertDialog("Acerca de..", "Aplicacion desarrollada por Acme Software.\nwww.acme-software.example");
                msg.mostrarAlertDialog();
                return true;
            case R.id.ultima_actualizacion:
                // ultimaModificacion is already 10 minutes earlier than the stored value after a
                // successful connection. It is formatted with a null zone here, unlike the GMT-4
                // used in postConeccion.
                msg.configAlertDialog("Ultima Actualizacion", "Ultima actualizacion: "+ (ultimaModificacion == null ? "sin datos" : Protocolo.getDate(Long.valueOf(ultimaModificacion), "yyyy-MM-dd HH:mm:ss.SSS", null)));
                msg.mostrarAlertDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void postConeccion(boolean result) {
        if(result){
            // Restarts the sync clock at the moment the connection succeeded; this is the value
            // stored when the run completes.
            timeStampUpdated = Calendar.getInstance().getTimeInMillis();
            ultimaModificacion = handler(context).getVariable(SQLiteNewMaps.FECHA_ULTIMA_MODIFICACION);
            String textDate = null;
            if(ultimaModificacion != null){
                // A stored value that is not a number throws here. Both fields are then cleared,
                // so the table check is sent with a null date.
                try {
                    textDate = Protocolo.getDate(Long.valueOf(ultimaModificacion),"yyyy-MM-dd HH:mm:ss.SSS", "GMT-4");
                }catch(Exception e){
                    textDate = null;
                    ultimaModificacion = null;
                }
            }

            paramsConUltimaModificacion = new JSONObject();

            // se restan 10 minutos a la fecha de la ultima modificacion
            if(textDate != null){
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.valueOf(ultimaModificacion) ));

                calendar.add(Calendar.MINUTE, -10);

                ultimaModificacion = String.valueOf(calendar.getTimeInMillis());

                textDate = Protocolo.getDate(Long.valueOf(ultimaModificacion), "yyyy-MM-dd HH:mm:ss.SSS", "GMT-4");

            }

            // The key is put even when textDate is null.
            paramsConUltimaModificacion.put("ultimaModificacion", textDate);

            actualizarInformacion();
        }else{
            Toast.makeText(context, "No se pudo conectar con el servidor.", Toast.LENGTH_LONG).show();
            callRubrosActivity();
        }
    }

    /**
     * First request of the chain: it asks which tables changed since the date in
     * paramsConUltimaModificacion. postRecepcion turns the answer into consultasArealizar.
     */
    private void actualizarInformacion(){
        CONSULTANDO = Codigos.CONSULTA_TABLAS_ACTUALIZADAS;
        String parametros = Protocolo.armarConsulta(paramsConUltimaModificacion, CONSULTANDO);


        EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
        enviar.execute();
    }

    @Override
    public void postEnvio(boolean result) {
        if(result){
            RecibirRespuesta recibir = new RecibirRespuesta(context, null);
            recibir.execute();
        }else{
            if(first){
                first = false;

                String parametros = Protocolo.armarConsulta(paramsConUltimaModificacion, CONSULTANDO);
                EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                enviar.execute();
            }else {
                if(DEBUG){
                    Toast.makeText(context, "Sin Enviar! Se usa base local.", Toast.LENGTH_LONG).show();
                }
                callRubrosActivity();
            }

        }
    }

    @Override
    public void postRecepcion(boolean result, String response) {
        String parametros;


        try {

            // params is rebuilt on every response with "ultimaModificacion", and with the "id" of
            // the image in flight (109, 108), so that a resend asks for the same image. The image
            // requests put the next "id" each time they advance.
            params = new JSONObject();
            params.put("ultimaModificacion", paramsConUltimaModificacion.get("ultimaModificacion"));
            // The id of the current image is put before any increment, so a resend from a catch
            // below asks for the same image again.
            if (CONSULTANDO == Codigos.CONSULTA_BANNERS_IMAGES) params.put("id", String.valueOf(banners.get(indexTmp).getId()));
            if (CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES_IMAGES) params.put("id", String.valueOf(auspiciantes.get(indexTmp).getId()));

            if (result) {

                // Fills Protocolo's static is_ok, opcode and resultado, which every check below
                // reads.
                Protocolo.parsear_respuesta(response);

                if (Protocolo.is_ok) {

                    // Any accepted response clears a suspension recorded earlier.
                    handler(context).saveVariable(SQLiteNewMaps.LLAVE_SUSPENDIDA, SQLiteNewMaps.VALOR_HABILITADA);

                    String ids;
                    if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_TABLAS_ACTUALIZADAS) || (Protocolo.opcode == Codigos.CONSULTA_TABLAS_ACTUALIZADAS)) {
                        // es para buscar que tablas deben consultarse
                        consultasArealizar = Protocolo.parsearTablasActualizadas(context, response);
                        if (DEBUG) {
                            if (consultasArealizar != null && consultasArealizar.size() > 0) {
                                int cont = consultasArealizar.size();
                                Toast.makeText(context, "Se encontraron " + cont + " secciones para actualizar.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, "No se encontraron actualizaciones.", Toast.LENGTH_LONG).show();
                            }
                        }

                        // With nothing queued, the auspiciantes id step still runs. With a queue
                        // that lacks it, it runs first and the queue follows after the
                        // auspiciantes images. Either way, every run that reaches this point
                        // refreshes auspiciantes.
                        if (consultasArealizar == null || consultasArealizar.size() == 0) {


                            CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES_IDs;
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();

                        } else {
                            if(consultasArealizar.contains(Codigos.CONSULTA_AUSPICIANTES_IDs)){
                                consultarSiguienteItem();
                            }else{
                                CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES_IDs;
                                parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                                EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                                enviar.execute();
                            }

                        }
                    } else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_RUBROS_IDs) || (Protocolo.opcode == Codigos.CONSULTA_RUBROS_IDs)) {

                        try {

                            // A null or empty id list skips the delete step; the full rubros query
                            // follows either way.
                            ids = Protocolo.parsearIds(context, response);
                            if (ids != null && !ids.isEmpty()) {
                                handler(context).borrarRubrosEliminados(ids);
                            }

                            CONSULTANDO = Codigos.CONSULTA_RUBROS;
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, "Consultando Rubros");
                            enviar.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        }
                    }
                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_RUBROS) || (Protocolo.opcode == Codigos.CONSULTA_RUBROS)) {
                        // Once the rubros are stored, control goes back to the queue.
                        Protocolo.parsearGrabarRubros(context, response);

                        consultarSiguienteItem();

                    }
                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_CONTACTOS_IDs) || (Protocolo.opcode == Codigos.CONSULTA_CONTACTOS_IDs)) {

                        try {

                            // borrando contactos
                            ids = Protocolo.parsearIds(context, response);
                            if(ids != null && !ids.isEmpty()){
                                handler(context).borrarContactosEliminados(ids);
                            }

                            CONSULTANDO = Codigos.CONSULTA_CONTACTOS;
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, "Consultando Contactos");
                            enviar.execute();
                        } catch (Exception e) {
                            if(DEBUG){
                                Toast.makeText(context, "Error buscando contactos. "+e.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            CONSULTANDO = Codigos.CONSULTA_CONTACTOS;
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, "Consultando Contactos");
                            enviar.execute();
                        }
                    }
                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_CONTACTOS) || (Protocolo.opcode == Codigos.CONSULTA_CONTACTOS)) {
                        Protocolo.parsearGrabarContactos(context, response);

                        consultarSiguienteItem();

                    }
                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_BANNERS_IDs) || (Protocolo.opcode == Codigos.CONSULTA_BANNERS_IDs)) {

                        try {

                            // Borrando Banners
                            ids = Protocolo.parsearIds(context, response);
                            if(ids != null && !ids.isEmpty()){
                                handler(context).borrarBannersEliminados(ids);
                            }

                            CONSULTANDO = Codigos.CONSULTA_BANNERS;
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        }

                    }
                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_BANNERS) || (Protocolo.opcode == Codigos.CONSULTA_BANNERS)) {

                        try {
                            // Banner records arrive without images; each image is then requested
                            // by id, one response per banner.
                            banners = Protocolo.parsearBannersWithoutImages(context, response);
                            if (banners != null && !banners.isEmpty()) {

                                indexTmp = 0;
                                countTmp = banners.size();
                                CONSULTANDO = Codigos.CONSULTA_BANNERS_IMAGES;
                                // Example with 3 banners: the ids at index 0, 1 and 2 are
                                // requested in turn. After the third response indexTmp reaches 3,
                                // which equals countTmp, and the queue resumes.
                                params.put("id", String.valueOf(banners.get(indexTmp).getId()));
                                parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                                new EnviarConsulta(parametros, context, null).execute();

                            } else {
                                // no hay banners
                                consultarSiguienteItem();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        }

                    }
                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_BANNERS_IMAGES) || (Protocolo.opcode == Codigos.CONSULTA_BANNERS_IMAGES)) {
                        try{

                            // indexTmp advances only after the image is stored, so a parse failure
                            // resends the same id.
                            Protocolo.parsearUpdateBannersImagenes(context, response);
                            indexTmp++;

                            if(indexTmp < countTmp){
                                CONSULTANDO = Codigos.CONSULTA_BANNERS_IMAGES;
                                params.put("id", String.valueOf(banners.get(indexTmp).getId()));
                                parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                                new EnviarConsulta(parametros, context, null).execute();
                            }else{
                                // siguiente item
                                consultarSiguienteItem();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        }

                    }

                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES_IDs) || (Protocolo.opcode == Codigos.CONSULTA_AUSPICIANTES_IDs)) {

                        try {
                            // Borrando auspiciantes
                            ids = Protocolo.parsearIds(context, response);
                            if(ids != null && !ids.isEmpty()){
                                handler(context).borrarAuspiciantesEliminados(ids);
                            }

                            CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES;
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            if(DEBUG)
                                Toast.makeText(context, "Buscando auspiciantes a actualizar. Parametros: "+params.toJSONString(), Toast.LENGTH_LONG).show();
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        }
                    } else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES) || (Protocolo.opcode == Codigos.CONSULTA_AUSPICIANTES)) {
                        try {

                            // Works the same way as the banners branch, with auspiciantes records
                            // and their own image loop.
                            auspiciantes = Protocolo.parsearAuspiciantesWithoutImages(context, response);
                            if (auspiciantes != null && !auspiciantes.isEmpty()) {
                                indexTmp = 0;
                                countTmp = auspiciantes.size();

                                CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES_IMAGES;
                                params.put("id", String.valueOf(auspiciantes.get(indexTmp).getId()));
                                parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                                new EnviarConsulta(parametros, context, null).execute();
                            } else {
                                // no hay auspiciantes
                                consultarSiguienteItem();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();

                        }
                    }

                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES_IMAGES) || (Protocolo.opcode == Codigos.CONSULTA_AUSPICIANTES_IMAGES)) {
                        try{
                            // indexTmp advances only after the image is stored, so a failure
                            // repeats the same auspiciante id.
                            Protocolo.parsearUpdateAuspiciantesImages(context, response);
                            indexTmp++;

                            if(indexTmp < countTmp){
                                CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES_IMAGES;
                                params.put("id", String.valueOf(auspiciantes.get(indexTmp).getId()));
                                parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                                new EnviarConsulta(parametros, context, null).execute();
                            }else{
                                // siguiente item
                                consultarSiguienteItem();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        }
                    }

                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_PUBLICIDADES_IDs_VIGENTES) || (Protocolo.opcode == Codigos.CONSULTA_PUBLICIDADES_IDs_VIGENTES)) {

                        try {
                            // Borrando publicidades
                            ids = Protocolo.parsearIds(context, response);
                            if (ids != null && !ids.isEmpty()) {
                                handler(context).borrarPublicidadesEliminadas(ids);
                            }

                            CONSULTANDO = Codigos.CONSULTA_PUBLICIDADES;
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();

                        }

                    }
                    else if ((Protocolo.opcode == -1 && CONSULTANDO == Codigos.CONSULTA_PUBLICIDADES) || (Protocolo.opcode == Codigos.CONSULTA_PUBLICIDADES)) {


                        try {
                            // Publicidades have no image loop. A parse failure resends
                            // CONSULTA_PUBLICIDADES.
                            Protocolo.parsearPublicidades(context, response);
                            consultarSiguienteItem();
                        }catch (Exception e){
                            e.printStackTrace();
                            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                            enviar.execute();
                        }


                    }
                } else {


                    // If resultado mentions cuenta suspendida, in any letter case, the suspended
                    // flag is stored and the chain ends with no new request and no
                    // callRubrosActivity. Any other rejection waits 1 second and resends the same
                    // request, with no retry limit.
                    if(Protocolo.resultado != null && Protocolo.resultado.toString().toLowerCase().contains("cuenta suspendida")){
                        handler(context).saveVariable(SQLiteNewMaps.LLAVE_SUSPENDIDA, SQLiteNewMaps.VALOR_SUSPENDIDA);
                    }
                    else{
                        try{
                            // Blocks whichever thread delivered this callback for 1 second.
                            Thread.sleep(1000);
                        }catch(Exception e){

                        }

                        parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                        EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                        enviar.execute();

                        if(DEBUG)
                        Toast.makeText(context, "Reintentando recuperar", Toast.LENGTH_LONG).show();
                    }

                }
            } else {

                // A failed receive is retried the same way, also without limit.
                try{
                    Thread.sleep(1000);
                }catch(Exception e){

                }

                parametros = Protocolo.armarConsulta(params, CONSULTANDO);
                EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
                enviar.execute();
                if(DEBUG)
                Toast.makeText(context, "Reintentando recuperar", Toast.LENGTH_LONG).show();

            }
        }catch (Exception e){

            if(DEBUG && e.getMessage() != null){
                Toast.makeText(context, "Problemas interpretando la respuesta!\n"+e.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Any exception thrown while handling a response, including one from the dispatch
            // itself, resends the current request built from params.
            parametros = Protocolo.armarConsulta(params, CONSULTANDO);
            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
            enviar.execute();
        }

    }

    /**
     * Moves the head of the queue into CONSULTANDO and sends it. removeFirstOccurrence drops only
     * that first entry, so a code listed twice runs again later. When the queue is null or empty
     * the run is finished: timeStampUpdated becomes the stored sync time, then callRubrosActivity
     * runs.
     */
    private void consultarSiguienteItem(){
        if (consultasArealizar != null && consultasArealizar.size() > 0) {
            int consultar = consultasArealizar.get(0);
            CONSULTANDO = consultar;
            consultasArealizar.removeFirstOccurrence(consultar);
            String parametros = Protocolo.armarConsulta(params, CONSULTANDO);
            EnviarConsulta enviar = new EnviarConsulta(parametros, context, null);
            enviar.execute();
        }
        else {
            handler(context).saveVariable(SQLiteNewMaps.FECHA_ULTIMA_MODIFICACION,  String.valueOf(timeStampUpdated));
            callRubrosActivity();
        }
    }

    /**
     * Ends the sync from this screen's side without starting an activity. If SubRubrosActivity's
     * static progress bar exists, it hides the bar and refreshes that screen's date label. It then
     * clears the static visibility flag and shows an error dialog when no root rubros are stored,
     * since the startup thread keeps waiting in that case.
     */
    private void callRubrosActivity(){
        if(SubRubrosActivity.progressBar != null)
        {
            SubRubrosActivity.progressBar.setVisibility(View.INVISIBLE);

            SubRubrosActivity.actualizarLabelFechaModificacion(context);

        }

        // Set whether or not the progress bar exists yet.
        SubRubrosActivity.progressBarVisibility = false;


        LinkedList<Rubro> rubrosRoot = handler(context).getRubrosRoot();
        if(rubrosRoot == null || rubrosRoot.isEmpty()){
            Mensaje mensaje = new Mensaje(context);
            mensaje.configAlertDialog("Error de coneccion", "No se pudieron recuperar los servicios.\nIntente nuevamente mas tarde.");
            mensaje.mostrarAlertDialog();
        }
    }


}
