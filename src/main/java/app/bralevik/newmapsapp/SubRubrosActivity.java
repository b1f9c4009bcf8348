/*
 * Shows one level of the category tree kept in the local SQLite database, with a rotating banner
 * strip above the footer, and keeps that data in step with a server. onCreate reads the "id_rubro"
 * extra: -1 means the root, drawn as a grid of icon buttons three per row, while any other id
 * lists its children as text buttons. A tap opens another instance of this activity for the child
 * level or, for a leaf with contacts, AuspiciantesActivity. Server sync runs through the
 * InterfaceConeccion callbacks: postEnvio follows each EnviarConsulta send, and postRecepcion
 * handles each reply according to CONSULTANDO, stores it, and sends the next request. When no
 * queued codes remain, the sync time is saved and a thread starts that asks for banners again
 * every five minutes.
 */
package app.bralevik.newmapsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.bralevik.connection.socket.Codigos;
import app.bralevik.connection.socket.EnviarConsulta;
import app.bralevik.connection.socket.InterfaceConeccion;
import app.bralevik.connection.socket.Protocolo;
import app.bralevik.connection.socket.RecibirRespuesta;
import app.bralevik.connection.sqlite.SQLiteNewMaps;
import app.bralevik.entidades.Auspiciante;
import app.bralevik.entidades.Banner;
import app.bralevik.entidades.Contacto;
import app.bralevik.entidades.Rubro;

import image.jqgif.SampleView;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Random;

import org.json.simple.JSONObject;

/**
 * Screen for one category level. Fields that start with CONSULTANDO, params, indexTmp and countTmp
 * hold the state of the request sequence, which moves forward one reply at a time.
 */
public class SubRubrosActivity extends Activity implements InterfaceConeccion {

    /**
     * Static, so it always points at the bar of the most recently created instance of this screen.
     */
    public static ProgressBar progressBar;
    /**
     * Static because actualizarLabelFechaModificacion is static. It refers to the label of
     * whichever instance ran onCreate last.
     */
    private static TextView textActualizacion;
    private SubRubrosActivity context;
    protected ViewFlipper flipper;
    private TextView editTextBuscar;
    /**
     * Banner size in pixels. It stays -1 until onCreate measures the display, so banners can only
     * be built after that point.
     */
    private int ANCHO_BANNER = -1;
    private int ALTO_BANNER = -1;
    /**
     * Text of the last request sent. Each retry rebuilds it from params and CONSULTANDO rather
     * than reusing it.
     */
    private String consultaEnviada;
    /**
     * Code of the request in flight. postRecepcion uses it to decide how to parse a reply and
     * which request follows. Handlers change it before they send the next step.
     */
    private int CONSULTANDO;

    /**
     * Queue of request codes filled from the CONSULTA_TABLAS_ACTUALIZADAS reply.
     * consultarSiguienteItem takes them from the head, one per finished step.
     */
    private LinkedList<Integer> consultasArealizar;

    private LinearLayout layoutRubros;
    private LinkedList<Auspiciante> auspiciantes;
    private LinkedList<Banner> banners;
    private JSONObject params;
    private LinkedList<Rubro> listaRubros;

    /**
     * Read only in onCreate, so changing it affects screens created afterwards, not ones already
     * showing.
     */
    public static boolean progressBarVisibility = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sub_rubros);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        if (progressBarVisibility) { progressBar.setVisibility(View.VISIBLE); }
        else { progressBar.setVisibility(View.INVISIBLE);}

        textActualizacion = (TextView) findViewById(R.id.editText);

        layoutRubros = (LinearLayout) findViewById(R.id.layoutRubros);
        context = this;
        Intent intent = getIntent();
        boolean error = false;
        // -1 marks the root level. Both the layout in parsearSubRubros and the exit confirmation
        // in onBackPressed test for it.
        idRubroActual = -1L;
        try {
             idRubroActual = intent.getLongExtra("id_rubro", -1L);
        } catch (Exception e) {
            idRubroActual = -1L;
            error = true;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The width leaves 2 px for each side margin. The height keeps a 720:240 (3:1) ratio. For
        // example, a 1080 px wide screen gives a width of 1076 and a height of 1076*240/720 = 358
        // after integer division.
        ANCHO_BANNER = displaymetrics.widthPixels - 4;
        ALTO_BANNER = (ANCHO_BANNER * 240) / 720 ;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ANCHO_BANNER, ALTO_BANNER);
        // Keeps the banner strip directly above the view with id editText, which holds the
        // last-update label.
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.editText );
        layoutParams.setMargins(2, 2, 2, 2);

        flipper = (ViewFlipper) findViewById(R.id.viewflipper);
        flipper.setInAnimation(this, android.R.anim.slide_in_left);
        flipper.setOutAnimation(this, android.R.anim.slide_out_right);
        // set the duration of the view (View) visible
        flipper.setFlipInterval(5000);
        flipper.setLayoutParams(layoutParams);

        // error is only set if reading the extra throws, in which case no buttons are built.
        if (error) {
            Toast.makeText(context, "No se paso el rubro o consulta!", Toast.LENGTH_LONG).show();
        } else if (idRubroActual == -1) {
            // The root level lists the categories with no parent. Any other level lists the
            // children of the id that was passed in.
            listaRubros = MainActivity.handler(context).getRubrosRoot();
            parsearSubRubros();
        } else {
            listaRubros = MainActivity.handler(context).getRubrosByParentID(idRubroActual);

            parsearSubRubros();
        }

        editTextBuscar = (TextView) findViewById(R.id.editTextSearch);

        editTextBuscar.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter triggers the search, so one press does not also fire
                // on key-up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    buscar();
                    return true;
                }
                return false;
            }
        });

        View buttonBuscar = findViewById(R.id.buttonSearch);
        buttonBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buscar();
            }
        });


        TextView textViewSoftware = (TextView) findViewById(R.id.editTextBralevikSoftware);
        textViewSoftware.setText("Vendedor Digital");
        textViewSoftware.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendedor-digital.example/"));
                    startActivity(browserIntent);
                }catch (Exception e) {
                }
            }
        });

        // Fills the label from the stored time and builds the banners from local data, so the
        // screen shows something before any server reply arrives.
        actualizarLabelFechaModificacion(context);
        actualizarBannersPublicidad();
        // Only the root screen, opened without "toConnect", refreshes the banners from the server.
        if (intent.getBooleanExtra("toConnect", true)) { iniciarThreadActualizador(); }

        textActualizacion.setFocusableInTouchMode(true);
        textActualizacion.requestFocus();

    }

    /**
     * Reads the stored last-modification time, a millisecond count kept as a string, and shows it
     * as day/month/year hour:minute. If the value is missing or not numeric, Long.valueOf throws
     * and a toast reports the error instead.
     */
    public static void actualizarLabelFechaModificacion(Activity activity) {
        String ultimaActualizacion = "";
        String fechaFormateada = "";
        try {
            ultimaActualizacion = MainActivity.handler(activity).getVariable(SQLiteNewMaps.FECHA_ULTIMA_MODIFICACION);
            fechaFormateada = ultimaActualizacion;
            fechaFormateada = Protocolo.getDate(Long.valueOf(ultimaActualizacion), "dd/MM/yyyy HH:mm", null);

            textActualizacion.setText(fechaFormateada + "");
        } catch (Exception e) {
            Toast.makeText(activity, "Error " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the search against the local database only to count matches. It passes just the typed
     * text to AuspiciantesActivity, which is opened only when at least one contact matches. An
     * empty result or null shows a "no results" toast.
     */
    private void buscar() {
        String toSearch = editTextBuscar.getText().toString();
        LinkedList<Contacto> matchContactos = MainActivity.handler(context).getContactoByDescripcionWithRubro(toSearch);
        String buscando = getResources().getString(R.string.buscando);
        String notFound = getResources().getString(R.string.sin_resultados);
        String encontrados = getResources().getString(R.string.encontrados);
        if (matchContactos == null || matchContactos.isEmpty()){
            Toast.makeText(context, buscando + " '" + toSearch + "' " + notFound, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, buscando + " '" + toSearch + "', "+ matchContactos.size() + " " + encontrados, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, AuspiciantesActivity.class);
            intent.putExtra("toSearch", toSearch);
            startActivity(intent);
        }
    }

    /**
     * Background refresher. ejecutando is the loop condition and finalizarThread clears it.
     * ejecutandoThread becomes true once the thread body starts, so consultarSiguienteItem does
     * not start a second thread.
     */
    private Thread threadActualizador;
    private boolean ejecutandoThread = false;
    private boolean ejecutando = true;


    /**
     * Clears the loop flag before interrupting, so the woken thread sees false and exits. If no
     * thread was ever started, threadActualizador is null, and the resulting exception is absorbed
     * by the catch.
     */
    private void finalizarThread() {
        try {
            ejecutando = false;
            threadActualizador.interrupt();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {

        // On the root level, Back asks for confirmation and then ends the whole process. On deeper
        // levels it stops this screen's thread and returns to the parent level.
        if (idRubroActual == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Salir");
            builder.setMessage("Esta seguro que desea salir de la app?")
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finalizarThread();
                            moveTaskToBack(true);
                            // Moves the task to the background and then kills the process, so no
                            // activity or thread of the app survives.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            finalizarThread();
            super.onBackPressed();

        }
    }


    /**
     * Rebuilds the flipper from every banner stored locally, skipping null entries. It is called
     * again after banner sync steps so new images appear. Starting on a random child spreads the
     * first views: with 4 banners, nextInt(4) picks an index from 0 to 3.
     */
    private void actualizarBannersPublicidad() {
        flipper.removeAllViews();
        LinkedList<Banner> listaPublicidad = MainActivity.handler(context).getAllBanners();
        int cantidadBanner = 0;
        if (listaPublicidad != null && !listaPublicidad.isEmpty()) {
            for (Banner banner : listaPublicidad) {
                if (banner != null) {
                    cantidadBanner++;
                    addImagePublicidad(banner);
                }
            }
        }
        if (cantidadBanner > 0) {
            Random generator = new Random();
            flipper.setDisplayedChild(generator.nextInt(cantidadBanner));
        }
    }

    /**
     * Each banner view gets the same fixed size and is centered. A failure while building it shows
     * a toast and leaves that banner out of the flipper.
     */
    private void addImagePublicidad(Banner banner) {
            View imageView;

        try {
            imageView = getBannerView(banner, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ANCHO_BANNER, ALTO_BANNER);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(layoutParams);
            flipper.addView(imageView, layoutParams);
        } catch (Exception e) {
            Toast.makeText(context, "Error GIF " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With errCause null, this decodes the banner's stored image: a GIF animation view when the
     * description ends in ".gif'" or ".gift'", otherwise a bitmap. Any decode failure calls this
     * method again with a non-null errCause, which builds a gray placeholder text. That branch
     * does not recurse, so there is at most one extra level. Every variant opens ItemActivity for
     * the banner's sponsor when tapped, if that sponsor exists locally.
     */
    private View getBannerView(Banner banner, String errCause) {

        View imageView;
        Bitmap bitmap;
        byte[] aux;

        if (errCause != null) {
            imageView = new TextView(context);

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.GRAY);
            imageView.setBackgroundDrawable(shape);

            TextView textView = (TextView)imageView;
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Auspiciante auspiciante = MainActivity.handler(context).getAuspiciante(banner.getAuspicianteId());
                    if (auspiciante != null) {
                        Intent intent = new Intent(context, ItemActivity.class);
                        intent.putExtra("id_auspiciante", auspiciante.getId());
                        startActivity(intent);
                    }
                }
            });
            // The placeholder names the contact looked up by the sponsor id when one exists.
            // Otherwise it falls back to the banner id, followed by the cause of the failure.
            Contacto contacto = MainActivity.handler(context).getContacto(banner.getAuspicianteId());
            if (contacto != null) {
                textView.setText("No se pudo cargar la imagen.\n" + contacto.getRazonSocial() + " - " + errCause);
            } else {
                textView.setText("No se pudo cargar la imagen.\n" + banner.getId() + " - " + errCause);
            }
            return imageView;
        } else {
            aux = null;
            try {
                aux = Protocolo.stringToByteArr(banner.getFoto_bin());
                String banner_desc = banner.getFoto();
                // The test includes the trailing apostrophe, so the suffix must match exactly as
                // stored, quote included.
                if (banner_desc.endsWith(".gif'") || banner_desc.endsWith(".gift'")) {
                    if (aux != null) {
                        try {
                            imageView = getViewGif(aux);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Auspiciante auspiciante = MainActivity.handler(context).getAuspiciante(banner.getAuspicianteId());
                                    if (auspiciante != null) {
                                        Intent intent = new Intent(context, ItemActivity.class);
                                        intent.putExtra("id_auspiciante", auspiciante.getId());
                                        startActivity(intent);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Toast.makeText(context, "Error GIF " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            imageView = getBannerView(banner, "stringToByteArr Error. " + e.getMessage());
                        }

                    } else {
                        imageView = getBannerView(banner, "stringToByteArr Error.");
                    }
                } else {
                    if (aux != null) {
                        // decodeByteArray returns null for bytes it cannot decode, which leads to
                        // the placeholder with "BitmapFactory Error." instead of an empty
                        // ImageView.
                        bitmap = BitmapFactory.decodeByteArray(aux, 0, aux.length);
                        if (bitmap == null ) {
                            imageView = getBannerView(banner, "BitmapFactory Error.");
                        } else {

                            imageView = new ImageView(context);
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Auspiciante auspiciante = MainActivity.handler(context).getAuspiciante(banner.getAuspicianteId());
                                    if (auspiciante != null) {
                                        Intent intent = new Intent(context, ItemActivity.class);
                                        intent.putExtra("id_auspiciante", auspiciante.getId());
                                        startActivity(intent);
                                    }
                                }
                            });
                            ((ImageView) imageView).setImageBitmap(Bitmap.createBitmap(bitmap));
                        }
                    } else {
                        imageView = getBannerView(banner, "stringToByteArr Error.");
                    }
                }

                return imageView;

            } catch (Exception e) {
                Toast.makeText(context, "Exception error. " + e.getMessage() , Toast.LENGTH_LONG).show();
                imageView = getBannerView(banner, e.getMessage());
            }
            return imageView;
        }
    }

    /**
     * Wraps the bytes in a stream for SampleView. If construction throws, a toast is shown and an
     * empty View is returned, so callers always get a non-null view.
     */
    private View getViewGif(byte[] bytes) {
        try {
            return new SampleView(context, new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            Toast.makeText(context, "Error GIF " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return new View(context);
    }

    /**
     * Id of the category whose children are shown, or -1 for the root. It is set in onCreate
     * before parsearSubRubros reads it.
     */
    private Long idRubroActual;
    /**
     * Builds one button per entry of listaRubros. At the root, buttons share rows with a weight
     * sum of 3 and are sized to a third of the screen width, minus 10 px. On a 1080 px screen that
     * gives rows 1070/3 = 356 px tall. On deeper levels each button is a full-width row with a 4
     * px margin.
     */
    private void parsearSubRubros() {
        int count = listaRubros.size();
        LinearLayout.LayoutParams layoutParamsBoton, layoutParamsLayout;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int width = displaymetrics.widthPixels - 10;

        layoutParamsLayout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, width/3);
        layoutParamsLayout.weight = 1;

        layoutParamsBoton = new LinearLayout.LayoutParams
                (0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParamsBoton.weight = 1;

        LinearLayout.LayoutParams layoutParamsBlanco = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsBlanco.setMargins(4,4,4,4);

        // Clears earlier buttons so a repeated call does not stack a second set.
        layoutRubros.removeAllViews();

        LinearLayout layoutHorizontal = null;

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor( getResources().getColor(R.color.colorBlanco) );
        gradientDrawable.setCornerRadius(5);
        gradientDrawable.setStroke(1, Color.BLACK);

        for (int i = 0; i < count; i++) {

            // root categories are laid out three per row
            if (idRubroActual == -1 && i%3 == 0 ) {
                layoutHorizontal = new LinearLayout(context);
                layoutHorizontal.setLayoutParams(layoutParamsLayout);
                layoutHorizontal.setWeightSum(3);
                layoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            }

            final Rubro rubro = listaRubros.get(i);
            String descripcionMayusculas = rubro.getDescripcion().toUpperCase();
            Button button = new Button(this);
            BitmapDrawable bitmapDrawable = null;
            // Root buttons use the category icon as their background when it decodes. If the icon
            // is missing, cannot be converted or cannot be decoded, bitmapDrawable stays null, and
            // the condition below falls back to the text style.
            if (idRubroActual == -1) {
                String iconoBin = rubro.getIconoBin();
                if (iconoBin != null) {
                    byte[] aux = Protocolo.stringToByteArr(iconoBin);
                    if (aux != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(aux, 0, aux.length);
                        if (bitmap != null) {
                            bitmapDrawable = new BitmapDrawable(this.getResources(), bitmap);
                            button.setBackground(bitmapDrawable);
                        }
                    }
                }
            } else {
                button.setTextSize(20);
                button.setPadding(15,15,15,15);
            }
            if (bitmapDrawable == null || idRubroActual != -1) {
                button.setText(descripcionMayusculas);
                button.setTextSize(16);
                button.setTypeface(null, Typeface.BOLD);

                button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                button.setTextColor(getResources().getColor(R.color.colorBlanco));
                button.setCompoundDrawables(null, gradientDrawable, null, null);
            }
            // The tag stores the list index, and the click handler reads it back from the view, so
            // one listener shape serves every button.
            button.setTag(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    Long idRubro = listaRubros.get(i).getId();
                    // A category with children opens a new screen for that level with "toConnect"
                    // false, so the child screen starts no refresher of its own. A leaf opens
                    // AuspiciantesActivity if it has contacts, otherwise it shows a toast.
                    LinkedList<Rubro> rubrosHijos = MainActivity.handler(context).getRubrosByParentID(idRubro);
                    if (rubrosHijos == null || rubrosHijos.isEmpty()) {
                        LinkedList<Contacto> contactos = MainActivity.handler(context).getContactoByIdRubro(context, idRubro);
                        if (contactos != null && contactos.size() > 0) {
                            Intent intent = new Intent(context, AuspiciantesActivity.class);
                            intent.putExtra("id_rubro", idRubro);
                            intent.putExtra("title", "NewMaps - "
                                    + listaRubros.get(i).getDescripcion());
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, "Servicio sin items.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent intent = new Intent(context, SubRubrosActivity.class);
                        intent.putExtra("toConnect", false);
                        intent.putExtra("id_rubro", idRubro);
                        intent.putExtra("desc_rubro", listaRubros.get(i).getDescripcion());
                        startActivity(intent);
                    }
                }
            });
            // A row is attached to layoutRubros as soon as its first button is added (i%3 == 0).
            // The next two buttons still appear because they join the same row object afterwards.
            // For example, with 5 categories, rows start at i=0 and i=3, and the second row holds
            // 2 buttons, leaving one third of its weight empty.
            if (idRubroActual == -1) {
                layoutHorizontal.addView(button, layoutParamsBoton);
                if (i%3 == 0){
                    layoutRubros.addView(layoutHorizontal, layoutParamsLayout);
                }
            } else {
                layoutRubros.addView(button, layoutParamsBlanco);
            }
        }
    }


    /**
     * A successful send starts RecibirRespuesta to collect the reply. On failure, or an exception
     * here, this method sends nothing more, so the sequence pauses and the screen keeps using
     * local data.
     */
    @Override
    public void postEnvio(boolean result) {
        try {
            if (result) {
                new RecibirRespuesta(context, null).execute();
            } else {
                if (MainActivity.DEBUG) { Toast.makeText(context, "Sin Enviar! Se usa base local.", Toast.LENGTH_LONG).show(); }
            }
        } catch (Exception e) {
            if (MainActivity.DEBUG) { Toast.makeText(context, "Sin Enviar! Se usa base local. Exception: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        }
    }


    @Override
    public void postRecepcion(boolean result, String response) {
        try {
            // params is rebuilt on every response with the last stored modification time, and
            // with the "id" of the image in flight (109, 108), so that a resend asks for the same
            // image. The next item's "id" is put again below for steps 109 and 108.
            params = new JSONObject();
            params.put("ultimaModificacion", MainActivity.paramsConUltimaModificacion.get("ultimaModificacion"));
            if (CONSULTANDO == Codigos.CONSULTA_BANNERS_IMAGES) params.put("id", banners.get(indexTmp).getId() + "");
            if (CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES_IMAGES) params.put("id", auspiciantes.get(indexTmp).getId() + "");

            // A failed receive, or a reply that Protocolo marks as not ok through its static is_ok
            // flag, sends the same request again without moving CONSULTANDO forward. The step is
            // repeated once for each failed reply.
            if (!result) {
                consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                new EnviarConsulta(consultaEnviada, context, null).execute();
                if (MainActivity.DEBUG) { Toast.makeText(context, "Reintantendo recuperar", Toast.LENGTH_LONG).show(); }
                return;
            }
            Protocolo.parsear_respuesta(response);
            if (!Protocolo.is_ok) {
                consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                new EnviarConsulta(consultaEnviada, context, null).execute();
                if (MainActivity.DEBUG) { Toast.makeText(context, "Reintantendo recuperar", Toast.LENGTH_LONG).show(); }
                return;
            }
            // each response handler sends the next request of the sync sequence
            if (CONSULTANDO == Codigos.CONSULTA_TABLAS_ACTUALIZADAS) {
                // The queue is replaced by the list this reply yields, and its first code is sent
                // at once.
                consultasArealizar = Protocolo.parsearTablasActualizadas(context, response);

                consultarSiguienteItem();
            } else if (CONSULTANDO == Codigos.CONSULTA_RUBROS_IDs) {
                // The *_IDs steps follow the same pattern. When the parsed id list is non-empty,
                // it is handed to the matching delete method, and then the full query for that
                // table is sent. Their catch blocks resend whatever CONSULTANDO holds at that
                // moment, so a failure after the switch repeats the full query rather than the id
                // query.
                try {
                    String values = Protocolo.parsearIds(context, response);
                    if (values != null && !values.isEmpty()) {
                        MainActivity.handler(context).borrarRubrosEliminados(values);
                    }
                    CONSULTANDO = Codigos.CONSULTA_RUBROS;
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, "Consultando Servicios").execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            } else if (CONSULTANDO == Codigos.CONSULTA_RUBROS) {
                Protocolo.parsearGrabarRubros(context, response);
                consultarSiguienteItem();
            }else if (CONSULTANDO == Codigos.CONSULTA_BANNERS_IDs) {
                try {
                    String values = Protocolo.parsearIds(context, response);
                    if (values != null && !values.isEmpty())
                        MainActivity.handler(context).borrarBannersEliminados(values);

                    CONSULTANDO = Codigos.CONSULTA_BANNERS;
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            } else if (CONSULTANDO == Codigos.CONSULTA_BANNERS) {
                try {
                    // Banner rows are stored without images first. Each image is then requested
                    // one banner at a time. With an empty list, the flipper is rebuilt from local
                    // data and the queue moves on.
                    LinkedList<Banner> bannerLinkedList = Protocolo.parsearBannersWithoutImages(context, response);
                    if (bannerLinkedList != null && !bannerLinkedList.isEmpty()){
                        banners = bannerLinkedList;
                        indexTmp = 0;
                        countTmp = bannerLinkedList.size();
                        CONSULTANDO = Codigos.CONSULTA_BANNERS_IMAGES;
                        params.put("id", bannerLinkedList.get(indexTmp).getId() + "");
                        consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                        new EnviarConsulta(consultaEnviada, context, null).execute();
                    } else {
                        actualizarBannersPublicidad();
                        consultarSiguienteItem();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            } else if (CONSULTANDO == Codigos.CONSULTA_BANNERS_IMAGES) {
                // Walks the banner list by index. For example, with 3 banners, index 0 is
                // requested from the CONSULTA_BANNERS step. After replies 1 and 2, the index
                // becomes 1 and then 2, and the next image is requested. After the third reply the
                // index is 3, which is not below 3, so the flipper is rebuilt and the next queued
                // code follows.
                try {
                    Protocolo.parsearUpdateBannersImagenes(context, response);
                    indexTmp = indexTmp + 1 ;
                    if (indexTmp < countTmp) {
                        CONSULTANDO = Codigos.CONSULTA_BANNERS_IMAGES;
                        params.put("id", banners.get(indexTmp).getId() + "");
                        consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                        new EnviarConsulta(consultaEnviada, context, null).execute();
                    } else {
                        actualizarBannersPublicidad();
                        consultarSiguienteItem();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            } else if (CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES_IDs) {
                try {
                    String values = Protocolo.parsearIds(context, response);
                    if (values != null && !values.isEmpty()) {
                        MainActivity.handler(context).borrarAuspiciantesEliminados(values);
                    }
                    CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES;
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            } else if (CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES) {
                try {
                    // Same two-phase pattern as the banners: sponsor rows first, then one image
                    // request per sponsor, tracked by indexTmp and countTmp. There is no flipper
                    // refresh here.
                    LinkedList<Auspiciante> auspiciantesWithoutImages = Protocolo.parsearAuspiciantesWithoutImages(context, response);
                    if (auspiciantesWithoutImages != null && !auspiciantesWithoutImages.isEmpty()) {
                        auspiciantes = auspiciantesWithoutImages;
                        indexTmp = 0;
                        countTmp = auspiciantesWithoutImages.size();
                        CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES_IMAGES;
                        params.put("id", auspiciantesWithoutImages.get(indexTmp).getId() + "");
                        consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                        new EnviarConsulta(consultaEnviada, context, null).execute();

                    } else {
                        consultarSiguienteItem();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            } else if (CONSULTANDO == Codigos.CONSULTA_AUSPICIANTES_IMAGES) {
                try {
                    Protocolo.parsearUpdateAuspiciantesImages(context, response);

                    indexTmp = indexTmp + 1;
                    if (indexTmp < countTmp) {
                        CONSULTANDO = Codigos.CONSULTA_AUSPICIANTES_IMAGES;
                        params.put("id", auspiciantes.get(indexTmp).getId() + "");
                        consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                        new EnviarConsulta(consultaEnviada, context, null).execute();
                    } else {
                        consultarSiguienteItem();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }

            } else if (CONSULTANDO == Codigos.CONSULTA_PUBLICIDADES_IDs_VIGENTES) {
                try {
                    String values = Protocolo.parsearIds(context, response);
                    if (values != null && !values.isEmpty()) {
                        MainActivity.handler(context).borrarPublicidadesEliminadas(values);
                    }
                    CONSULTANDO = Codigos.CONSULTA_PUBLICIDADES;
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            } else if (CONSULTANDO == Codigos.CONSULTA_PUBLICIDADES) {
                try {
                    Protocolo.parsearPublicidades(context, response);
                    consultarSiguienteItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
                    new EnviarConsulta(consultaEnviada, context, null).execute();
                }
            }

        } catch (Exception e) {
            // Any other failure, such as a parse error or an index out of range, ends the sequence
            // for this round without resending. A toast appears only in debug mode, and only when
            // the exception has a message.
            if (MainActivity.DEBUG && e.getMessage() != null) { Toast.makeText(context, "Problemas interpretando la respuesta!\n" + e.getMessage(), Toast.LENGTH_LONG).show(); }
        }
    }

    /**
     * Position and size of the list walked by the current image step. They are shared by banners
     * and sponsors because only one image step runs at a time.
     */
    private int indexTmp = 0;
    private int countTmp = 0;

    /**
     * Pops the next code from the head of the queue and sends it, using the params built for the
     * last reply. removeFirstOccurrence boxes CONSULTANDO and removes the first equal element,
     * which is the head just read. With an empty or null queue, the sync is finished: the time
     * stamp is saved, the label refreshed, and the refresher started if it is not running.
     */
    private void consultarSiguienteItem() {
        if (consultasArealizar != null && consultasArealizar.size() > 0) {
            CONSULTANDO = consultasArealizar.get(0);
            consultasArealizar.removeFirstOccurrence(CONSULTANDO);
            consultaEnviada = Protocolo.armarConsulta(params, CONSULTANDO);
            new EnviarConsulta(consultaEnviada, context, null).execute();

        } else {
            // Stores MainActivity.timeStampUpdated. The refresher sets it just before each round,
            // so the saved value is the start time of the latest round.
            MainActivity.handler(context).saveVariable(SQLiteNewMaps.FECHA_ULTIMA_MODIFICACION, String.valueOf(MainActivity.timeStampUpdated));
            actualizarLabelFechaModificacion(context);
            if (!ejecutandoThread) {
                iniciarThreadActualizador();
            }
        }
    }



    /**
     * Each pass waits 5 minutes (1000*60*5 = 300000 ms) and then sends CONSULTA_BANNERS_IDs with
     * no params. postRecepcion then runs the banner steps and ends in consultarSiguienteItem.
     */
    private void iniciarThreadActualizador() {
        threadActualizador = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ejecutandoThread = true;
                    while (ejecutando) {
                        // The interrupt from finalizarThread ends the sleep early. The exception
                        // is swallowed here, so ejecutando is what stops the thread, before it
                        // sends anything more.
                        try {Thread.sleep(1000 * 60 * 5);} catch (Exception e) {}
                        if (!ejecutando) break;
                        MainActivity.timeStampUpdated = Calendar.getInstance().getTimeInMillis();
                        CONSULTANDO = Codigos.CONSULTA_BANNERS_IDs;
                        String consulta = Protocolo.armarConsulta(null, CONSULTANDO);
                        new EnviarConsulta(consulta, context, null).execute();
                    }
                } catch (Exception e) {
                }
            }
        });
        threadActualizador.start();
    }

    /**
     * Nothing happens on the connection result. This screen reacts only to postEnvio and
     * postRecepcion.
     */
    @Override
    public void postConeccion(boolean result) {
    }

    @Override
    protected void onDestroy() {
        // Stops the refresher with this screen, so its loop sends no further requests once the
        // screen is destroyed.
        finalizarThread();
        super.onDestroy();
    }
 }
