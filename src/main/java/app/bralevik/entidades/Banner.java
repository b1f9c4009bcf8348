/*
 * Holds a banner image linked to an auspiciante id, and converts it through toJSON and
 * parseFromJSON, which use matching keys. The auspiciante id travels under the key "contacto_id".
 * The getters for foto, foto_mime and foto_bin return single-quoted text, while toJSON writes the
 * raw fields.
 */
package app.bralevik.entidades;

import org.json.simple.JSONObject;

public class Banner {
    private Long id;
    private Long auspiciante_id;
    private String foto;
    private String foto_mime;
    private String foto_bin;

    public Banner(){
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAuspicianteId(Long auspiciante_id){
        this.auspiciante_id = auspiciante_id;
    }

    public void setFoto(String foto){
        this.foto = foto;
    }

    public Long getId() {
        return id;
    }

    public Long getAuspicianteId() {
        return auspiciante_id;
    }

    /**
     * Returns foto wrapped in single quotes unless it already ends with one, so logo.png gives
     * 'logo.png', and null comes back as null. The same rule applies in getFoto_mime and
     * getFoto_bin.
     */
    public String getFoto() {
        if(foto != null)
            if(!foto.endsWith("'"))
                return "'"+foto+"'";
        return foto;
    }

    /**
     * Leaves foto_mime and foto_bin null, so set them separately before toJSON if they are needed.
     */
    public Banner(Long id, Long auspiciante_id, String foto) {
        this.id = id;
        this.auspiciante_id = auspiciante_id;
        this.foto = foto;
    }

    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",id);
        jsonObject.put("contacto_id",auspiciante_id);
        jsonObject.put("foto",foto);
        jsonObject.put("foto_bin",foto_bin);
        jsonObject.put("foto_mime",foto_mime);
        return jsonObject;
    }

    /**
     * Builds a new Banner from the keys toJSON writes. The contacto_id value must be a Long or be
     * absent.
     */
    public Banner parseFromJSON(JSONObject jsonObject){
        Banner banner = new Banner();
        banner.setId((Long)jsonObject.get("id"));
        banner.setFoto((String)jsonObject.get("foto"));
        banner.setAuspicianteId((Long)jsonObject.get("contacto_id"));
        banner.setFoto_mime((String) jsonObject.get("foto_mime"));
        banner.setFoto_bin((String) jsonObject.get("foto_bin"));
        return banner;
    }

    public String getFoto_mime() {
        if(foto_mime != null)
            if(!foto_mime.endsWith("'"))
                return "'"+foto_mime+"'";
        return foto_mime;
    }

    public void setFoto_mime(String foto_mime) {
        this.foto_mime = foto_mime;
    }

    public String getFoto_bin() {
        if(foto_bin != null)
            if(!foto_bin.endsWith("'"))
                return "'"+foto_bin+"'";
        return foto_bin;
    }

    public void setFoto_bin(String foto_bin) {
        this.foto_bin = foto_bin;
    }
}
