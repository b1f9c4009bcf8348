/*
 * Callbacks for the connect, send and receive tasks, and the server host and port Coneccion dials;
 * the newmaps.servidor system property overrides the host.
 */
package app.bralevik.connection.socket;

public interface InterfaceConeccion {
	
	public final static String ipServer = System.getProperty("newmaps.servidor", "203.0.113.10");
	public final static int puertoServer = 6099;
	
	public void postConeccion(boolean conectado);
	public void postEnvio(boolean enviado);
	public void postRecepcion(boolean recibido, String respuesta);

}
