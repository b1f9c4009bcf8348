/*
 * Stores the category tree in the "rubro" table and maps its rows to Rubro objects. Each row
 * points to its parent through parent_id and carries a level, an icon name, icon data and MIME
 * type, two dates, an active flag and a display order. insertUpdateRubro updates a category by id
 * and inserts it with bound parameters when nothing matched. The readers return all categories,
 * the children of one parent, the level-0 roots or a single id, all through cursorToRubro.
 * borrarRubrosEliminados and deleteRubros remove rows.
 */
package app.bralevik.connection.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bralevik.entidades.Rubro;

import java.util.LinkedList;

public class SQLiteRubros {
	protected static final String TABLE_RUBROS = "rubro";
	protected static final String COLUMN_RUBROS_ID = "id";
	protected static final String COLUMN_RUBROS_PARENT_ID = "parent_id";
	protected static final String COLUMN_RUBROS_NIVEL = "nivel";
    protected static final String COLUMN_RUBROS_DESCRIPCION = "descripcion";
    public static final String COLUMN_RUBROS_ICONO = "icono";                             // Nombre de la imagen
    public static final String COLUMN_RUBROS_ICONO_BIN = "icono_bin";             // Imagen en binario
    public static final String COLUMN_RUBROS_ICONO_MIME = "icono_mime";           // MimeType de la imagen
	protected static final String COLUMN_RUBROS_FECHA_ALTA = "fecha_alta";
	protected static final String COLUMN_RUBROS_FECHA_MODIFICACION = "fecha_modificacion";
	protected static final String COLUMN_RUBROS_ACTIVA = "activo";
	public static final String COLUMN_RUBROS_ORDEN = "orden";

	/**
	 * parent_id is declared as a foreign key to this table's own id, which links the rows into a
	 * tree. Descripcion, both dates and activo are NOT NULL, so an insert lacking any of them
	 * fails.
	 */
	protected static final String DATABASE_CREATE_RUBROS = "CREATE TABLE IF NOT EXISTS "  	+ TABLE_RUBROS + "(" 
                                                            				+ COLUMN_RUBROS_ID + " integer primary key, " 
                                                            				+ COLUMN_RUBROS_PARENT_ID + " integer, "                             				
                                                            				+ COLUMN_RUBROS_NIVEL + " integer, "
                                                            				+ COLUMN_RUBROS_DESCRIPCION + " text not null, "
                                                            				+ COLUMN_RUBROS_ICONO + " text, "
                                                            				+ COLUMN_RUBROS_ICONO_BIN + " text, "
                                                            				+ COLUMN_RUBROS_ICONO_MIME + " text, "
                                                                            + COLUMN_RUBROS_FECHA_ALTA + " date not null, "
                                                                            + COLUMN_RUBROS_FECHA_MODIFICACION + " date not null, "
                                                                            + COLUMN_RUBROS_ACTIVA + " integer not null, "
                                                                            + COLUMN_RUBROS_ORDEN + " integer, "
                                                            				+ "FOREIGN KEY (" + COLUMN_RUBROS_PARENT_ID + ") REFERENCES " + TABLE_RUBROS + "(" + COLUMN_RUBROS_ID + ")"
                                                            				+ ");";
	/**
	 * Projection for the query() calls. The rawQuery readers use SELECT * instead, and
	 * cursorToRubro handles both because it looks columns up by name.
	 */
	protected static String[] allColumnsRubros = { COLUMN_RUBROS_ID, COLUMN_RUBROS_PARENT_ID, COLUMN_RUBROS_NIVEL, COLUMN_RUBROS_DESCRIPCION,
                                                   COLUMN_RUBROS_ICONO, COLUMN_RUBROS_ICONO_BIN, COLUMN_RUBROS_ICONO_MIME,  
                                                   COLUMN_RUBROS_FECHA_ALTA, COLUMN_RUBROS_FECHA_MODIFICACION, COLUMN_RUBROS_ACTIVA, 
                                                   COLUMN_RUBROS_ORDEN };


	/**
	 * Keeps only the listed ids. For "1,2,5," the trailing comma is cut and every category other
	 * than 1, 2 and 5 is deleted. A null list gives NOT IN (null), which matches no row, and SQL
	 * errors reach the caller.
	 */
	public static void borrarRubrosEliminados(SQLiteDatabase db, String rubrosEliminados) {
    	if (rubrosEliminados != null) {
    		if (rubrosEliminados.endsWith(",")) {
    			rubrosEliminados = rubrosEliminados.substring(0, rubrosEliminados.length() - 1);
    		} // if			
    	} // if

		String delete = "DELETE FROM " + TABLE_RUBROS + " WHERE " + COLUMN_RUBROS_ID + " NOT IN (" + rubrosEliminados + ");";
		db.execSQL(delete);

    }


	/**
	 * Removes the category with this id; no row changes when none has it.
	 */
	public static void deleteRubros(SQLiteDatabase db, Long _id) {
		String delete = "DELETE FROM " + TABLE_RUBROS + " WHERE " + COLUMN_RUBROS_ID  + "=" + _id;
		db.execSQL(delete);
		
	} // deleteRubros()	
	

	/**
	 * Returns true when the update or insert succeeded and false on any exception, including a NOT
	 * NULL violation.
	 */
	protected static boolean insertUpdateRubro(SQLiteDatabase db, Rubro rubro) {
 		try {
                String _icono = rubro.getIcono();
                String _mime = rubro.getIconoMime();
                String _bin = rubro.getIconoBin();
                String _descripcion = rubro.getDescripcion();
                String _fechaAlta = rubro.getFechaAlta();
                String _fechaModificacion = rubro.getFechaModificacion();
                Long _activa = rubro.getActiva() ? SQLiteNewMaps.VERDADERO : SQLiteNewMaps.FALSO;

                ContentValues _initialValues = new ContentValues();
                _initialValues.put(COLUMN_RUBROS_PARENT_ID, rubro.getParentId());
                _initialValues.put(COLUMN_RUBROS_NIVEL, rubro.getNivel());
                _initialValues.put(COLUMN_RUBROS_DESCRIPCION, _descripcion);
                _initialValues.put(COLUMN_RUBROS_ICONO, _icono);
                _initialValues.put(COLUMN_RUBROS_ICONO_BIN, _bin);
                _initialValues.put(COLUMN_RUBROS_ICONO_MIME, _mime);
                _initialValues.put(COLUMN_RUBROS_FECHA_ALTA, _fechaAlta );
                _initialValues.put(COLUMN_RUBROS_FECHA_MODIFICACION, _fechaModificacion);
                _initialValues.put(COLUMN_RUBROS_ACTIVA, _activa);
                _initialValues.put(COLUMN_RUBROS_ORDEN, rubro.getOrden());

                // The update binds its values through ContentValues and never changes the id; a
                // count of zero means the id is new.
                if (db.update(TABLE_RUBROS, _initialValues, COLUMN_RUBROS_ID + "=" + rubro.getId(), null) == 0) {
                   // The values are bound as parameters in the same order as this column list, so
                   // text containing apostrophes needs no escaping here.
                   String insert = "insert into "  + TABLE_RUBROS + " (" +
                                   COLUMN_RUBROS_ID + ", " +
                                   COLUMN_RUBROS_PARENT_ID + ", " +
                                   COLUMN_RUBROS_NIVEL + ", " +
                                   COLUMN_RUBROS_DESCRIPCION + ", " +
                                   COLUMN_RUBROS_ICONO + ", " +
                                   COLUMN_RUBROS_ICONO_BIN + ", " +
                                   COLUMN_RUBROS_ICONO_MIME + ", " +
                                   COLUMN_RUBROS_FECHA_ALTA + ", " +
                                   COLUMN_RUBROS_FECHA_MODIFICACION + ", " +
                                   COLUMN_RUBROS_ACTIVA + ", " +
                                   COLUMN_RUBROS_ORDEN + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

                    db.execSQL(insert, new Object[]{
                                   rubro.getId(),
                                   rubro.getParentId(),
                                   rubro.getNivel(),
                                   _descripcion,
                                   _icono,
                                   _bin,
                                   _mime,
                                   _fechaAlta,
                                   _fechaModificacion,
                                   _activa,
                                   rubro.getOrden() });
                }
            return true;
		} catch (Exception e) {
                return false;
		} // try
	} // insertUpdateRubro()


	/**
	 * Results are sorted by descripcion. On an empty table moveToFirst fails and isAfterLast is
	 * already true, so the loop is skipped and the list comes back empty.
	 */
	protected static LinkedList<Rubro> getAllRubros(SQLiteDatabase db) {
		LinkedList<Rubro> allRubros = new LinkedList<Rubro>();

		Cursor cursor = db.query(TABLE_RUBROS, allColumnsRubros, null, null, null, null, COLUMN_RUBROS_DESCRIPCION);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Rubro rubro = cursorToRubro(cursor);
            allRubros.add(rubro);
			cursor.moveToNext();
		} // while
		
		
		cursor.close();
		
		return allRubros;		
	} // getAllRubros()	


	/**
	 * Passing -1 returns every category rather than the children of one parent; any other value
	 * keeps only rows whose parent_id equals parentID. Both cases sort by orden and then
	 * descripcion. For parentID 5 the query ends in WHERE parent_id="5" order by orden,
	 * descripcion.
	 */
	protected static LinkedList<Rubro> getRubrosByParentID(SQLiteDatabase db, long parentID) {
		Cursor cursor = null;
        LinkedList<Rubro> rubros = new LinkedList<Rubro>();

        String QUERY;
        if (parentID == -1) {
            QUERY = "SELECT * FROM " + TABLE_RUBROS + " order by " + COLUMN_RUBROS_ORDEN + ", " + COLUMN_RUBROS_DESCRIPCION;
        } else {
		    QUERY = "SELECT * FROM "
					 			+ TABLE_RUBROS
					 			+ " WHERE "
					 			+ COLUMN_RUBROS_PARENT_ID
					 			+ "=\"" + parentID + "\" order by " + COLUMN_RUBROS_ORDEN + ", " + COLUMN_RUBROS_DESCRIPCION;
        } // if
		
		cursor = db.rawQuery(QUERY, null);

		// The do/while runs only after moveToFirst succeeded, so an empty result gives an empty
		// list.
		if (cursor.moveToFirst()) {
			do {
				Rubro rubro = cursorToRubro(cursor);
				if (rubro != null)
    	            rubros.add(rubro);
			} while (cursor.moveToNext());
        } // if
		cursor.close();

		return rubros;
	} // getRubrosByParentID()


	/**
	 * Roots are the rows with nivel 0, not the rows without a parent. They are sorted by orden
	 * alone, so ties come back in SQLite's order.
	 */
	protected static LinkedList<Rubro> getRubrosRoot(SQLiteDatabase db) {
		Cursor cursor = null;
        LinkedList<Rubro> rubros = new LinkedList<Rubro>();

        String QUERY = "SELECT * FROM " + TABLE_RUBROS + " WHERE " + COLUMN_RUBROS_NIVEL + "= 0 order by " + COLUMN_RUBROS_ORDEN;

		cursor = db.rawQuery(QUERY, null);

		if (cursor.moveToFirst()) {
			do {
				Rubro rubro = cursorToRubro(cursor);
				if (rubro != null)
    	            rubros.add(rubro);
			} while (cursor.moveToNext());
        } // if
		cursor.close();

		return rubros;
	} // getRubrosRoot()


	/**
	 * The id is the primary key, so at most one row matches; null is returned when there is none.
	 */
	protected static Rubro getRubro(SQLiteDatabase db, Long id) {
		Rubro rubro = null;
        String where = COLUMN_RUBROS_ID + "=" + id;
		Cursor cursor = db.query(TABLE_RUBROS, allColumnsRubros, where, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				rubro = cursorToRubro(cursor);
				cursor.moveToNext();
			} // while			
		} else {
			rubro = null;
		} // if

		cursor.close();

		return rubro;
	} // getRubro()


	/**
	 * Reads every column by name, so it serves both the query() projection and SELECT *. It
	 * catches nothing, so a column missing from the cursor throws to the caller.
	 */
	private static Rubro cursorToRubro(Cursor cursor) {
		Rubro rubro = new Rubro();
		rubro.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_RUBROS_ID)));
		rubro.setParentId(cursor.getLong(cursor.getColumnIndex(COLUMN_RUBROS_PARENT_ID)));
		rubro.setNivel(cursor.getLong(cursor.getColumnIndex(COLUMN_RUBROS_NIVEL)));
		rubro.setDescripcion(cursor.getString(cursor.getColumnIndex(COLUMN_RUBROS_DESCRIPCION)));
		rubro.setFechaAlta(cursor.getString(cursor.getColumnIndex(COLUMN_RUBROS_FECHA_ALTA)));
		rubro.setIcono(cursor.getString(cursor.getColumnIndex(COLUMN_RUBROS_ICONO)));
		rubro.setIconoBin(cursor.getString(cursor.getColumnIndex(COLUMN_RUBROS_ICONO_BIN)));
		rubro.setIconoMime(cursor.getString(cursor.getColumnIndex(COLUMN_RUBROS_ICONO_MIME)));
		rubro.setFechaModificacion(cursor.getString(cursor.getColumnIndex(COLUMN_RUBROS_FECHA_MODIFICACION)));
		// Only a stored 1 reads as active.
		rubro.setActiva(cursor.getLong(cursor.getColumnIndex(COLUMN_RUBROS_ACTIVA)) == SQLiteNewMaps.VERDADERO);
		rubro.setOrden(cursor.getLong(cursor.getColumnIndex(COLUMN_RUBROS_ORDEN)));

		return rubro;
	} // cursorToRubro()

} // class
