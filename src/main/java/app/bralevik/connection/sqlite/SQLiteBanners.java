/*
 * Reads and writes the banners table for HandlerDatabases, using the database handle it passes in.
 * As with auspiciantes, a banner is first upserted by id without its image binary, and foto_bin is
 * set afterwards on the existing row. getAllBanners reads every row back into Banner objects.
 */
package app.bralevik.connection.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.bralevik.entidades.Banner;

import java.util.LinkedList;

public class SQLiteBanners 
{

	protected static final String TABLE_BANNERS = "banners";
	//COLUMNS
	protected static final String COLUMN_BANNERS_ID = "id";
	protected static final String COLUMN_BANNERS_AUSPICIANTE_ID = "contacto_id";
	protected static final String COLUMN_BANNERS_FOTO = "foto";
	protected static final String COLUMN_BANNERS_FOTO_MIME = "foto_mime";
	protected static final String COLUMN_BANNERS_FOTO_BIN = "foto_bin";
	/**
	 * Column list for getAllBanners; contacto_id is the value Banner exposes as its auspiciante
	 * id.
	 */
	protected static String[] allColumnsBanners = { COLUMN_BANNERS_ID, COLUMN_BANNERS_AUSPICIANTE_ID, COLUMN_BANNERS_FOTO, COLUMN_BANNERS_FOTO_MIME, COLUMN_BANNERS_FOTO_BIN };

	//Create Table
	protected static final String DATABASE_CREATE_BANNERS =	"CREATE TABLE IF NOT EXISTS banners(id integer primary key, contacto_id integer, foto integer, foto_mime text, foto_bin text, FOREIGN KEY (contacto_id) REFERENCES auspiciante(id));";

	public static void borrarBannersEliminados(SQLiteDatabase mDataBase, String ids) 
	{
		// Same ids handling as for auspiciantes: one trailing comma is removed, and rows whose ids
		// are outside the list are deleted.
		if(ids!=null && ids.endsWith(","))
			ids = ids.substring(0, ids.length()-1);
			
		String sql = "DELETE FROM banners WHERE id NOT IN (" + ids + ");";
		mDataBase.execSQL(sql);
	}

	
	public static void deleteBanners(SQLiteDatabase mDataBase, Long BannerId) {
		// A null BannerId produces id=null, which deletes nothing.
		mDataBase.execSQL("DELETE FROM banners WHERE id=" + BannerId);
	}


	protected static boolean insertUpdateBannerWithoutImages(SQLiteDatabase mDataBase, Banner banner)
	{
		try
		{
			//intenta actualizar
	        ContentValues values = new ContentValues();
	        values.put(SQLiteBanners.COLUMN_BANNERS_AUSPICIANTE_ID, banner.getAuspicianteId());
	        values.put(SQLiteBanners.COLUMN_BANNERS_FOTO, banner.getFoto());
	        values.put(SQLiteBanners.COLUMN_BANNERS_FOTO_MIME, banner.getFoto_mime());
	        
	        // Update first by id; when no row changes, the banner is inserted with its own id.
	        // foto_bin is never touched here.
	        if (mDataBase.update(TABLE_BANNERS, values, COLUMN_BANNERS_ID + "=" + banner.getId(), null)==0)	        
	        { 
	        	//si no existe, crea
	        	mDataBase.execSQL("insert into "+TABLE_BANNERS+" (" + COLUMN_BANNERS_ID + ", "+ COLUMN_BANNERS_AUSPICIANTE_ID
						+ ", "+ COLUMN_BANNERS_FOTO + ", "+ COLUMN_BANNERS_FOTO_MIME + 
						") values (?, ?, ?, ?)",
						new Object[]{ banner.getId(),
						banner.getAuspicianteId(),
						banner.getFoto(),
						banner.getFoto_mime() });
	        }			
			
			return true;
		}
		catch(Exception ex)
		{
			// Unlike the auspiciante upsert, any failure here is caught and reported as false.
			return false;
		}
		
	}
	
	protected static boolean updateBannerImages(SQLiteDatabase mDataBase, Banner banner)
	{
		try
		{
	        //actualiza el binario de la imagen
	        ContentValues values = new ContentValues();
	        values.put(COLUMN_BANNERS_FOTO_BIN, banner.getFoto_bin());
		    // True only when exactly one row with this id was updated, so the banner must already
		    // exist.
		    return (mDataBase.update(SQLiteBanners.TABLE_BANNERS, values, COLUMN_BANNERS_ID + "=" + banner.getId(), null) == 1);
	        
		}catch(Exception ex) { return false; }
	}
	
	protected static LinkedList<Banner> getAllBanners(SQLiteDatabase mDataBase)
	{
		LinkedList<Banner> retorno = new LinkedList<Banner>();
		
		 // No filter or ORDER BY, so all rows come back in the order SQLite returns them; an empty
		 // table gives an empty list because moveToFirst fails.
		 Cursor cursor = mDataBase.query(SQLiteBanners.TABLE_BANNERS, allColumnsBanners, null, null, null, null, null);
		        
		if (cursor.moveToFirst()) 
		{
			do {
				Banner banner = cursorToBanner(cursor);
				retorno.add(banner);
		    } while (cursor.moveToNext());
		}
		// Make sure to close the cursor
		cursor.close();
		
		return retorno;
	}
	
	private static Banner cursorToBanner(Cursor cursor) 
	{
		Banner banner = new Banner();
		// There is no catch here, so a column missing from the cursor makes the read throw out of
		// getAllBanners.
		banner.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_BANNERS_ID)));
		banner.setAuspicianteId(cursor.getLong(cursor.getColumnIndex(COLUMN_BANNERS_AUSPICIANTE_ID)));
		banner.setFoto(cursor.getString(cursor.getColumnIndex(COLUMN_BANNERS_FOTO)));
		banner.setFoto_mime(cursor.getString(cursor.getColumnIndex(COLUMN_BANNERS_FOTO_MIME)));
		banner.setFoto_bin(cursor.getString(cursor.getColumnIndex(COLUMN_BANNERS_FOTO_BIN)));
		
		return banner;
	}
	
	
}
