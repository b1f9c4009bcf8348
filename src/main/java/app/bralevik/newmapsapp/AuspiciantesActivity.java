/*
 * Lists the contacts of one rubro, or those matching a search text, as a column of full-width
 * buttons, and opens the details of the one tapped. onCreate picks the query from the intent
 * extras, fills listaContactos and calls parsearAuspiciantes. parsearAuspiciantes rebuilds the
 * buttons, and each button's tag holds its contact's index in that list. buscar later swaps the
 * list and rebuilds the buttons the same way, so the tags and the list always change together. A
 * tapped contact with an Auspiciante row goes to ItemActivity; one without gets a dialog from
 * mostrarItemDialog with call, email, map and website actions.
 */
package app.bralevik.newmapsapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bralevik.connection.sqlite.HandlerDatabases;
import app.bralevik.entidades.Auspiciante;
import app.bralevik.entidades.Contacto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

public class AuspiciantesActivity extends Activity {

    /**
     * Contacts currently shown. A button's tag is its index here, so this list is only replaced
     * right before parsearAuspiciantes rebuilds the buttons.
     */
    private LinkedList<Contacto> listaContactos;
    /**
     * Same object as this, kept so listeners in anonymous classes can pass the activity as a
     * Context.
     */
    private AuspiciantesActivity context;
    private LinearLayout layoutAuspiciante;
    private TextView editTextBuscar;
    /**
     * Rubro whose contacts are listed, or -1 when the screen was opened with a search text only;
     * buscar passes it on unchanged, -1 included.
     */
    private Long idRubro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_auspiciantes);

        context = this;

        layoutAuspiciante = (LinearLayout) findViewById(R.id.layoutAuspiciantes);
        Intent intent = getIntent();
        // A missing extra yields the default -1, which the rest of the class reads as no rubro
        // given.
        try{ idRubro = intent.getLongExtra("id_rubro",  -1);
        }catch(Exception e){    idRubro = -1L;}

        String title = null;
        try{title = intent.getStringExtra("title");
        }catch(Exception e){}

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        if(title != null){
            textViewTitle.setText(title);
        }else
            textViewTitle.setText("NewMaps");

        String toSearch = null;
        try{toSearch = intent.getStringExtra("toSearch");
        }catch(Exception e){}
        // Choice of query: with id_rubro 7 and no toSearch, that rubro's contacts load; with
        // toSearch set, the description search runs whatever id_rubro holds; with neither, only
        // the toast shows and listaContactos stays null.
        if(idRubro == -1 && toSearch == null)
            Toast.makeText(context, "No se paso el servicio!",  Toast.LENGTH_LONG).show();
        else{
            if (idRubro != -1 && toSearch == null)
                listaContactos = MainActivity.handler(context).getContactoByIdRubro(context, idRubro);
            else
                listaContactos = MainActivity.handler(context).getContactoByDescripcionWithRubro(toSearch);

            parsearAuspiciantes();
        }

        //EditText
        editTextBuscar = (TextView) findViewById(R.id.editTextSearch);
        // A key-down of Enter runs the search and returns true so the key is consumed; key-ups and
        // other keys return false and reach the field as usual.
        editTextBuscar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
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

        // Giving the list layout focus keeps the search field from holding focus when the screen
        // opens.
        layoutAuspiciante.setFocusableInTouchMode(true);
        layoutAuspiciante.requestFocus();
    }

    /**
     * Searches within idRubro for the typed text. A non-empty result replaces listaContactos and
     * rebuilds the buttons. An empty or null result only shows a toast and leaves the current list
     * and buttons as they were, so the tags still match.
     */
    private void buscar(){
        String s = editTextBuscar.getText().toString();
        LinkedList<Contacto> list = MainActivity.handler(context).getContactoByIdRubroAndDescription(idRubro, s);
        if (list != null && !list.isEmpty()){
            Toast.makeText(context, "Buscando " + s + ", " + list.size() + " encontrados.",  Toast.LENGTH_LONG).show();
            listaContactos = list;
            parsearAuspiciantes();
        }else{
            Toast.makeText(context, "Buscando " + s + ", no se encontraron resultados.",  Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the layout and adds one button per contact, in listaContactos order, labelled with
     * the contact's razon social in upper case.
     */
    private void parsearAuspiciantes(){

        //recorro la lista de Contactos y voy creando Botones
        int size = listaContactos.size();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so this is 4 px on each side regardless of screen density.
        params.setMargins(4, 4, 4, 4); //4. margen
        // Without clearing, a new search would append its buttons below the old ones, whose tags
        // would then point into the new list.
        layoutAuspiciante.removeAllViews(); //limpio

        for (int i = 0; i < size; i++) {

            //Obtengo el contacto
            Contacto contacto = listaContactos.get(i);
            String nombre = contacto.getRazonSocial().toUpperCase();

            Button button = new Button(this);
            button.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            button.setTextColor(getResources().getColor(R.color.colorBlanco));
            button.setText(nombre);
            button.setTextSize(20f);
            // The index goes in the tag, not the Contacto. The click handler reads the contact
            // back from listaContactos, which stays correct because every change to that list is
            // followed by this rebuild.
            button.setTag(i); //Meto en el tag la posicion del contacto.

            //Item button
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer tag = (Integer)v.getTag();
                    if (tag == null || tag == -1) {
                        Toast.makeText(context, "Error recuperando auspiciante..",  Toast.LENGTH_LONG).show();
                    }else{

                        Contacto contacto = listaContactos.get(tag);
                        if (contacto == null) {
                            Toast.makeText(context, "Error recuperando auspiciante..",  Toast.LENGTH_LONG).show();
                        }else{
                            // One id keys both the contact and its Auspiciante, and ItemActivity
                            // loads both with id_auspiciante. Contacts with an Auspiciante row get
                            // the full screen; others get the dialog.
                            Auspiciante auspiciante = MainActivity.handler(context).getAuspiciante(contacto.getId());

                            if(auspiciante != null){
                                Intent intent = new Intent(context, ItemActivity.class);
                                intent.putExtra("id_auspiciante", contacto.getId());
                                startActivity(intent);
                            }else{
                                //Muestro un dialog
                                mostrarItemDialog(contacto);
                            }
                    }}
                }
            }); //Fin item onclick

            layoutAuspiciante.addView(button, params);

        }

    }


    private boolean vacio(String s){
        if (s == null)
            return true;
        return s.isEmpty();
    }

    /**
     * Builds and shows a dialog for a contact with no Auspiciante row. It shows the contact's name
     * and has buttons to call, email, navigate to the contact and open its website. Each button
     * handler catches its own failures and reports them by toast.
     */
    public void mostrarItemDialog(final Contacto contacto) {

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            //Lo inflo para obtener su view
            LayoutInflater inflater = context.getLayoutInflater();
            View viewInflater = inflater.inflate(R.layout.dialog_item, null);
            builder.setView(viewInflater);

            // The Volver listener needs no code, because AlertDialog buttons dismiss the dialog on
            // their own.
            builder.setCancelable(true)
                    .setPositiveButton("Volver", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Cierro
                        }
                    });

            TextView textViewRazonSocial = (TextView) viewInflater.findViewById(R.id.textViewRazonSocial);
            textViewRazonSocial.setText(contacto.getRazonSocial());

            // Calling goes through llamar, which handles the CALL_PHONE permission check.
            View imageViewTelefono = viewInflater.findViewById(R.id.imageViewTelefono);
            imageViewTelefono.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llamar(contacto);
                }
            });

            //ImageViews Listener.
            View imageButtonEmail = viewInflater.findViewById(R.id.imageButtonEmail);
            imageButtonEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null email only shows a toast; an empty string still opens the
                        // chooser.
                        if(contacto.getEmail() != null){
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("message/rfc822");

                            // When MainActivity.DEBUG is set, the mail goes to a fixed debug
                            // address instead of the contact and carries a copy of the app
                            // database.
                            if(MainActivity.DEBUG!=true)
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contacto.getEmail()});
                            else {
                                //Para debug, mando copia de la base.
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@mail.example"});

                                File DB = getDatabasePath(HandlerDatabases.DATABASE_NAME);
                                // The copy goes to a temp file in the external cache. transferFrom
                                // copies src.size() bytes starting at position 0, so the whole
                                // database file is duplicated.
                                File DB_copia = File.createTempFile("tmp_jq_new_maps_tmp.db", null, context.getExternalCacheDir());
                                FileChannel src = new FileInputStream(DB).getChannel();
                                FileChannel dst = new FileOutputStream(DB_copia).getChannel();
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();

                                // These toasts only report the path. They run after the copy,
                                // which would already have thrown into the outer catch if the file
                                // could not be opened.
                                if (DB.exists())
                                    Toast.makeText(context, "Existe base " + DB.getAbsolutePath(),  Toast.LENGTH_LONG).show();

                                Toast.makeText(context, "Copiado?",  Toast.LENGTH_LONG).show();

                                // The attachment is a file: URI of the copy; ItemActivity instead
                                // shares its copy through FileProvider.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(DB_copia));
                            }

                            intent.putExtra(Intent.EXTRA_SUBJECT, "Contacto");
                            try {
                                // A missing mail client throws ActivityNotFoundException, caught
                                // here so its own toast shows instead of the outer generic one.
                                startActivity(Intent.createChooser(intent, "0Send mail..."));
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                        }else
                            Toast.makeText(context, contacto.getRazonSocial() + " no tiene email cargado.",  Toast.LENGTH_LONG).show();
                    }catch (Exception e){
                        Toast.makeText(context, "Error intentado enviar mail. " + e.getMessage(),  Toast.LENGTH_LONG).show();
                    }
                }
            });

            View imageButtonMaps = viewInflater.findViewById(R.id.imageButtonMaps);
            imageButtonMaps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setPackage binds the intent to one maps app. If that app is absent,
                    // startActivity throws and this catch shows the toast.
                    try{
                        // Builds a navigation URI from the coordinates; latitude -34.6 and
                        // longitude -58.4 give google.navigation:q=-34.6,-58.4.
                        String url = "google.navigation:q="+contacto.getGmap_lat()+","+contacto.getGmap_ln();
                        // Create a Uri from an intent string. Use the result to create an Intent.
                        Uri gmmIntentUri = Uri.parse(url);
                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // Attempt to start an activity that can handle the Intent
                        startActivity(mapIntent);
                    }catch (Exception e){
                        Toast.makeText(context, "Error intentado abrir google maps.",  Toast.LENGTH_LONG).show();
                    }
                }
            });

            View imageButtonWebSite = viewInflater.findViewById(R.id.imageButtonWebSite);
            imageButtonWebSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String url = contacto.getWebsite();
                        if(url != null){
                            if(!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://" + url;
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(webIntent);
                        }else
                            Toast.makeText(context, contacto.getRazonSocial() + " no tiene pagina web cargada.",  Toast.LENGTH_LONG).show();
                    }catch (Exception e){
                        Toast.makeText(context, "Error intentado abrir sitio web. " + contacto.getWebsite(),  Toast.LENGTH_LONG).show();
                    }
                }
            });


            AlertDialog dialog = builder.create();
            // Returns true for every key, so the dialog consumes all keys and only BACK closes it.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    return true;
                }
            });
            // Window features must be requested before the dialog's content is installed, which
            // show() does, so this call comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        }

    /**
     * Funcion en particular para realizar una llamada telefonica segun el telefono indicado, o mensaje de error segun corresponda.
     * */
    private void llamar(Contacto contacto){

        // Without CALL_PHONE, the call is not placed: the permission is requested with
        // ItemActivity's request code and this tap ends there. With the permission, ACTION_CALL
        // dials the getTelefonos value directly.
        try {
            if(contacto.getTelefonos() != null){

                String uri = "tel:" + contacto.getTelefonos();
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, ItemActivity.MY_PERMISSIONS_REQUEST_CALL_PHONE);
                } else {
                    try{
                        startActivity(intent);
                    }catch(SecurityException e){
                        // A SecurityException is only printed; no toast tells the user.
                        e.printStackTrace();
                    }
                }
            }
            else
                Toast.makeText(context, contacto.getRazonSocial() + " no tiene telefono cargado.",  Toast.LENGTH_LONG).show();
        }catch (Exception e){
            // Any other exception is reported here, including the one from a null contacto.
            Toast.makeText(context, "Error intentado realizar la llamada a " + contacto.getTelefonos() + ". " + e.getMessage(),  Toast.LENGTH_LONG).show();
        }

    }

}
