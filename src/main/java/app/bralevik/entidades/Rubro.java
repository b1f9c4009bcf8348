/*
 * Holds a category node with a parent id and level, an icon given as name, MIME type and encoded
 * content, an ordering value and audit dates. toJSON and parseFromJSON share one key set, so both
 * must change together. parentId is stored as "parent_id", activa as "activo", and the icon parts
 * as "icono_bin" and "icono_mime". None of the getters alter the stored value.
 */
package app.bralevik.entidades;

import org.json.simple.JSONObject;

public class Rubro {
    private Long id;
    /**
     * Holds the id of the enclosing Rubro, not a link to the parent object itself.
     */
    private Long parentId;
    private Long nivel;
    private Boolean activa;
    private String descripcion;
    private String icono;
    private Long orden;
    private String iconoMime;
    private String iconoBin;
    private String fechaAlta;
    private String fechaModificacion;

    public Rubro(){
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setNivel(Long nivel) {
        this.nivel = nivel;
    }

    public void setActiva(Boolean activa) {
        this.activa = activa;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public void setFechaAlta(String fechaAlta) {
        this.fechaAlta = fechaAlta;
    }

    public void setFechaModificacion(String fechaModificacion) {
        this.fechaModificacion = fechaModificacion;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getNivel() {
        return nivel;
    }

    public Boolean getActiva() {
        return activa;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getFechaAlta() {
        return fechaAlta;
    }

    public String getFechaModificacion() {
        return fechaModificacion;
    }

    /**
     * Sets every field except the three icon fields, which stay null until setIcono, setIconoMime
     * and setIconoBin are called. Note that orden comes last, after the dates.
     */
    public Rubro(Long id, Long parentId, Long nivel, Boolean activa, String descripcion, String fechaAlta, String fechaModificacion,Long orden) {
        this.id = id;
        this.parentId = parentId;
        this.nivel = nivel;
        this.activa = activa;
        this.descripcion = descripcion;
        this.fechaAlta = fechaAlta;
        this.fechaModificacion = fechaModificacion;
        this.orden = orden;
    }

    /**
     * Writes eleven keys, nulls included, so a rubro whose parentId is null still gets a parent_id
     * key with a null value.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",id);
        jsonObject.put("parent_id",parentId);
        jsonObject.put("nivel",nivel);
        jsonObject.put("activo",activa);
        jsonObject.put("descripcion",descripcion);
        jsonObject.put("icono",icono);
        jsonObject.put("icono_bin", iconoBin);
        jsonObject.put("icono_mime",iconoMime);
        jsonObject.put("orden",orden);
        jsonObject.put("fechaModificacion",fechaModificacion);
        jsonObject.put("fechaAlta",fechaAlta);
        return jsonObject;
    }

    /**
     * Returns a new Rubro without touching this one. id, parent_id, nivel and orden must be Longs,
     * as json-simple yields for whole numbers, and activo must be a Boolean. Any other type throws
     * ClassCastException, while a missing key gives null.
     */
    public Rubro parseFromJSON(JSONObject jsonObject){
        Rubro rubro = new Rubro();
        rubro.setId((Long)jsonObject.get("id"));
        rubro.setParentId((Long)jsonObject.get("parent_id"));
        rubro.setNivel((Long)jsonObject.get("nivel"));
        rubro.setActiva((Boolean)jsonObject.get("activo"));
        rubro.setDescripcion((String)jsonObject.get("descripcion"));
        rubro.setIcono((String)jsonObject.get("icono"));
        rubro.setIconoBin((String)jsonObject.get("icono_bin"));
        rubro.setIconoMime((String)jsonObject.get("icono_mime"));
        rubro.setOrden((Long)jsonObject.get("orden"));
        rubro.setFechaModificacion((String)jsonObject.get("fechaModificacion"));
        rubro.setFechaAlta((String)jsonObject.get("fechaAlta"));
        return rubro;
    }

    public String getIconoMime() {
        return iconoMime;
    }

    public void setIconoMime(String iconoMime) {
        this.iconoMime = iconoMime;
    }

    public String getIconoBin() {
        return iconoBin;
    }

    public void setIconoBin(String iconoBin) {
        this.iconoBin = iconoBin;
    }

    public String getIcono() {
        return icono;
    }

    public void setIcono(String icono) {
        this.icono = icono;
    }

    public Long getOrden() {
        return orden;
    }

    public void setOrden(Long orden) {
        this.orden = orden;
    }
}
