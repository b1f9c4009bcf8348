/*
 * Holds one auspiciante record and converts it to and from a json-simple JSONObject. toJSON writes
 * every field under a fixed key, and parseFromJSON reads the same keys back into a fresh instance,
 * so the two must change together. The flag is stored as activa but keyed "activo", and the photo
 * MIME and content fields use keys prefixed "fotoPortada_".
 */
package app.bralevik.entidades;

import org.json.simple.JSONObject;

public class Auspiciante {
    private Long id;
    private String review;
    private String fotoPortada;
    private String app_text;
    private String fechaAlta;
    private String fechaModificacion;
    private Boolean activa;
    private String foto_mime;
    private String foto_bin;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public String getFotoPortada() {
        return fotoPortada;
    }

    public void setFotoPortada(String fotoPortada) {
        this.fotoPortada = fotoPortada;
    }

    /**
     * Wraps the text in single quotes unless it already ends with one: abc becomes 'abc', while
     * abc' and null come back as stored. The field itself is never changed, and toJSON writes the
     * unquoted field.
     */
    public String getApp_text() {
        if(app_text != null)
            if(!app_text.endsWith("'"))
                return "'"+app_text+"'";
        return app_text;
    }

    public void setApp_text(String app_text) {
        this.app_text = app_text;
    }

    public String getFechaAlta() {
        return fechaAlta;
    }

    public void setFechaAlta(String fechaAlta) {
        this.fechaAlta = fechaAlta;
    }

    public String getFechaModificacion() {
        return fechaModificacion;
    }

    public void setFechaModificacion(String fechaModificacion) {
        this.fechaModificacion = fechaModificacion;
    }

    public Boolean getActiva() {
        return activa;
    }

    public void setActiva(Boolean activa) {
        this.activa = activa;
    }

    /**
     * Null fields are still put as entries with a null value, so the result always carries the
     * same nine keys.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",id);
        jsonObject.put("review",review);
        jsonObject.put("fotoPortada",fotoPortada);
        jsonObject.put("fotoPortada_bin",foto_bin);
        jsonObject.put("fotoPortada_mime",foto_mime);
        jsonObject.put("app_text",app_text);
        jsonObject.put("fechaAlta",fechaAlta);
        jsonObject.put("fechaModificacion",fechaModificacion);
        jsonObject.put("activo",activa);

        return jsonObject;
    }

    /**
     * Ignores this instance's fields and returns a new object. A missing key gives null. A value
     * of a type other than the cast, such as a string id, throws ClassCastException. json-simple
     * parses whole numbers as Long, which matches the id cast.
     */
    public Auspiciante parseFromJSON(JSONObject jsonObject){
        Auspiciante auspiciante = new Auspiciante();
        auspiciante.setId((Long)jsonObject.get("id"));
        auspiciante.setReview((String)jsonObject.get("review"));
        auspiciante.setFotoPortada((String)jsonObject.get("fotoPortada"));
        auspiciante.setFoto_mime((String) jsonObject.get("fotoPortada_mime"));
        auspiciante.setFoto_bin((String) jsonObject.get("fotoPortada_bin"));
        auspiciante.setApp_text((String)jsonObject.get("app_text"));
        auspiciante.setFechaAlta((String)jsonObject.get("fechaAlta"));
        auspiciante.setFechaModificacion((String)jsonObject.get("fechaModificacion"));
        auspiciante.setActiva((Boolean)jsonObject.get("activo"));

        return auspiciante;
    }

    public String getFoto_mime() {
        return foto_mime;
    }

    public void setFoto_mime(String foto_mime) {
        this.foto_mime = foto_mime;
    }

    public String getFoto_bin() {
        return foto_bin;
    }

    public void setFoto_bin(String foto_bin) {
        this.foto_bin = foto_bin;
    }
}
