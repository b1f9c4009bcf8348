/*
 * Holds one static socket with a UTF-8 reader and writer, shared by every caller of its static
 * methods. conectar opens the socket with five-second connect and read timeouts, enviarConsulta
 * writes a request string, and recibirRespuesta reads a length-prefixed reply and tries to decrypt
 * it. Because this state is shared, each send should be followed by its matching receive on the
 * same connection. Failures close everything so the next call reconnects, and the AsyncTask side
 * only runs conectar off the UI thread and reports the outcome to postConeccion.
 */
package app.bralevik.connection.socket;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class Coneccion extends AsyncTask<String, Void, Boolean> {
	private InterfaceConeccion parent;
	/**
	 * Last receive failure: ERROR_TIMEOUT on a read timeout, otherwise the exception message; a
	 * later success does not reset it.
	 */
	public static String ERROR = null;
	public final static String ERROR_TIMEOUT = "Time out";
	private static Socket nsocket;
	private static InputStreamReader din;
	private static OutputStreamWriter dout;
	
	
	public Coneccion(InterfaceConeccion parent) {
        super();
        this.parent = parent;
    }
	
    @Override
    protected void onPreExecute() {
    }
    
	@Override
    protected Boolean doInBackground(final String... args) {
		return conectar();
		
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
        this.parent.postConeccion(result);
    }
    
	/**
	 * Returns false instead of throwing on any failure, such as an unknown host; an error while
	 * closing the old socket is ignored so the reconnect can go ahead.
	 */
	public static boolean conectar() {
    	try {
    		//Cierro conexion anterior si estaba abierta
    		if(nsocket != null)
			{
				try {
					nsocket.close();
				} catch (IOException e) {}
			}
    		
    		//Creo nuevo socket
    		nsocket = new Socket();
			InetAddress serverAddr = InetAddress.getByName(InterfaceConeccion.ipServer);
			nsocket.connect(new InetSocketAddress(serverAddr, InterfaceConeccion.puertoServer), 5000);
	        // Reads that wait more than five seconds throw SocketTimeoutException, which
	        // recibirRespuesta reports as ERROR_TIMEOUT.
	        nsocket.setSoTimeout(5000);
			
			//Obtengo el out y el in para el envio y recepcion
			BufferedOutputStream out = new BufferedOutputStream(nsocket.getOutputStream());
		    BufferedInputStream inp = new BufferedInputStream(nsocket.getInputStream());
			
			din = new InputStreamReader(inp,"UTF-8");
			dout = new OutputStreamWriter(out,"UTF-8");
			
			return nsocket.isConnected();
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	
    }
    
	public static boolean enviarConsulta(final String consulta) {
        try{
        	//Si por algun motivo se perdio la conexion, la reiniciamos
	    	if(nsocket == null || !nsocket.isConnected())
	    	{
	    		conectar();
	    	}
	    	
	    	//Enviamos los datos
	    	if(nsocket != null && nsocket.isConnected())
			{
				if(dout==null)
				{
					BufferedOutputStream out = new BufferedOutputStream(nsocket.getOutputStream());
					dout = new OutputStreamWriter(out,"UTF-8");
				}
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				dout.write(consulta);
				// Without flush the request can sit in the writer and stream buffers and never
				// reach the server.
				dout.flush();
				return true;
			}
	        
		} catch(Exception e){
			//Reintentamos
			try {
				Thread.sleep(1000);
			} catch (Exception e2) {
				e2.printStackTrace();
			} 
			//Cerramos todo, para que el reintento vuelva a conectar
			cerrarConexion();
			return enviarConsulta( consulta);
		}
    	return false;
    }
    
	public static String recibirRespuesta() {
        try {
        	//Si por algun motivo se perdio la conexion, la reiniciamos
	    	if(nsocket == null || !nsocket.isConnected())
	    	{
	    		conectar();
	    	}
	    	
	    	//Reportamos la respuesta
	    	if(nsocket != null && nsocket.isConnected())
			{
				if(din==null)
				{
					BufferedInputStream inp = new BufferedInputStream(nsocket.getInputStream());
					din = new InputStreamReader(inp,"UTF-8");
				}
				//El encabezado de 10 caracteres indica la cantidad total a leer
				int l = 8096;
				char[] msgCantidad = new char[10];
				char[] msg = new char[l];
				
				//Leemos la cantidad
				int lectura = din.read(msgCantidad);
				while (lectura > 0 && lectura < msgCantidad.length) {
					int resto = din.read(msgCantidad, lectura, msgCantidad.length - lectura);
					if (resto < 0) break;
					lectura += resto;
				}
				String strCantLect = String.copyValueOf(msgCantidad);
				strCantLect = strCantLect.substring(0,lectura);
				// A header such as 0000000042 parses to 42; if the stream ended early only the
				// characters actually read are kept, and any non-digit makes parseInt throw, which
				// returns null below.
				int cantidadTotal = Integer.parseInt(strCantLect);
				int cantidadAcumulada = 0;
				
				//Leemos el resto
				String respuesta = "";
				// Counts are characters after UTF-8 decoding, not bytes; with a total of 10000 and
				// reads of 8096 then 1904 characters, the loop runs twice.
				do {
					try {
						Thread.sleep(500);
					} catch (Exception e) {}
					lectura = din.read(msg);
					cantidadAcumulada += lectura;
					String strLeido = String.copyValueOf(msg);
					strLeido = strLeido.substring(0,lectura);
					respuesta += strLeido;
				} while (cantidadAcumulada<cantidadTotal);
				
		    	try {
					Thread.sleep(500);
				} catch (Exception e) {}  
		    	
		    	//Resultado generado
		    	try {
					// If decryption throws, the raw text is returned instead, so callers may get
					// either form.
					return Protocolo.Desencriptar(respuesta);
				} catch (Exception e) {}
		    	return respuesta;
			}
	        
		} catch(SocketTimeoutException e){
			ERROR = ERROR_TIMEOUT;
			cerrarConexion();
			return null;
		} catch (Exception e) {
			ERROR = e.getMessage();
			cerrarConexion();
			return null;
		}
    	
    	return null;
    }

    /**
     * Nulling each field is what makes the next send or receive reconnect; close errors are
     * ignored so every field is still reset.
     */
    private static void cerrarConexion()
    {
		if(din!=null){
			try{ din.close(); }catch(Exception e){ }
			din = null;
		}
		if(dout!=null){
			try{ dout.close(); }catch(Exception e){ }
			dout = null;
		}
		if(nsocket!=null){
			try{ nsocket.close(); }catch(Exception e){ }
			nsocket = null;
		}
    }

}
