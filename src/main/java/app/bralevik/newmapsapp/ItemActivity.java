/*
 * Shows one sponsor's full detail screen and its contact actions. onCreate reads id_auspiciante
 * and uses that single id to load both the Auspiciante (HTML text and photo) and the Contacto
 * (name, phone, email, location, website). It then wires one button per action. Calls go through
 * llamar, which requests CALL_PHONE when needed; onRequestPermissionsResult calls llamar again
 * once the permission is granted, so the call is then placed. Each action handler catches its own
 * errors and reports them by toast.
 */
package app.bralevik.newmapsapp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.bralevik.connection.socket.Protocolo;
import app.bralevik.connection.sqlite.HandlerDatabases;
import app.bralevik.entidades.Auspiciante;
import app.bralevik.entidades.Contacto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ItemActivity extends Activity {

    private final int CALL_REQUEST = 100;
    private Auspiciante auspiciante;
    /**
     * Contact data used by all the action buttons. When no row matches it is null, and each
     * handler's first getter call throws into its catch and shows that handler's error toast.
     */
    private Contacto contacto;
    private ItemActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_item);

        Intent intent = getIntent();
        context = this;


        // A missing extra leaves -1, which is still passed to both lookups.
        Long idAuspiciante = -1L;
        try{idAuspiciante = intent.getLongExtra("id_auspiciante", -1);
        }catch(Exception e){}

        // The same id keys both tables, matching how AuspiciantesActivity passes the contact's id
        // as id_auspiciante.
        auspiciante = MainActivity.handler(context).getAuspiciante(idAuspiciante);
        contacto = MainActivity.handler(context).getContacto(idAuspiciante);

        if(contacto != null){
            TextView textViewRazonSocial = (TextView) findViewById(R.id.textViewRazonSocial);
            textViewRazonSocial.setText(contacto.getRazonSocial());
        }

        if(auspiciante != null){

            //Carga app_text

            WebView webViewTextReview = (WebView) findViewById(R.id.textViewReview);
            if(auspiciante.getApp_text()!=null) {

                String text = auspiciante.getApp_text();
                try {
                    // Strips up to three layers of enclosing single quotes; ''<b>Hi</b>'' loses
                    // two and loads as <b>Hi</b>. A lone ' passes the test, substring(1, 0)
                    // throws, and the empty catch keeps the text as it stood at that point.
                    if (text.startsWith("'") && text.endsWith("'")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    if (text.startsWith("'") && text.endsWith("'")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    if (text.startsWith("'") && text.endsWith("'")) {
                        text = text.substring(1, text.length() - 1);
                    }
                } catch (Exception e) {
                }

                // The text is rendered as HTML rather than shown as plain text.
                webViewTextReview.loadData(text, "text/html", null);
            }

            try{
                ImageView imageViewFoto = (ImageView) findViewById(R.id.imageView);
                // The stored photo string is turned into bytes. A null result, or bytes
                // BitmapFactory cannot decode (it then returns null), leaves the image view
                // unchanged.
                byte[] foto = Protocolo.stringToByteArr(auspiciante.getFoto_bin());
                if(foto != null){
                    Bitmap bmp = BitmapFactory.decodeByteArray(foto, 0, foto.length);
                    if(bmp != null){
                        bmp = Bitmap.createBitmap(bmp);
                        imageViewFoto.setImageBitmap(bmp);
                    }
                }
            }catch(Exception e){
                // Any failure here shows a toast, and onCreate goes on to wire the buttons.
                Toast.makeText(context, "No se pudo cargar la foto. " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }


        //View Telefono
        View imageViewTelefono = findViewById(R.id.imageViewTelefono);
        imageViewTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               llamar();
            }
        });

        //Click email.
        View imageButtonEmail = findViewById(R.id.imageButtonEmail);
        imageButtonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(contacto.getEmail() != null){
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");

                        // With MainActivity.DEBUG set, the mail goes to a fixed debug address and
                        // carries a copy of the database file under HandlerDatabases.DB_PATH.
                        if(MainActivity.DEBUG!=true) {
                            //Produccion
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contacto.getEmail()});
                        } else {
                            //Para debug, mando copia de la base.
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug@mail.example"});

                            File DB = new File(HandlerDatabases.DB_PATH + HandlerDatabases.DATABASE_NAME);

                            // The source is opened first, so a missing database throws before any
                            // temp file is created.
                            FileChannel src = new FileInputStream(DB).getChannel();
                            File DB_copia = File.createTempFile("backupNewMaps", null, context.getExternalCacheDir());
                            FileChannel dst = new FileOutputStream(DB_copia).getChannel();
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();

                            Toast.makeText(context, DB.getAbsolutePath() + "existe ? ?",  Toast.LENGTH_LONG).show();
                            if (DB.exists())
                                Toast.makeText(context, "Existe base " + DB.getAbsolutePath(),  Toast.LENGTH_LONG).show();

                            Toast.makeText(context, "BASE: " + DB_copia.getAbsolutePath(),  Toast.LENGTH_LONG).show();

                            // The copy is shared as a content URI whose authority is the package
                            // name plus .provider. FLAG_GRANT_READ_URI_PERMISSION lets the
                            // receiving mail app read it, and setFlags replaces any flags already
                            // on the intent.
                            Uri uriCopia = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", DB_copia);
                            intent.putExtra(Intent.EXTRA_STREAM, uriCopia);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        intent.putExtra(Intent.EXTRA_SUBJECT, "Contacto");
                        try {
                            // A missing mail client is caught here so its own short toast shows
                            // instead of the outer error toast.
                            startActivity(Intent.createChooser(intent, "Send mail..."));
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

        View imageButtonMaps = findViewById(R.id.imageButtonMaps);
        imageButtonMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The coordinates are joined as lat,ln after google.navigation:q=. The intent
                    // is bound to one maps package, so if that app is absent startActivity throws
                    // and the toast shows.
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

        View imageButtonWebSite = findViewById(R.id.imageButtonWebSite);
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
                    Toast.makeText(context, "Error intentado abrir sitio web.",  Toast.LENGTH_LONG).show();
                }
            }
        });



    }

    /**
     * Request code shared with AuspiciantesActivity and matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 33;

    /**
     * Funcion en particular para realizar una llamada telefonica segun el telefono indicado, o mensaje de error segun corresponda.
     * */
    private void llamar(){

        try {
            if(contacto.getTelefonos() != null){

                String uri = "tel:" + contacto.getTelefonos();
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(uri));

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // The request is made only when no rationale is due. When
                    // shouldShowRequestPermissionRationale returns true, the tap does nothing at
                    // all.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CALL_PHONE)) {
                        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    }
                } else {
                    try{
                        // SecurityException is caught on its own so its message reaches the toast
                        // with the number.
                        startActivity(intent);
                    }catch (SecurityException e){
                        Toast.makeText(context, "Error intentado realizar la llamada a " + contacto.getTelefonos() + ". " + e.getMessage(),  Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
                Toast.makeText(context, contacto.getRazonSocial() + " no tiene telefono cargado.",  Toast.LENGTH_LONG).show();
        }catch (Exception e){
            Toast.makeText(context, "Error intentado realizar la llamada.",  Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only request code 33 is handled. A grant re-runs llamar, which now passes the permission
     * check and places the call; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    //Permiso aceptado.
                    llamar();
                }
                break;
        }
    }

}
