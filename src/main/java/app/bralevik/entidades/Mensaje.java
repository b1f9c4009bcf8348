/*
 * Wraps an Android AlertDialog bound to an Activity. configAlertDialog must run before
 * mostrarAlertDialog, which otherwise finds no dialog to show.
 */
package app.bralevik.entidades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Mensaje {
    private Activity main;
    private AlertDialog alertDialog;

    public Mensaje(Activity main){
        this.main = main;
    }

    public void configAlertDialog(String title,String mensaje){
        alertDialog = new AlertDialog.Builder(main).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(mensaje);
        alertDialog.setCanceledOnTouchOutside(false);
        configDefault();
    }

    private void configDefault(){
        // The empty listener adds no action, so pressing Aceptar just dismisses the dialog.
        alertDialog.setButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    public void mostrarAlertDialog(){
        alertDialog.show();
    }
}
