/*
 * Builds JSON request strings and turns JSON response text into values and entity lists, saving
 * entities through MainActivity.handler(act). armarConsulta wraps the parameters, the operation
 * code and a fixed clave into one object; parsear_respuesta reads the status fields, and the
 * entity methods read the resultado array, parse each element with the entity's parseFromJSON and
 * save those that have an id. Results also land in static fields shared by all callers, so a later
 * call overwrites what an earlier one left there. getDate and stringToByteArr are standalone
 * helpers.
 */
package app.bralevik.connection.socket;

import android.app.Activity;
import android.util.Base64;
import android.widget.Toast;

import app.bralevik.entidades.Auspiciante;
import app.bralevik.entidades.Banner;
import app.bralevik.entidades.Contacto;
import app.bralevik.entidades.Publicidad;
import app.bralevik.entidades.Rubro;
import app.bralevik.newmapsapp.MainActivity;

import encrypt.JQEncript;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Protocolo {
	/**
	 * Set by parsear_respuesta only when the response carries the key; otherwise they keep their
	 * previous values.
	 */
	public static boolean is_ok = false;
	public static int opcode = 0;
	/**
	 * Overwritten by parsear_respuesta and by each parsear method with the latest response's
	 * resultado value, so a later parse replaces it.
	 */
	public static Object resultado;
	/**
	 * Last exception message caught by a parsing method; a later success does not clear it.
	 */
	public static String ERROR = null;
	private static JSONObject parametros = null;

	/**
	 * The parameter name shadows the static field, hence the Protocolo prefix when storing it; the
	 * stored object stays in the field until the next call.
	 */
	public static String armarConsulta(final Object parametros, final int operacion)
    {

		try {
			// Anything other than a JSONObject fails this cast and, like null, is replaced by an
			// empty object; e.g. armarConsulta(null, 100) yields parametros {} with tipoConsulta
			// 100 and the clave.
			Protocolo.parametros = (JSONObject) parametros;
		} catch (Exception e) {
			Protocolo.parametros = null;
		}

        //Si no existe parametros, creamos un json vacio
        if(Protocolo.parametros == null){
        	Protocolo.parametros = new JSONObject();
        }

        //Se arma el JSON para el envio.
        JSONObject json = new JSONObject();
        json.put(Codigos.PARAMETROS, Protocolo.parametros);
        json.put(Codigos.OPERACION, operacion);
        json.put(Codigos.CLAVE, "CLAVE_SERVIDOR_PLACEHOLDER");

        // The key order of the output text is not fixed, since JSONObject is a map.
        return json.toString();
    }

	/**
	 * Throws on text that is not a JSON object; a correcto value that is not a boolean also throws
	 * here, before opcode and resultado are updated.
	 */
	public static JSONObject parsear_respuesta(final String data) throws Exception
    {
        //Se parsea el JSON de la respuesta.
		JSONParser p = new JSONParser();
        JSONObject json = (JSONObject) p.parse(data.trim());

        //Se chequea si es correcta la respuesta
        if(json.containsKey(Codigos.CORRECTO)) is_ok = (boolean) json.get(Codigos.CORRECTO);
        // json-simple reads numbers as Long, so 110 goes through the text 110 to the int 110; a
        // quoted string 110 works the same way.
        if(json.containsKey(Codigos.OPERACION)) opcode = Integer.valueOf(String.valueOf(json.get(Codigos.OPERACION))).intValue();

        //Se agrega el resultado a la clase para que pueda ser leido posteriormente
        resultado = json.get(Codigos.RESULTADO);
        
        return json;
    }

	/**
	 * Exceptions from decryption are not caught here; Coneccion.recibirRespuesta catches them and
	 * falls back to the raw text.
	 */
	public static String Desencriptar(String datos){
		return JQEncript.Desencriptar(datos);
	}
	
	/**
	 * Saves each rubro with an id through the database handler and returns the saved ones; null
	 * means the call failed with the reason in ERROR, while an empty list means there was nothing
	 * valid to save.
	 */
	public static LinkedList<Rubro> parsearGrabarRubros(Activity act, String data)
	{
		
		LinkedList<Rubro> rubrosGrabados = new LinkedList<Rubro>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        // A resultado that is not an array makes this cast throw, so the method returns null.
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de rubros
	        if(listado!=null && !listado.isEmpty())
	        {
		        // The iterator is unchecked: an element that is not a JSON object throws at
		        // next(), ending the loop and returning null.
		        Iterator<JSONObject> iterator = listado.iterator();
		        while (iterator.hasNext()) {
		        	JSONObject json_rubro = iterator.next();
		        	if(json_rubro != null)
		        	{
		        		Rubro rubro = new Rubro().parseFromJSON(json_rubro);
		        		// Entries whose parsed id is null are skipped without notice.
		        		if(rubro != null && rubro.getId() != null)
		        		{
		        			// An exception from the insert aborts the loop and returns null,
		        			// although rows saved before it stay in the database.
		        			MainActivity.handler(act).insertUpdateRubro(rubro);
		        			rubrosGrabados.add(rubro);
		        		}
		        	}
		        }
	        }

	        return rubrosGrabados;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * Turns the resultado array into table codes, e.g. [110, 120] or the strings ["110", "120"]
	 * both give [110, 120].
	 */
	public static LinkedList<Integer> parsearTablasActualizadas(Activity act, String data)
	{
		
		LinkedList<Integer> resultado = new LinkedList<Integer>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de codigos de tablas
	        if(listado!=null && !listado.isEmpty())
	        {
	        	for(int i=0;i<listado.size();i++)
	        	{
	        		// String.valueOf never yields null here: a null element becomes the text null,
	        		// whose parse throws, so the whole call returns null.
	        		String tb = String.valueOf(listado.get(i));
	        		if(tb!=null)
	        		{
	        			Integer codigo = Integer.valueOf(tb);
	        			if(codigo!=null)
	        				resultado.add(codigo);
	        		}
	        	}
	        }

	        return resultado;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * Returns an ids string taken from the resultado array, e.g. [{"ids":"a"},{"ids":"b"}] gives
	 * b; an empty or missing array gives null.
	 */
	public static String parsearIds(Activity act, String data)
	{
		String resultado = null;
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y nos quedamos con el ultimo campo "ids"
	        if(listado!=null && !listado.isEmpty())
	        {
		        
		        for(int i=0;i<listado.size();i++)
	        	{
	        		JSONObject json_ids = (JSONObject) listado.get(i);  
		        	if(json_ids != null)
		        	{
		        		try {
							// Each element overwrites the result, so the last element decides and
							// one without the key leaves null; a non-string ids value throws, is
							// ignored and keeps the earlier value, while an element that is not a
							// JSON object fails the cast above and returns null.
							resultado = (String) json_ids.get("ids");
						} catch (Exception e) {}
		        	}
	        	}
	        }

	        return resultado;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * Unlike the rubro version, each failed insert is caught per row: the row is left out of the
	 * result, ERROR is set, a toast shows it when MainActivity.DEBUG is set, and the loop goes on.
	 */
	public static LinkedList<Contacto> parsearGrabarContactos(Activity act, String data)
	{
		
		LinkedList<Contacto> contactosGrabados = new LinkedList<Contacto>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de contactos
	        if(listado!=null && !listado.isEmpty())
	        {
		        Iterator<JSONObject> iterator = listado.iterator();
		        // contContactos counts all elements and cont only the saved ones, so the final
		        // toast shows e.g. 8 / 10 when two rows failed or had no id.
		        int contContactos = listado.size();
		        if(MainActivity.DEBUG)
		        	Toast.makeText(act, "Se encontraron "+contContactos+" auspiciantes.", Toast.LENGTH_LONG).show();
		        int cont = 0;
		        while (iterator.hasNext()) {
		        	JSONObject json_contacto = iterator.next();
		        	if(json_contacto != null)
		        	{
		        		Contacto contacto = new Contacto().parseFromJSON(json_contacto);
		        		if(contacto != null && contacto.getId() != null)
		        		{
		        			try {
								MainActivity.handler(act).insertUpdateContacto(contacto);
								contactosGrabados.add(contacto);
		        				cont++;
							} catch (Exception e) {
								ERROR = e.getMessage();
				        		if(MainActivity.DEBUG)
				        			Toast.makeText(act, "Error: "+ERROR, Toast.LENGTH_LONG).show();
							}
		        		}
		        	}
		        }
		        if(MainActivity.DEBUG)
		        	Toast.makeText(act, "Se actualizaron "+cont+" / "+contContactos+" auspiciantes.", Toast.LENGTH_LONG).show();
	        }

	        return contactosGrabados;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
    		if(MainActivity.DEBUG)
    			Toast.makeText(act, "Error: "+ERROR, Toast.LENGTH_LONG).show();
		}
		
		return null;
	}
	
	/**
	 * Same per-row handling as the contact version, saving through
	 * insertUpdateAuspicianteWithoutImages, with found and saved counts shown as toasts when
	 * MainActivity.DEBUG is set.
	 */
	public static LinkedList<Auspiciante> parsearAuspiciantesWithoutImages(Activity act, String data)
	{
		
		LinkedList<Auspiciante> auspiciantesGrabados = new LinkedList<Auspiciante>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de auspiciantes
	        if(listado!=null && !listado.isEmpty())
	        {
		        Iterator<JSONObject> iterator = listado.iterator();
		        int contAuspiciantes = listado.size();
		        if(MainActivity.DEBUG)
		        	Toast.makeText(act, "Se encontraron "+contAuspiciantes+" auspiciantes.", Toast.LENGTH_LONG).show();
		        int cont = 0;
		        while (iterator.hasNext()) {
		        	JSONObject json_auspiciante = iterator.next();
		        	if(json_auspiciante != null)
		        	{
		        		Auspiciante auspiciante = new Auspiciante().parseFromJSON(json_auspiciante);
		        		if(auspiciante != null && auspiciante.getId() != null)
		        		{
		        			try {
								MainActivity.handler(act).insertUpdateAuspicianteWithoutImages(auspiciante);
								auspiciantesGrabados.add(auspiciante);
		        				cont++;
							} catch (Exception e) {
								ERROR = e.getMessage();
				        		if(MainActivity.DEBUG)
				        			Toast.makeText(act, "Error: "+ERROR, Toast.LENGTH_LONG).show();
							}
		        		}
		        	}
		        }
		        if(MainActivity.DEBUG)
		        	Toast.makeText(act, "Se actualizaron "+cont+" / "+contAuspiciantes+" auspiciantes.", Toast.LENGTH_LONG).show();
	        }

	        return auspiciantesGrabados;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
    		if(MainActivity.DEBUG)
    			Toast.makeText(act, "Error: "+ERROR, Toast.LENGTH_LONG).show();
		}
		
		return null;
	}
	
	/**
	 * Writes only through updateAuspicianteImages; a failing update is not caught per row, so it
	 * ends the loop and the call returns null.
	 */
	public static LinkedList<Auspiciante> parsearUpdateAuspiciantesImages(Activity act, String data)
	{
		
		LinkedList<Auspiciante> auspiciantesGrabados = new LinkedList<Auspiciante>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de auspiciantes
	        if(listado!=null && !listado.isEmpty())
	        {
		        Iterator<JSONObject> iterator = listado.iterator();
		        while (iterator.hasNext()) {
		        	JSONObject json_auspiciante = iterator.next();
		        	if(json_auspiciante != null)
		        	{
		        		Auspiciante auspiciante = new Auspiciante().parseFromJSON(json_auspiciante);
		        		if(auspiciante != null && auspiciante.getId() != null)
		        		{
		        			MainActivity.handler(act).updateAuspicianteImages(auspiciante);
		        			auspiciantesGrabados.add(auspiciante);
		        		}
		        	}
		        }
	        }

	        return auspiciantesGrabados;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * Same flow as the rubro version with insertUpdatePublicidad: rows without an id are skipped
	 * and any insert failure returns null.
	 */
	public static LinkedList<Publicidad> parsearPublicidades(Activity act, String data)
	{
		
		LinkedList<Publicidad> publicidadesGrabados = new LinkedList<Publicidad>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de publicidades
	        if(listado!=null && !listado.isEmpty())
	        {
		        Iterator<JSONObject> iterator = listado.iterator();
		        while (iterator.hasNext()) {
		        	JSONObject json_publicidad = iterator.next();
		        	if(json_publicidad != null)
		        	{
		        		Publicidad publicidad = new Publicidad().parseFromJSON(json_publicidad);
		        		if(publicidad != null && publicidad.getId() != null)
		        		{
		        			MainActivity.handler(act).insertUpdatePublicidad(publicidad);
		        			publicidadesGrabados.add(publicidad);
		        		}
		        	}
		        }
	        }

	        return publicidadesGrabados;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * Same flow with insertUpdateBannerWithoutImages; a failed insert returns null while earlier
	 * banners stay saved.
	 */
	public static LinkedList<Banner> parsearBannersWithoutImages(Activity act, String data)
	{
		
		LinkedList<Banner> bannersGrabados = new LinkedList<Banner>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de banners
	        if(listado!=null && !listado.isEmpty())
	        {
		        Iterator<JSONObject> iterator = listado.iterator();
		        while (iterator.hasNext()) {
		        	JSONObject json_banner = iterator.next();
		        	if(json_banner != null)
		        	{
		        		Banner banner = new Banner().parseFromJSON(json_banner);
		        		if(banner != null && banner.getId() != null)
		        		{
		        			MainActivity.handler(act).insertUpdateBannerWithoutImages(banner);
		        			bannersGrabados.add(banner);
		        		}
		        	}
		        }
	        }

	        return bannersGrabados;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * Same flow with updateBannerImages, so only entries whose parsed id is not null reach the
	 * handler.
	 */
	public static LinkedList<Banner> parsearUpdateBannersImagenes(Activity act, String data)
	{
		
		LinkedList<Banner> bannersGrabados = new LinkedList<Banner>();
		
		try {
			
			//Parseamos el json principal
			JSONParser p = new JSONParser();
	        JSONObject json = (JSONObject) p.parse(data.trim());
	        
	        //Agregamos el resultado a la variable resultado
	        Protocolo.resultado = json.get(Codigos.RESULTADO);
	        JSONArray listado = (JSONArray) Protocolo.resultado; 
	        
	        //Recorremos los datos y los parseamos a listado de banners
	        if(listado!=null && !listado.isEmpty())
	        {
		        Iterator<JSONObject> iterator = listado.iterator();
		        while (iterator.hasNext()) {
		        	JSONObject json_banner = iterator.next();
		        	if(json_banner != null)
		        	{
		        		Banner banner = new Banner().parseFromJSON(json_banner);
		        		if(banner != null && banner.getId() != null)
		        		{
		        			MainActivity.handler(act).updateBannerImages(banner);
		        			bannersGrabados.add(banner);
		        		}
		        	}
		        }
	        }

	        return bannersGrabados;
	        
		} catch (Exception e) {
			ERROR = e.getMessage();
		}
		
		return null;
	}
	
	/**
	 * dateTime is milliseconds since the epoch; a null zone uses the device's default zone and an
	 * unknown zone id falls back to GMT, as TimeZone.getTimeZone does, e.g. getDate(t, "HH:mm",
	 * "GMT") gives the UTC hour and minute of t.
	 */
	public static String getDate(long dateTime, String format, String zone)
	{
	    Calendar calendar = Calendar.getInstance();
	    TimeZone tz = calendar.getTimeZone();

	    SimpleDateFormat sdf = new SimpleDateFormat(format);
	    if(zone==null)
	    	sdf.setTimeZone(tz);
	    else
	    	sdf.setTimeZone(TimeZone.getTimeZone(zone));

	    calendar.setTimeInMillis(dateTime);
	    return sdf.format(calendar.getTime());
	}
	
	/**
	 * Decodes Base64 text to bytes, four characters giving three bytes; null input or text the
	 * decoder rejects yields null instead of an exception.
	 */
	public static byte[] stringToByteArr(String cadena)
	{
		byte[] arr = null;
		
		if(cadena != null)
		{
			try {
				arr = Base64.decode(cadena, Base64.DEFAULT);
			} catch (Exception e) {}
		}
		
		return arr;
	}
	
}
