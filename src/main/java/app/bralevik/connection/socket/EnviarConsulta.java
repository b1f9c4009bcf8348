/*
 * Runs Coneccion.enviarConsulta in the background for the request given to the constructor, then
 * reports whether it was written to postEnvio on the UI thread; execute arguments are ignored.
 */
package app.bralevik.connection.socket;

import android.os.AsyncTask;

public class EnviarConsulta extends AsyncTask<String,Void,Boolean> {

    private InterfaceConeccion parent;
    private String consulta;
    private String mensaje;

    public EnviarConsulta(final String consulta, InterfaceConeccion parent, String mensaje){
        super();
        this.consulta = consulta;
        this.parent = parent;
        this.mensaje = mensaje;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(final String... args) {
        return Coneccion.enviarConsulta(consulta);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.parent.postEnvio(result);
    }

}
