/*
 * Keeps application settings as text key/value pairs in the "jqdefaults" table and holds the 1 and
 * 0 constants the other table classes use for flag columns. saveVariable replaces a key by
 * deleting it and then inserting it again. getVariable reads one value through a bound parameter,
 * and getAllVariables dumps the whole table as a single string.
 */
package app.bralevik.connection.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLiteNewMaps {
	protected static final String TABLE_VARIABLES 			= "jqdefaults";
	protected static final String COLUMN_LLAVE 			= "id";
	protected static final String COLUMN_VALOR 				= "valor";
	protected static final String DATABASE_CREATE_VARIABLES	= "CREATE TABLE IF NOT EXISTS " + TABLE_VARIABLES + "(" 
                                                            				+ COLUMN_LLAVE 	+ " text primary key, " 
                                                            				+ COLUMN_VALOR 	+ " text);";
	protected static String[] allColumnsVariables = { COLUMN_LLAVE, COLUMN_VALOR };	

    public static final String FECHA_ULTIMA_MODIFICACION    = "ultimaModificacion";
    public static final String LLAVE_SUSPENDIDA             = "suspendida";
    public static final String APP_HABILITADA               = "habilitada";

    public static final String VALOR_HABILITADA             = "0";
    public static final String VALOR_SUSPENDIDA             = "1";

    /**
     * Written for true and false into integer flag columns. SQLiteContactos and SQLiteRubros store
     * these and compare against VERDADERO when reading.
     */
    public static final Long VERDADERO                      = 1L;
    public static final Long FALSO                          = 0L;

	private Context parent_activity;

	/**
	 * Keeps the given Context for getParent; the static methods do not use it.
	 */
	protected SQLiteNewMaps(Context activity) {
		super();
		parent_activity = activity;
	} // SQLiteNewMaps()
	
	protected Context getParent() {
		return parent_activity;
	} // getParent()
	
	/**
	 * Deleting first makes the call an overwrite, so the insert normally succeeds. If the insert
	 * still fails and returns -1, an update of the value is tried instead. The result is true when
	 * the insert gave a row id above 0 or the update changed at least one row.
	 */
	protected static boolean saveVariable(SQLiteDatabase db, String llave, String valor) {
		long resultado = 0L;
		
		deleteVariable(db, llave);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLUMN_LLAVE, llave);
		initialValues.put(COLUMN_VALOR, valor);
		
		resultado = db.insert(TABLE_VARIABLES, null, initialValues);
		
		if (resultado == -1) {
			String where = COLUMN_LLAVE + "='" + llave + "'";
			initialValues = new ContentValues();
			initialValues.put(COLUMN_VALOR, valor);
			try {
				resultado = db.update(TABLE_VARIABLES, initialValues, where, null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        } // if

		return (resultado > 0); 			
	} // saveVariable()
	
	protected static void deleteVariable(SQLiteDatabase db, String key) {
        String delete = COLUMN_LLAVE + " = '" + key + "'";
        db.delete(TABLE_VARIABLES, delete, null);
		
	} // deleteVariable()
	
	/**
	 * Each row is prepended, so the text lists rows in reverse cursor order and ends with ", ".
	 * For example, rows (a,1) and then (b,2) give "[b, 2], [a, 1], ". An empty table or any error
	 * gives null.
	 */
	protected static String getAllVariables(SQLiteDatabase db) {
		String resultado = null;
		
		try {
			Cursor cursor = db.query(TABLE_VARIABLES, allColumnsVariables, null, null, null, null, null);
			
			if (cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {
	
				    resultado = "[" + cursor.getString(0) + ", " +
				                        cursor.getString(1) + "], " + (resultado == null ? "" : resultado);
				    cursor.moveToNext();
			    }
		    } // if
			
			cursor.close();				
		} catch (Exception e) {
			resultado = null;
        } // try

		return resultado;
	} // getAllVariables()
	
	/**
	 * Returns the valor column of the matching row, which is index 1 in allColumnsVariables. Null
	 * means the key is absent, its stored value is null, or reading failed.
	 */
	protected static String getVariable(SQLiteDatabase db, String key) {
		String resultado = null;
		
		try {
			String where = COLUMN_LLAVE + " = ?"; 
			String igualdad[] = { key };
			Cursor cursor = db.query(TABLE_VARIABLES, allColumnsVariables, where, igualdad, null, null, null);
			
			if (cursor.moveToFirst()) {
	            try {
				    resultado = cursor.getString(1);

                } catch (Exception e) {
				    e.printStackTrace();
				    resultado = null;
                } // try

            } // if
			
			cursor.close();				
		} catch (Exception e) {
			resultado = null;
        } // try

		return resultado;
	} // getVariable()

} // class
