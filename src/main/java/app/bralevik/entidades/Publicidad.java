/*
 * Holds a placement record that links a contact id and a rubro id with an ordering value. It
 * converts to and from a JSONObject whose keys are id, contacto_id, orden and rubro_id.
 */
package app.bralevik.entidades;

import org.json.simple.JSONObject;

public class Publicidad {
    private Long id;
    private Long contacto_id;
    private Long orden;
    private Long rubro_id;

    public Publicidad(){

    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRubroId(Long rubro_id) {
        this.rubro_id = rubro_id;
    }

    public void setContactoId(Long contacto_id) {
        this.contacto_id = contacto_id;
    }

    public void setOrden(Long orden) {
        this.orden = orden;
    }

    public Long getId() {
        return id;
    }

    public Long getContactoId() {
        return contacto_id;
    }

    public Long getOrden() {
        return orden;
    }

    public Long getRubroId(){
        return rubro_id;
    }

    /**
     * Takes the values in the order id, contacto, orden, rubro. Swapping any of the Long arguments
     * still compiles without error.
     */
    public Publicidad(Long id, Long contacto_id, Long orden, Long rubro_id) {
        this.id = id;
        this.contacto_id = contacto_id;
        this.orden = orden;
        this.rubro_id = rubro_id;
    }

    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",id);
        jsonObject.put("contacto_id",contacto_id);
        jsonObject.put("orden",orden);
        jsonObject.put("rubro_id",rubro_id);
        return jsonObject;
    }

    /**
     * Returns a new instance. Each key must hold a Long, which is json-simple's type for whole
     * numbers, or be absent, which yields null.
     */
    public Publicidad parseFromJSON(JSONObject jsonObject){
        Publicidad publicidad = new Publicidad();
        publicidad.setId((Long)jsonObject.get("id"));
        publicidad.setOrden((Long)jsonObject.get("orden"));
        publicidad.setContactoId((Long)jsonObject.get("contacto_id"));
        publicidad.setRubroId((Long)jsonObject.get("rubro_id"));
        return publicidad;
    }
}
