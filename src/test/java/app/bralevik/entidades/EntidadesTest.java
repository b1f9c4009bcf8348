/*
 * Checks that each entity class turns a parsed JSON record back into an equal JSONObject through
 * parseFromJSON followed by toJSON.
 */
package app.bralevik.entidades;

import static org.junit.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class EntidadesTest {

    /**
     * json-simple parses integers as Long and decimals as Double, so each toJSON must put back
     * values of those same types: a Long 1 and an Integer 1 are not equal.
     */
    private static JSONObject json(String texto) throws Exception {
        return (JSONObject) new JSONParser().parse(texto);
    }

    @Test
    public void cadaRegistroVuelveIgualDeSuJSON() throws Exception {
        JSONObject rubro = json("{\"id\":1,\"parent_id\":0,\"nivel\":0,\"activo\":true,\"descripcion\":\"Salud\","
                + "\"icono\":\"s.png\",\"icono_bin\":\"AAEC\",\"icono_mime\":\"image/png\",\"orden\":2,"
                + "\"fechaModificacion\":\"2026-01-10 10:00:00.000\",\"fechaAlta\":\"2026-01-09 10:00:00.000\"}");
        // The maps are compared key by key, so a key that is dropped, renamed or added fails the
        // round trip. So does a value whose type or text changes, such as a reformatted date
        // string.
        assertEquals(rubro, new Rubro().parseFromJSON(rubro).toJSON());

        JSONObject contacto = json("{\"id\":3,\"razonSocial\":\"Parrilla\",\"domicilio\":\"Belgrano 300\","
                + "\"telefonos\":\"2964430300\",\"email\":\"r@e.example\",\"website\":\"e.example\","
                + "\"gmap_address\":\"Belgrano 300\",\"fechaAlta\":\"2026-01-09 10:00:00.000\","
                + "\"fechaModificacion\":\"2026-01-10 10:00:00.000\",\"gmap_lat\":-53.781,\"gmap_lng\":-67.712,\"activo\":false}");
        // The coordinates are decimals, so Contacto has to return gmap_lat and gmap_lng as Double
        // values equal to the parsed ones.
        assertEquals(contacto, new Contacto().parseFromJSON(contacto).toJSON());

        JSONObject auspiciante = json("{\"id\":4,\"review\":\"Farmacia\",\"fotoPortada\":\"f.png\",\"fotoPortada_bin\":\"AAEC\","
                + "\"fotoPortada_mime\":\"image/png\",\"app_text\":\"<b>Sur</b>\",\"fechaAlta\":\"2026-01-09 10:00:00.000\","
                + "\"fechaModificacion\":\"2026-01-10 10:00:00.000\",\"activo\":true}");
        assertEquals(auspiciante, new Auspiciante().parseFromJSON(auspiciante).toJSON());

        JSONObject banner = json("{\"id\":2,\"contacto_id\":1,\"foto\":\"b.gif\",\"foto_bin\":\"AAEC\",\"foto_mime\":\"image/gif\"}");
        assertEquals(banner, new Banner().parseFromJSON(banner).toJSON());

        JSONObject publicidad = json("{\"id\":4,\"contacto_id\":4,\"orden\":2,\"rubro_id\":11}");
        assertEquals(publicidad, new Publicidad().parseFromJSON(publicidad).toJSON());
    }
}
