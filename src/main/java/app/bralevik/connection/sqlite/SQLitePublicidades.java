/*
 * Stores the "publicidades" rows that link a contact to a rubro with an order, and maps them to
 * and from Publicidad objects. insertUpdatePublicidad updates by id and inserts when nothing
 * matched. getAllPublicidades reads every row through cursorToPublicidad, and
 * borrarPublicidadesEliminados deletes every id missing from a keep list. Unlike the contact
 * version, write errors are caught here: the upsert reports them as false and the bulk delete only
 * prints them.
 */
package app.bralevik.connection.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bralevik.entidades.Publicidad;

import java.util.LinkedList;

public class SQLitePublicidades {
	public static final String TABLE_PUBLICIDADES          = "publicidades";
	public static final String COLUMN_PUBLICIDADES_ID = "id";
	public static final String COLUMN_PUBLICIDADES_RUBRO_ID = "rubro_id";
	public static final String COLUMN_PUBLICIDADES_CONTACTO_ID = "contacto_id";
	public static final String COLUMN_PUBLICIDADES_ORDEN = "orden";

	/**
	 * The contacto_id key is tied to the contacto table through SQLiteContactos' table and id
	 * constants.
	 */
	protected static final String DATABASE_CREATE_PUBLICIDADES = "CREATE TABLE IF NOT EXISTS "  	+ TABLE_PUBLICIDADES + "(" 
                                                            				+ COLUMN_PUBLICIDADES_ID + " integer primary key, " 
                                                            				+ COLUMN_PUBLICIDADES_RUBRO_ID + " integer, "                             				
                                                                            + COLUMN_PUBLICIDADES_CONTACTO_ID + " integer, "
                                                            				+ COLUMN_PUBLICIDADES_ORDEN + " integer, "
                                                                            + "FOREIGN KEY (" + COLUMN_PUBLICIDADES_RUBRO_ID + ") REFERENCES " + TABLE_PUBLICIDADES + "(" + COLUMN_PUBLICIDADES_ID + "),"
                                                                            + "FOREIGN KEY (" + COLUMN_PUBLICIDADES_CONTACTO_ID + ") REFERENCES " + SQLiteContactos.TABLE_CONTACTOS + "(" + SQLiteContactos.COLUMN_CONTACTOS_ID + ")"
                                                                            + ");";
	protected static String[] allColumnsPublicidades = { COLUMN_PUBLICIDADES_ID, COLUMN_PUBLICIDADES_RUBRO_ID, COLUMN_PUBLICIDADES_CONTACTO_ID,
                                                         COLUMN_PUBLICIDADES_ORDEN };


	/**
	 * Keeps only the listed ids. For "4,9," the trailing comma is dropped and every row other than
	 * 4 and 9 is deleted. A null list yields NOT IN (null), which deletes nothing.
	 */
	public static void borrarPublicidadesEliminados(SQLiteDatabase db, String publicidadesEliminados) {
    	if (publicidadesEliminados != null) {
    		if (publicidadesEliminados.endsWith(",")) {
    			publicidadesEliminados = publicidadesEliminados.substring(0, publicidadesEliminados.length() - 1);
    		} // if			
    	} // if

        // Any SQL error is printed and swallowed, so the caller cannot tell whether the delete
        // ran.
        try {
            String delete = "DELETE FROM " + TABLE_PUBLICIDADES + " WHERE " + COLUMN_PUBLICIDADES_ID + " not in (" + publicidadesEliminados + ");";
            db.execSQL(delete);
        } catch (Exception e) {
            e.printStackTrace();
        } // try
	} // borrarPublicidadesEliminados()


    /**
     * Returns true after a successful update or insert and false on any exception.
     */
    protected static boolean insertUpdatePublicidad(SQLiteDatabase db, Publicidad publicidad) {
		try {
			Long pub_id = publicidad.getId();
			Long rubro_id = publicidad.getRubroId();
			Long pub_cont = publicidad.getContactoId();
			Long pub_order = publicidad.getOrden();

			ContentValues initialValues = new ContentValues();
            initialValues.put(COLUMN_PUBLICIDADES_RUBRO_ID, rubro_id);
            initialValues.put(COLUMN_PUBLICIDADES_CONTACTO_ID, pub_cont);
			initialValues.put(COLUMN_PUBLICIDADES_ORDEN, pub_order);

            // The id is used only in the WHERE clause, so an update never changes it. When no row
            // has that id, the insert below supplies it explicitly.
            if (db.update(TABLE_PUBLICIDADES, initialValues, COLUMN_PUBLICIDADES_ID + "=" + pub_id, null) == 0) {
                // The four values are Long objects concatenated as numbers; a null one appears as
                // the text null and is stored as NULL.
                String insert = "insert into " + TABLE_PUBLICIDADES + " (" +
                                COLUMN_PUBLICIDADES_ID + ", " +
                                COLUMN_PUBLICIDADES_RUBRO_ID + ", " +
                                COLUMN_PUBLICIDADES_CONTACTO_ID + ", " +
                                COLUMN_PUBLICIDADES_ORDEN + ") values ("+
                                pub_id + ", " +
                                rubro_id + ", " +
                                pub_cont + ", " +
                                pub_order + ");";

                db.execSQL(insert);
            }
            return true;
		} catch (Exception e) {
			return false;
		} // try
	} // insertUpdatePublicidad()

	/**
	 * No ORDER BY is given, so the list follows SQLite's row order, not the orden column.
	 */
	protected static LinkedList<Publicidad> getAllPublicidades(SQLiteDatabase db) {
		LinkedList<Publicidad> allPublicidades = new LinkedList<Publicidad>();

		Cursor cursor = db.query(TABLE_PUBLICIDADES, allColumnsPublicidades, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Publicidad publicidad = cursorToPublicidad(cursor);
                allPublicidades.add(publicidad);
				cursor.moveToNext();
			} // while
		} // if
		
		
		cursor.close();
		
		return allPublicidades;		
	} // getAllPublicidades()	


	/**
	 * Reads columns by name, so it works with any cursor that includes these four columns. Unlike
	 * cursorToContacto, it does not catch exceptions.
	 */
	public static Publicidad cursorToPublicidad(Cursor cursor) {
		Publicidad publicidad = new Publicidad();
		publicidad.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_PUBLICIDADES_ID)));
        publicidad.setContactoId(cursor.getLong(cursor.getColumnIndex(COLUMN_PUBLICIDADES_CONTACTO_ID)));
        publicidad.setRubroId(cursor.getLong(cursor.getColumnIndex(COLUMN_PUBLICIDADES_RUBRO_ID)));
        publicidad.setOrden(cursor.getLong(cursor.getColumnIndex(COLUMN_PUBLICIDADES_ORDEN)));

        return publicidad;
	} // cursorToPublicidad()

} // class
