package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the directory's server, which can't be had here. It speaks the app's protocol on
 * 127.0.0.1, port 6099: each request is a bare JSON object, each answer a 10-character length and
 * then the body, Base64 of the UTF-8 JSON (what the JQEncript stand-in decodes). Every answer is
 * computed from the data file, read again for each request, and from the request itself.
 *
 * The data file holds "suspendida" (true answers every request with "cuenta suspendida") and one
 * table per key of TABLAS: {"fechaModificacion": date of its last change, deletions included,
 * "registros": [records with the keys the app's entidades read]}. Dates are
 * "yyyy-MM-dd HH:mm:ss.SSS" in GMT-4, like parametros.ultimaModificacion.
 */
public class ServidorStandIn {

    public static final int PUERTO = 6099;

    /** table, then its opcodes: ids, records, image (0: none), and the image key. */
    private static final Object[][] TABLAS = {
            {"rubros", 104, 100, 0, null},
            {"contactos", 121, 120, 0, null},
            {"banners", 107, 103, 109, "foto_bin"},
            {"auspiciantes", 105, 101, 108, "fotoPortada_bin"},
            {"publicidades", 160, 102, 0, null},
    };

    private final File datos;
    private ServerSocket servidor;

    public ServidorStandIn(File datos) {
        this.datos = datos;
    }

    public void iniciar() throws Exception {
        servidor = new ServerSocket();
        servidor.setReuseAddress(true);
        servidor.bind(new InetSocketAddress("127.0.0.1", PUERTO));
        Thread aceptar = new Thread(() -> {
            try {
                while (true) {
                    Socket cliente = servidor.accept();
                    Thread atender = new Thread(() -> atender(cliente));
                    atender.setDaemon(true);
                    atender.start();
                }
            } catch (Exception e) {
                // closed by detener()
            }
        });
        aceptar.setDaemon(true);
        aceptar.start();
    }

    public void detener() throws Exception {
        servidor.close();
    }

    private void atender(Socket cliente) {
        try (Socket s = cliente) {
            Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String consulta;
            while ((consulta = leerObjeto(in)) != null) {
                String cuerpo = Base64.getEncoder().encodeToString(
                        responder(consulta).toJSONString().getBytes(StandardCharsets.UTF_8));
                out.write(String.format("%010d", cuerpo.length()) + cuerpo);
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    /** Reads until one whole JSON object has arrived; null at the end of the stream. */
    private static String leerObjeto(Reader in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int nivel = 0;
        boolean enTexto = false, escape = false;
        int c;
        while ((c = in.read()) != -1) {
            if (nivel == 0 && c != '{') {
                continue;
            }
            sb.append((char) c);
            if (enTexto) {
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') enTexto = false;
            } else if (c == '"') {
                enTexto = true;
            } else if (c == '{') {
                nivel++;
            } else if (c == '}' && --nivel == 0) {
                return sb.toString();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public JSONObject responder(String texto) throws Exception {
        JSONObject consulta = (JSONObject) new JSONParser().parse(texto);
        JSONObject parametros = (JSONObject) consulta.get("parametros");
        String desde = parametros == null ? null : (String) parametros.get("ultimaModificacion");
        int tipo = ((Number) consulta.get("tipoConsulta")).intValue();
        JSONObject data;
        try (Reader r = new InputStreamReader(new FileInputStream(datos), StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(r);
        }

        JSONObject respuesta = new JSONObject();
        respuesta.put("tipoConsulta", tipo);
        respuesta.put("correcto", true);
        JSONArray resultado = new JSONArray();
        respuesta.put("resultado", resultado);
        if (Boolean.TRUE.equals(data.get("suspendida"))) {
            respuesta.put("correcto", false);
            respuesta.put("resultado", "cuenta suspendida");
            return respuesta;
        }
        for (Object[] t : TABLAS) {
            JSONObject tabla = (JSONObject) data.get(t[0]);
            String fechaTabla = (String) tabla.get("fechaModificacion");
            JSONArray registros = (JSONArray) tabla.get("registros");
            if (tipo == 110) {
                boolean cambio = posterior(fechaTabla, desde);
                for (Object o : registros) {
                    cambio |= posterior(fecha((JSONObject) o, fechaTabla), desde);
                }
                if (cambio) resultado.add(t[1]);
                continue;
            }
            if (tipo == (int) t[1]) {
                StringBuilder ids = new StringBuilder();
                for (Object o : registros) ids.append(((JSONObject) o).get("id")).append(',');
                JSONObject fila = new JSONObject();
                fila.put("ids", ids.toString());
                resultado.add(fila);
            } else if (tipo == (int) t[2]) {
                for (Object o : registros) {
                    JSONObject registro = (JSONObject) o;
                    if (posterior(fecha(registro, fechaTabla), desde)) {
                        JSONObject copia = new JSONObject(registro);
                        if (t[4] != null) copia.remove(t[4]);
                        resultado.add(copia);
                    }
                }
            } else if (tipo == (int) t[3]) {
                String id = String.valueOf(parametros.get("id"));
                for (Object o : registros) {
                    JSONObject registro = (JSONObject) o;
                    if (id.equals(String.valueOf(registro.get("id")))) {
                        JSONObject imagen = new JSONObject();
                        imagen.put("id", registro.get("id"));
                        imagen.put(t[4], registro.get(t[4]));
                        resultado.add(imagen);
                    }
                }
            } else {
                continue;
            }
            return respuesta;
        }
        if (tipo != 110) {
            respuesta.put("correcto", false);
            respuesta.put("resultado", "consulta desconocida");
        }
        return respuesta;
    }

    private static String fecha(JSONObject registro, String fechaTabla) {
        String f = (String) registro.get("fechaModificacion");
        return f != null ? f : fechaTabla;
    }

    /** Dates share one format, so their text order is their time order; no "desde" means all. */
    private static boolean posterior(String fecha, String desde) {
        return desde == null || (fecha != null && fecha.compareTo(desde) > 0);
    }
}
