/*
 * Stores contacts in the "contacto" SQLite table and maps them to and from Contacto objects.
 * insertUpdateContacto writes a contact. It first tries an update by id, and only if no row
 * changed does it run a literal INSERT whose text values getStringSQLite has quoted. The readers
 * run queries and turn each cursor row into an object through cursorToContacto.
 * borrarContactosEliminados keeps only the ids it is given, while deleteContactos removes a single
 * id. Every method takes an already open SQLiteDatabase, and the active flag is stored as the 1
 * and 0 constants of SQLiteNewMaps.
 */
package app.bralevik.connection.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bralevik.entidades.Contacto;

import java.util.LinkedList;

public class SQLiteContactos {
	/**
	 * Protected so that SQLitePublicidades can point its contacto_id foreign key at this table.
	 */
	protected static final String TABLE_CONTACTOS = "contacto";
	public static final String COLUMN_CONTACTOS_ID = "id";
    public static final String COLUMN_CONTACTOS_RAZON_SOCIAL = "razonSocial";
    public static final String COLUMN_CONTACTOS_DOMICILIO = "domicilio";
    public static final String COLUMN_CONTACTOS_TELEFONOS = "telefonos";
    public static final String COLUMN_CONTACTOS_EMAIL = "email";
    public static final String COLUMN_CONTACTOS_WEBSITE = "website";
    public static final String COLUMN_CONTACTOS_GMAP_ADDRESS = "gmap_address";
    public static final String COLUMN_CONTACTOS_GMAP_LAT = "gmap_lat";
    public static final String COLUMN_CONTACTOS_GMAP_LNG = "gmap_lng";
    public static final String COLUMN_CONTACTOS_FECHAALTA = "fechaAlta";
    public static final String COLUMN_CONTACTOS_FECHAMODIFICACION = "fechaModificacion";
    public static final String COLUMN_CONTACTOS_ACTIVA = "activo";

    /**
     * IF NOT EXISTS lets the statement run again without failing once the table exists. Name,
     * address, map address, coordinates, modification date and the active flag are NOT NULL, so an
     * insert missing any of them is rejected. Phones, email, website and fechaAlta may be null.
     */
    protected static final String DATABASE_CREATE_CONTACTOS = "CREATE TABLE IF NOT EXISTS "  	+ TABLE_CONTACTOS + "("
            + COLUMN_CONTACTOS_ID + " integer primary key, "
            + COLUMN_CONTACTOS_RAZON_SOCIAL + " text not null, "
            + COLUMN_CONTACTOS_DOMICILIO + " text not null, "
            + COLUMN_CONTACTOS_TELEFONOS + " text, "
            + COLUMN_CONTACTOS_EMAIL + " text, "
            + COLUMN_CONTACTOS_WEBSITE + " text, "
            + COLUMN_CONTACTOS_GMAP_ADDRESS + " text not null, "
            + COLUMN_CONTACTOS_GMAP_LAT + " real not null, "
            + COLUMN_CONTACTOS_GMAP_LNG + " real not null, "
            + COLUMN_CONTACTOS_FECHAALTA + " date, "
            + COLUMN_CONTACTOS_FECHAMODIFICACION + " date not null, "
            + COLUMN_CONTACTOS_ACTIVA + " integer not null);";


	/**
	 * Projection used by both queries. cursorToContacto looks columns up by name, so the order
	 * here does not matter.
	 */
	protected static String[] allColumnsContactos = { COLUMN_CONTACTOS_ID, COLUMN_CONTACTOS_RAZON_SOCIAL, COLUMN_CONTACTOS_DOMICILIO,
                                                             COLUMN_CONTACTOS_TELEFONOS, COLUMN_CONTACTOS_EMAIL, COLUMN_CONTACTOS_WEBSITE,
                                                             COLUMN_CONTACTOS_GMAP_ADDRESS, COLUMN_CONTACTOS_GMAP_LAT, COLUMN_CONTACTOS_GMAP_LNG,
                                                             COLUMN_CONTACTOS_FECHAALTA, COLUMN_CONTACTOS_FECHAMODIFICACION,COLUMN_CONTACTOS_ACTIVA };


	/**
	 * Despite its name, contactosEliminados is the comma-separated list of ids to keep, and every
	 * row whose id is not in it is deleted. For "3,7," the trailing comma is trimmed and the
	 * statement becomes DELETE FROM contacto WHERE id NOT IN (3,7);.
	 */
	public static void borrarContactosEliminados(SQLiteDatabase db, String contactosEliminados) {
    	if (contactosEliminados != null) {
    		// Only one trailing comma is removed, which covers a list built by appending "id," for
    		// each element.
    		if (contactosEliminados.endsWith(",")) {
    			contactosEliminados = contactosEliminados.substring(0, contactosEliminados.length() - 1);
    		} // if			
    	} // if

		// A null list is concatenated as the text null, and NOT IN (NULL) is never true in SQL, so
		// in that case no row is deleted. SQL errors are not caught here.
		String delete = "DELETE FROM " + TABLE_CONTACTOS + " WHERE " + COLUMN_CONTACTOS_ID + " NOT IN (" + contactosEliminados + ");";
		db.execSQL(delete);
		
	} // borrarContactosEliminados()


    /**
     * Upserts one contact by id and returns true whenever it returns. An SQL error from the update
     * or the insert is thrown to the caller rather than reported as false.
     */
    protected static boolean insertUpdateContacto(SQLiteDatabase db, Contacto _contacto) {
        String _razonSocial = _contacto.getRazonSocial();
        String _domicilio = _contacto.getDomicilio();
        String _telefonos = _contacto.getTelefonos();
        String _email = _contacto.getEmail();
        String _www = _contacto.getWebsite();
        String _fechaAlta = _contacto.getFechaAlta();
        String _fechaModificacion = _contacto.getFechaModificacion();
        String address = _contacto.getGmap_address();
        // Stored as 1 or 0 because the activo column is an integer.
        Long _activa = _contacto.getActiva() ? SQLiteNewMaps.VERDADERO : SQLiteNewMaps.FALSO;

        ContentValues _initialValues = new ContentValues();
        _initialValues.put(COLUMN_CONTACTOS_RAZON_SOCIAL, _razonSocial);
        _initialValues.put(COLUMN_CONTACTOS_DOMICILIO, _domicilio);
        _initialValues.put(COLUMN_CONTACTOS_TELEFONOS, _telefonos);
        _initialValues.put(COLUMN_CONTACTOS_EMAIL, _email);
        _initialValues.put(COLUMN_CONTACTOS_WEBSITE, _www);
        _initialValues.put(COLUMN_CONTACTOS_GMAP_ADDRESS, address);
        _initialValues.put(COLUMN_CONTACTOS_GMAP_LAT, _contacto.getGmap_lat());
        _initialValues.put(COLUMN_CONTACTOS_GMAP_LNG, _contacto.getGmap_ln());
        _initialValues.put(COLUMN_CONTACTOS_FECHAALTA, _fechaAlta);
        _initialValues.put(COLUMN_CONTACTOS_FECHAMODIFICACION, _fechaModificacion);
        _initialValues.put(COLUMN_CONTACTOS_ACTIVA, _activa);

        // The update binds its values through ContentValues, so no quoting is needed on this path.
        // Zero rows changed means no contact has this id yet, and only then is an insert built.
        if (db.update(TABLE_CONTACTOS, _initialValues, COLUMN_CONTACTOS_ID + "=" + _contacto.getId(), null) == 0) {
            _razonSocial = (_contacto.getId() == 796) ? _contacto.getRazonSocial(): _razonSocial;
            // From here on each string becomes an SQL literal: quoted and escaped, or left null so
            // that the concatenation below writes the text null, which SQLite stores as NULL.
            _razonSocial = getStringSQLite(_razonSocial);
            _domicilio = getStringSQLite(_domicilio);
            _telefonos = getStringSQLite(_telefonos);
            _email = getStringSQLite(_email);
            _www = getStringSQLite(_www);
            _fechaAlta = getStringSQLite(_fechaAlta);
            _fechaModificacion = getStringSQLite(_fechaModificacion);
            address = getStringSQLite(address);

            // Text fields are spliced in already quoted, while the id, latitude, longitude and the
            // 1 or 0 flag are written as bare numbers.
            String insert = "insert into "  + TABLE_CONTACTOS + " (" +
                            COLUMN_CONTACTOS_ID + ", " +
                            COLUMN_CONTACTOS_RAZON_SOCIAL + ", " +
                            COLUMN_CONTACTOS_DOMICILIO + ", " +
                            COLUMN_CONTACTOS_TELEFONOS + ", " +
                            COLUMN_CONTACTOS_EMAIL + ", " +
                            COLUMN_CONTACTOS_WEBSITE + ", " +
                            COLUMN_CONTACTOS_GMAP_ADDRESS + ", " +
                            COLUMN_CONTACTOS_GMAP_LAT + ", " +
                            COLUMN_CONTACTOS_GMAP_LNG + ", " +
                            COLUMN_CONTACTOS_FECHAALTA + ", " +
                            COLUMN_CONTACTOS_FECHAMODIFICACION + ", " +
                            COLUMN_CONTACTOS_ACTIVA + ") values ("+
                            _contacto.getId() + ", " +
                            _razonSocial + ", " +
                            _domicilio + ", " +
                            _telefonos + ", " +
                            _email + ", " +
                            _www + ", " +
                            address + ", " +
                            _contacto.getGmap_lat() + ", " +
                            _contacto.getGmap_ln() + ", " +
                            _fechaAlta + ", " +
                            _fechaModificacion + ", " +
                            _activa + ");";
            db.execSQL(insert);
        }
        return true;
    }

    // TODO: linea de dos o mas apostrofes, arrancara y terminara con uno solito
    private static String getStringSQLite(String texto) {
        // Turns a Java string into a quoted SQL literal in three steps: surrounding apostrophes
        // are peeled off repeatedly, inner ones are doubled, and one pair is put back. For
        // 'O'Brien' with its outer quotes, the loop leaves O'Brien, the replace gives O''Brien and
        // the result is 'O''Brien'.
        try {
            if (texto == null) {
                return  texto;
            }
            // The length check keeps a lone apostrophe from being peeled to nothing, so it is
            // escaped instead and comes back as four apostrophes.
            while (texto.length() > 1 && texto.startsWith("'") && (texto.endsWith("'"))) {
                texto = texto.substring(1, texto.length() - 1);
            }
            texto = texto.replace("'", "''");
            texto = "'" + texto + "'";

        } catch (Exception e) {
            texto = "'" + texto + "'";
        } // try

        return texto;
    } // getStringSQLite()


    /**
     * Returns every contact in the order SQLite yields them, since no ORDER BY is given; an empty
     * table gives an empty list.
     */
    protected static LinkedList<Contacto> getAllContactos(SQLiteDatabase db) {
		LinkedList<Contacto> allContactos = new LinkedList<Contacto>();

		Cursor cursor = db.query(TABLE_CONTACTOS, allColumnsContactos, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// cursorToContacto returns null for a row it cannot read, and that null is still
				// added, so callers may meet null entries.
				Contacto contacto = cursorToContacto(cursor);
                allContactos.add(contacto);
				cursor.moveToNext();
			} // while
		} // if
		
		
		cursor.close();
		
		return allContactos;		
	} // getAllContactos()	


    /**
     * The id is the primary key, so at most one row matches. The loop keeps the last object read,
     * and null is returned when nothing matches.
     */
    protected static Contacto getContacto(SQLiteDatabase db, long id) {
		Contacto contacto = null;
        String where = COLUMN_CONTACTOS_ID + "=" + id;

        Cursor cursor = db.query(TABLE_CONTACTOS, allColumnsContactos, where, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				contacto = cursorToContacto(cursor);
				cursor.moveToNext();
			} // while			
		} else {
			contacto = null;
		} // if

		cursor.close();

		return contacto;
	} // getContacto()


	/**
	 * Builds one Contacto from the cursor's current row, reading each column by name. Any
	 * exception while reading, such as a column absent from the projection, makes the whole result
	 * null.
	 */
	protected static Contacto cursorToContacto(Cursor cursor) {
		Contacto contacto = null;

		try {
			contacto = new Contacto();
			contacto.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_CONTACTOS_ID)));
            contacto.setRazonSocial(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_RAZON_SOCIAL)));
            contacto.setDomicilio(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_DOMICILIO)));
            contacto.setTelefonos(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_TELEFONOS)));
            contacto.setEmail(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_EMAIL)));
            contacto.setWebsite(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_WEBSITE)));
            contacto.setGmap_address(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_GMAP_ADDRESS)));
            contacto.setGmap_lat(cursor.getDouble(cursor.getColumnIndex(COLUMN_CONTACTOS_GMAP_LAT)));
            contacto.setGmap_ln(cursor.getDouble(cursor.getColumnIndex(COLUMN_CONTACTOS_GMAP_LNG)));
            contacto.setFechaAlta(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_FECHAALTA)));
            contacto.setFechaModificacion(cursor.getString(cursor.getColumnIndex(COLUMN_CONTACTOS_FECHAMODIFICACION)));
			// Only a stored 1 counts as active, so 0 or any other number reads as inactive.
			contacto.setActiva(cursor.getLong(cursor.getColumnIndex(COLUMN_CONTACTOS_ACTIVA)) == SQLiteNewMaps.VERDADERO);
		} catch (Exception e) {
            contacto = null;
		} // try
		
		return contacto;
	} // cursorToContacto()


	/**
	 * Removes the contact with this id; no row changes when none has it.
	 */
	public static void deleteContactos(SQLiteDatabase db, Long _id) {
        db.execSQL("DELETE FROM " + TABLE_CONTACTOS + " WHERE " + COLUMN_CONTACTOS_ID  + "=" + _id);
	} // deleteContactos()	
	

} // class
