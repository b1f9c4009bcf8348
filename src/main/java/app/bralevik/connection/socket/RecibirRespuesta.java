/*
 * Runs Coneccion.recibirRespuesta in the background and passes the reply to postRecepcion on the
 * UI thread, with recibido true exactly when the reply is not null.
 */
package app.bralevik.connection.socket;

import android.os.AsyncTask;

public class RecibirRespuesta extends AsyncTask<String,Void,String> {

    private InterfaceConeccion parent;
    private String mensaje;

    public RecibirRespuesta(InterfaceConeccion parent, final String mensaje){
        super();
        this.parent = parent;
        this.mensaje = mensaje;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(final String... args) {
        try {
        	return Coneccion.recibirRespuesta();
		} catch (Exception e) {
			Coneccion.ERROR += " - "+e.getMessage();
		}
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result means no reply could be read; for timeouts and exceptions Coneccion.ERROR
        // holds the reason.
        this.parent.postRecepcion(result!=null, result);
    }

}
