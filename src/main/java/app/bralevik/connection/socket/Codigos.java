/*
 * Constants for the socket protocol: integer operation codes that Protocolo.armarConsulta places
 * under tipoConsulta, and the JSON key names used both when building requests and when reading
 * responses.
 */
package app.bralevik.connection.socket;

public class Codigos {

    public final static int BROADCAST = 666;
    public final static int CONSULTA_RUBROS = 100;
    public final static int CONSULTA_AUSPICIANTES = 101;
    public final static int CONSULTA_PUBLICIDADES = 102;
    public final static int CONSULTA_BANNERS = 103;

    public final static int CONSULTA_RUBROS_IDs = 104;
    public final static int CONSULTA_AUSPICIANTES_IDs = 105;
    public final static int CONSULTA_BANNERS_IDs = 107;

    public final static int CONSULTA_AUSPICIANTES_IMAGES = 108;
    public final static int CONSULTA_BANNERS_IMAGES = 109;
    public final static int CONSULTA_TABLAS_ACTUALIZADAS = 110;

    public final static int CONSULTA_CONTACTOS = 120;
    public final static int CONSULTA_CONTACTOS_IDs = 121;
    public final static int CONSULTA_PUBLICIDADES_IDs_VIGENTES = 160;

    /**
     * PARAMETROS, OPERACION and CLAVE are written into every request; RESULTADO and CORRECTO,
     * along with OPERACION again, are read back from responses.
     */
    public final static String PARAMETROS = "parametros";
    public final static String OPERACION = "tipoConsulta";
    public final static String RESULTADO = "resultado";
    public final static String CORRECTO = "correcto";
    public final static String CLAVE = "clave";

}
