/*
 * Holds a contact record with address, phones, web data and map coordinates, and converts it to
 * and from JSON. toJSON and parseFromJSON use the same key names, so a record written by one is
 * read back by the other. The longitude field gmap_ln maps to key "gmap_lng", and activa maps to
 * "activo". Only the map address getter alters its value on the way out.
 */
package app.bralevik.entidades;

import org.json.simple.JSONObject;

public class Contacto {
    private Long id;
    private String razonSocial;
    private String domicilio;
    private String telefonos;
    private String email;
    private String website;
    private String gmap_address;
    private String fechaAlta;
    private String fechaModificacion;
    /**
     * Latitude and longitude are boxed Doubles, so either may be null when absent from the JSON.
     */
    private Double gmap_lat;
    private Double gmap_ln;
    private Boolean activa;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }

    public String getDomicilio() {
        return domicilio;
    }

    public void setDomicilio(String domicilio) {
        this.domicilio = domicilio;
    }

    public String getTelefonos() {
        return telefonos;
    }

    public void setTelefonos(String telefonos) {
        this.telefonos = telefonos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    /**
     * Returns the address in single quotes unless it already ends with one, so Main St 5 becomes
     * 'Main St 5'. toJSON reads the field directly, so the JSON holds the unquoted address.
     */
    public String getGmap_address() {
        if(gmap_address != null)
            if(!gmap_address.endsWith("'"))
                return "'"+ gmap_address +"'";
        return gmap_address;
    }

    public void setGmap_address(String gmap_address) {
        this.gmap_address = gmap_address;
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

    public Double getGmap_lat() {
        return gmap_lat;
    }

    public void setGmap_lat(Double gmap_lat) {
        this.gmap_lat = gmap_lat;
    }

    public Double getGmap_ln() {
        return gmap_ln;
    }

    public void setGmap_ln(Double gmap_ln) {
        this.gmap_ln = gmap_ln;
    }

    public Boolean getActiva() {
        return activa;
    }

    public void setActiva(Boolean activa) {
        this.activa = activa;
    }

    /**
     * Writes all twelve fields, null ones included, so consumers can rely on every key being
     * present.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",id);
        jsonObject.put("razonSocial",razonSocial);
        jsonObject.put("domicilio",domicilio);
        jsonObject.put("telefonos",telefonos);
        jsonObject.put("email",email);
        jsonObject.put("website",website);
        jsonObject.put("gmap_address", gmap_address);
        jsonObject.put("fechaAlta",fechaAlta);
        jsonObject.put("fechaModificacion",fechaModificacion);
        jsonObject.put("gmap_lat",gmap_lat);
        jsonObject.put("gmap_lng",gmap_ln);
        jsonObject.put("activo",activa);
        return jsonObject;
    }

    /**
     * Returns a new Contacto and leaves this one untouched. Each value must already have the cast
     * type or be missing, and a missing key yields null.
     */
    public Contacto parseFromJSON(JSONObject jsonObject){
        Contacto contacto = new Contacto();
        contacto.setId((Long)jsonObject.get("id"));
        contacto.setRazonSocial((String)jsonObject.get("razonSocial"));
        contacto.setDomicilio((String)jsonObject.get("domicilio"));
        contacto.setTelefonos((String)jsonObject.get("telefonos"));
        contacto.setEmail((String)jsonObject.get("email"));
        contacto.setWebsite((String)jsonObject.get("website"));
        contacto.setGmap_address((String)jsonObject.get("gmap_address"));
        contacto.setFechaAlta((String)jsonObject.get("fechaAlta"));
        contacto.setFechaModificacion((String)jsonObject.get("fechaModificacion"));
        // json-simple parses a coordinate with a decimal point, such as -34.6, as Double. A whole
        // number such as -34 is parsed as Long, which this cast rejects with ClassCastException.
        contacto.setGmap_lat((Double)jsonObject.get("gmap_lat"));
        contacto.setGmap_ln((Double)jsonObject.get("gmap_lng"));
        contacto.setActiva((Boolean)jsonObject.get("activo"));
        return contacto;
    }


}
