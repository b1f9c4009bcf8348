/*
 * Reads and writes rows of the auspiciante table for HandlerDatabases, which passes its open
 * database handle to each static method. A sponsor is saved in two steps.
 * insertUpdateAuspicianteWithoutImages upserts the text columns by id, then
 * updateAuspicianteImages stores fotoPortada_bin on that existing row. The activo flag is stored
 * as SQLiteNewMaps.VERDADERO or FALSO, and cursorToAuspiciante maps it back to a boolean.
 */
package app.bralevik.connection.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bralevik.entidades.Auspiciante;

public class SQLiteAuspiciantes 
{


    protected static final String TABLE_AUSPICIANTES = "auspiciante";
    //COLUMNS
    public static final String COLUMN_AUSPICIANTES_ID = "id";
    public static final String COLUMN_AUSPICIANTES_REVIEW = "review";
    public static final String COLUMN_AUSPICIANTES_FOTO_PORTADA = "fotoPortada";
    public static final String COLUMN_AUSPICIANTES_FOTO_PORTADA_BIN = "fotoPortada_bin";
    public static final String COLUMN_AUSPICIANTES_FOTO_PORTADA_MIME = "fotoPortada_mime";
    public static final String COLUMN_AUSPICIANTES_APP_TEXT = "app_text";
    public static final String COLUMN_AUSPICIANTES_FECHAALTA = "fechaAlta";
    public static final String COLUMN_AUSPICIANTES_FECHAMODIFICACION = "fechaModificacion";
    public static final String COLUMN_AUSPICIANTES_ACTIVA = "activo";
    /**
     * Column list for the query in getAuspiciante; cursorToAuspiciante reads each of these by
     * name.
     */
    private static String[] allColumnsAuspiciantes = { COLUMN_AUSPICIANTES_ID, COLUMN_AUSPICIANTES_REVIEW, COLUMN_AUSPICIANTES_FOTO_PORTADA, COLUMN_AUSPICIANTES_FOTO_PORTADA_BIN,
            COLUMN_AUSPICIANTES_FOTO_PORTADA_MIME, COLUMN_AUSPICIANTES_APP_TEXT, COLUMN_AUSPICIANTES_FECHAALTA, COLUMN_AUSPICIANTES_FECHAMODIFICACION,
            COLUMN_AUSPICIANTES_ACTIVA };
       
	// Create table Auspiciante
    protected static final String DATABASE_CREATE_AUSPICIANTES =  "CREATE TABLE IF NOT EXISTS auspiciante(" +
            "id integer primary key, " +
            "review text, " +
            "fotoPortada text, " +
            "fotoPortada_bin text, " +
            "fotoPortada_mime text, " +
            "app_text text, " +
            "fechaAlta date, " +
            "fechaModificacion date not null, " +
            "activo integer not null" +
        	");";
	

	public static void borrarAuspiciantesEliminados(SQLiteDatabase mDataBase, String ids) 
	{
		// One trailing comma is dropped: 3,7,9, becomes 3,7,9, and the statement deletes every row
		// whose id is not 3, 7 or 9. A null list is written as the text null, and id NOT IN (null)
		// matches no row.
		if(ids!=null && ids.endsWith(","))
			ids = ids.substring(0, ids.length()-1);
			
		String sql = "DELETE FROM auspiciante WHERE id NOT IN (" + ids + ");";
		mDataBase.execSQL(sql);
	}
    

	

	
	protected static boolean insertUpdateAuspicianteWithoutImages(SQLiteDatabase mDataBase, Auspiciante auspiciante)
	{
		String review = auspiciante.getReview();
		String app_text = auspiciante.getApp_text();
		String fotoPortada = auspiciante.getFotoPortada();
		String fotoPortada_mime = auspiciante.getFoto_mime();
		String fechaAlta = auspiciante.getFechaAlta();
		String fechaModificacion = auspiciante.getFechaModificacion();
		boolean activa = auspiciante.getActiva();
		
		// activo starts as FALSO and becomes VERDADERO only when the entity is active.
		Long activa_bd = SQLiteNewMaps.FALSO;
		
		if(activa)
			activa_bd = SQLiteNewMaps.VERDADERO;
		
			//intenta actualizar
	        ContentValues values = new ContentValues();
	        values.put(COLUMN_AUSPICIANTES_REVIEW, review);
	        values.put(COLUMN_AUSPICIANTES_FOTO_PORTADA, fotoPortada);
	        values.put(COLUMN_AUSPICIANTES_FOTO_PORTADA_MIME, fotoPortada_mime);
	        values.put(COLUMN_AUSPICIANTES_APP_TEXT, app_text);
	        values.put(COLUMN_AUSPICIANTES_FECHAALTA, fechaAlta);
	        values.put(COLUMN_AUSPICIANTES_FECHAMODIFICACION, fechaModificacion);
	        values.put(COLUMN_AUSPICIANTES_ACTIVA, activa_bd);
	        
	        // The update is tried first, by id. When 0 rows change, no row has this id, so the
	        // insert below adds it with the same id. fotoPortada_bin is left out of both
	        // statements, so an update keeps the stored image binary.
	        if (mDataBase.update(TABLE_AUSPICIANTES, values, COLUMN_AUSPICIANTES_ID + "=" + auspiciante.getId(), null)==0)
	        { 
	        	//si no existe, crea
	        	mDataBase.execSQL(
	        	        "insert into "+TABLE_AUSPICIANTES+" ("+
	        	        COLUMN_AUSPICIANTES_ID  + ", " + COLUMN_AUSPICIANTES_REVIEW  + ", " + COLUMN_AUSPICIANTES_FOTO_PORTADA + ", " + COLUMN_AUSPICIANTES_FOTO_PORTADA_MIME  + ", " +
	        	        COLUMN_AUSPICIANTES_APP_TEXT + ", " + COLUMN_AUSPICIANTES_FECHAALTA  + ", " + COLUMN_AUSPICIANTES_FECHAMODIFICACION  + ", " +
	        	        COLUMN_AUSPICIANTES_ACTIVA + ") " +
	        	        "values (?, ?, ?, ?, ?, ?, ?, ?);",
	        	        new Object[]{ auspiciante.getId(), review, fotoPortada, fotoPortada_mime,
	        	        app_text, fechaAlta, fechaModificacion,
	        	        activa_bd });
	        }			
	        
			// Always true; SQL failures are not caught here and reach the caller as exceptions.
			return true;
	}
	
	protected static boolean updateAuspicianteImages(SQLiteDatabase mDataBase, Auspiciante auspiciante)
	{
		
		try{
	        //actualiza el binario de la imagen
        	ContentValues values = new ContentValues();
	        // Only this column is written, on the row with the entity's id.
	        values.put(COLUMN_AUSPICIANTES_FOTO_PORTADA_BIN, auspiciante.getFoto_bin());
	        
	        // True only when exactly one row matched. A missing row, for example before the upsert
	        // has run, or any exception gives false.
	        return (mDataBase.update(SQLiteAuspiciantes.TABLE_AUSPICIANTES, values, SQLiteAuspiciantes.COLUMN_AUSPICIANTES_ID + "=" + auspiciante.getId(), null) == 1);
	        
        }catch(Exception ex) { return false; }
	}
	

	protected static Auspiciante getAuspiciante(SQLiteDatabase mDataBase, long auspicianteId) {
		
		Auspiciante auspiciante = null;
	    
	    String where = COLUMN_AUSPICIANTES_ID + "=" + auspicianteId;
	    // id is the primary key, so at most one row comes back. The loop keeps the last row read,
	    // and null is returned when none matches.
	    Cursor cursor = mDataBase.query(SQLiteAuspiciantes.TABLE_AUSPICIANTES, allColumnsAuspiciantes, where, null, null, null, null);
	    
	    if (cursor.moveToFirst()) {
	    	do {
	    		auspiciante = cursorToAuspiciante(cursor);
	    	} while (cursor.moveToNext());
	    }
	    cursor.close();
	    return auspiciante;
	}
	

	public static Auspiciante cursorToAuspiciante(Cursor cursor) 
	{
		try
		{
			Auspiciante auspiciante = new Auspiciante();
			// Columns are looked up by name, so the cursor must contain all of them; a missing one
			// makes the read throw, and the catch turns that into null.
			auspiciante.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_AUSPICIANTES_ID)));
			auspiciante.setReview(cursor.getString(cursor.getColumnIndex(COLUMN_AUSPICIANTES_REVIEW)));
			auspiciante.setFotoPortada(cursor.getString(cursor.getColumnIndex(COLUMN_AUSPICIANTES_FOTO_PORTADA)));
			auspiciante.setFoto_bin(cursor.getString(cursor.getColumnIndex(COLUMN_AUSPICIANTES_FOTO_PORTADA_BIN)));
			auspiciante.setFoto_mime(cursor.getString(cursor.getColumnIndex(COLUMN_AUSPICIANTES_FOTO_PORTADA_MIME)));
			auspiciante.setApp_text(cursor.getString(cursor.getColumnIndex(COLUMN_AUSPICIANTES_APP_TEXT)));
			auspiciante.setFechaAlta(cursor.getString(cursor.getColumnIndex(COLUMN_AUSPICIANTES_FECHAALTA)));
			auspiciante.setFechaModificacion(cursor.getString(cursor.getColumnIndex(COLUMN_AUSPICIANTES_FECHAMODIFICACION)));
			
			boolean activa = false;
			long activo = cursor.getLong(cursor.getColumnIndex(COLUMN_AUSPICIANTES_ACTIVA));
			// Only the exact VERDADERO value reads as active; FALSO or any other number gives
			// false.
			if(activo == SQLiteNewMaps.VERDADERO.longValue())
				activa = true;
			
			auspiciante.setActiva(activa);
			
			return auspiciante;
		}
		catch(Exception ex)
		{
			ex.getMessage();
			return null;
		}
		
	}
    
    
    
    
}
