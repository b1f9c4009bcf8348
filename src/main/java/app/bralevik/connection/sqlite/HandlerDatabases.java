/*
 * Opens the app's SQLite database from a prebuilt file shipped in the assets, copying it into the
 * app's databases directory the first time, and serves reads and writes through one shared handle,
 * mDataBase. The constructor does the setup. If the file already exists it is opened directly.
 * Otherwise older database files are deleted, the asset is copied over an empty file the helper
 * creates, and the copy is opened. Each public accessor first reopens mDataBase when it is null,
 * for example after close(). It then either hands the handle to a per-table helper class or runs
 * its own listing query and turns each cursor row into an entity.
 */
package app.bralevik.connection.sqlite;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import app.bralevik.entidades.Auspiciante;
import app.bralevik.entidades.Banner;
import app.bralevik.entidades.Contacto;
import app.bralevik.entidades.Publicidad;
import app.bralevik.entidades.Rubro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class HandlerDatabases extends SQLiteOpenHelper{

	//The Android's default system path of your application database.
    public static String DB_PATH = "";
 
    /**
     * Used both as the asset name to copy from and as the file name inside DB_PATH, so the asset
     * must carry exactly this name.
     */
    public static final String DATABASE_NAME = "jq_new_maps_v23.db";
 
    /**
     * Passed to SQLiteOpenHelper; when a database opened through the helper stores a lower
     * version, the helper calls onUpgrade.
     */
    public static final int DATABASE_VERSION = 25;
 
    
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public Context mContext;
    /**
     * The single open handle that every accessor shares; null means closed, and each accessor
     * opens it again on demand.
     */
    private SQLiteDatabase mDataBase;
	/**
	 * Created at the end of the constructor, and again by onCreate or onUpgrade if it is still
	 * null.
	 */
	private SQLiteNewMaps databaseNewMaps;
	
    /**
     * Must run before any accessor, because it fixes DB_PATH and puts the database file in place;
     * after it returns, mDataBase is open unless the copy or the open failed.
     */
    public HandlerDatabases(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.mContext = context;

        
        //ruta para api 17 en adelante
        if (Build.VERSION.SDK_INT >= 17) {
        	// Both branches build the app data directory followed by /databases/, for example
        	// /data/data/x becomes /data/data/x/databases/.
        	DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        }
        else
        	DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        
        // Only the file's existence is tested, so an existing file is opened as it is and never
        // copied again.
        if(checkDataBase()){
	        	//si existe, se abre
	        	openDataBase();
        }
        else
        {
	    	System.out.println("Database doesn't exist");
	    	
	    	try {
		    	// Older files are removed before the copy, and a failure here is only printed, so
		    	// it never stops the copy below.
		    	eliminarBasesViejas();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
	    	//si no existe, se crea y se copia la base con los datos iniciales.
	        try {	        	
	        	// createDataBase turns an IOException during the copy into an Error, which this
	        	// catch (Exception) does not catch, so that Error leaves the constructor. Other
	        	// exceptions are printed and leave mDataBase null.
	        	createDataBase();
	        	openDataBase();
	        } catch (Exception e){
	            e.printStackTrace();
	        }
         }

		//instancia las otras bases de datos
		databaseNewMaps = new SQLiteNewMaps(context);
        
    }	
    
	 /**
     * Creates an empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws Exception{
    	
    	// Does nothing when the file is already there.
    	if(!checkDataBase())
        {
        		//abre si existe, sino lo crea vacio
        		this.getReadableDatabase();
        		// getReadableDatabase above makes the helper create the file and its directory.
        		// Closing the helper before the copy leaves no helper connection on the file that
        		// is about to be overwritten.
        		this.close();
        		try
        		{
        			//copia la base de datos
        			copyDataBase();
        		} 
        		catch (IOException e)
        		{
        			// Error is not an Exception, so callers that catch Exception do not stop this
        			// one.
        			throw new Error("ErrorCopyingDataBase");
        		}
        }
    }
	
    //Copia la base de datos
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
     
        // Path to the just created empty db
        String outFileName = DB_PATH + DATABASE_NAME;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        try {
            // Copies in 8192-byte chunks: a 20000-byte asset is written as 8192, 8192 and 3616
            // bytes, after which read returns -1 and the loop ends.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = myInput.read(buffer))>0)
            {
            	myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
        } finally {
            //Close the streams
            myOutput.close();
            // The streams are closed in finally, so they are released even when a read or write
            // throws, and that exception still reaches createDataBase.
            myInput.close();
        }
     }
    
    @Override
	public synchronized void close() 
	{
		// Closes the handle opened by openDataBase and sets it to null so the next accessor
		// reopens it, then lets the helper close its own handle.
		if(mDataBase != null)
			mDataBase.close();
		mDataBase = null;
		super.close();
	}
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		try
        {
        	// The helper calls this when it creates a new database. The asset is copied only if no
        	// file exists at DB_PATH yet, and any failure is printed rather than thrown.
        	if(!checkDataBase())
            {          		
          		//copia la base de datos 
          		copyDataBase();
          		openDataBase();
            }         
        }
        catch (Exception e) 
        {
			e.printStackTrace();
        }
		
		if (databaseNewMaps == null){
			databaseNewMaps = new SQLiteNewMaps(mContext);
		}

	}
	
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (databaseNewMaps == null)
			databaseNewMaps = new SQLiteNewMaps(mContext);
    	
        // No schema change is made here; the helper's handle is kept as mDataBase so the accessors
        // use it instead of opening another one.
        this.mDataBase = db;
    }
    
    public LinkedList<Rubro> getRubrosRoot()
    {
    	// This null check followed by openDataBase, repeated in every accessor, opens the file
    	// lazily; the open handle is then passed to a static method of the table's class.
    	if(mDataBase == null)
    		openDataBase();
    	return SQLiteRubros.getRubrosRoot(mDataBase);
    }
    
    public LinkedList<Banner> getAllBanners(){
		if(mDataBase == null)
			openDataBase();
		return SQLiteBanners.getAllBanners(mDataBase);
	}

	//SQLiteNewMaps
	public boolean saveVariable(String key, String value)
    {
    	if(mDataBase == null)
    		openDataBase();
    	// Goes through the static SQLiteNewMaps.saveVariable with the shared handle, not through
    	// the databaseNewMaps instance.
    	return SQLiteNewMaps.saveVariable(mDataBase, key, value);
    }

    //SQLiteNewMaps
    public String getVariable(String key)
    {
    	if(mDataBase == null)
    		openDataBase();
    	return SQLiteNewMaps.getVariable(mDataBase, key);
    }
    
    //RUBROS
    public Rubro getRubro(Long RubroId)
    {
    	if(mDataBase == null)
    		openDataBase();
    	return SQLiteRubros.getRubro(mDataBase, RubroId);
    }
    
  //RUBROS
    public LinkedList<Rubro> getRubrosByParentID(Long RubroId)
    {
    	if(mDataBase == null)
    		openDataBase();
    	return SQLiteRubros.getRubrosByParentID(mDataBase, RubroId);
    }
    
	public boolean insertUpdateRubro(Rubro rubro) 
	{
		if(mDataBase == null)
    		openDataBase();
    	return SQLiteRubros.insertUpdateRubro(mDataBase, rubro);
	}
	
	public void borrarRubrosEliminados(String ids)
	{
		if(mDataBase == null)
    		openDataBase();
		SQLiteRubros.borrarRubrosEliminados(mDataBase, ids);
	}
	
	//AUSPICIANTES
	public void borrarAuspiciantesEliminados(String ids)
	{
		if(mDataBase == null)
    		openDataBase();
		// Removes every auspiciante row whose id is not in the comma-separated ids list.
		SQLiteAuspiciantes.borrarAuspiciantesEliminados(mDataBase, ids);
	}
	
    public Auspiciante getAuspiciante(Long AuspicianteId)
    {
    	if(mDataBase == null)
    		openDataBase();
    	// The Long id is unboxed into the helper's long parameter, so a null id throws
    	// NullPointerException.
    	return SQLiteAuspiciantes.getAuspiciante(mDataBase, AuspicianteId);
    }
    
	//CONTACTOS
    public void borrarContactosEliminados(String ids)
    {
    	if(mDataBase == null)
    		openDataBase();
    	SQLiteContactos.borrarContactosEliminados(mDataBase, ids);
    }

    public Contacto getContacto(Long ContactoId)
    {
    	if(mDataBase == null)
    		openDataBase();
    	return SQLiteContactos.getContacto(mDataBase, ContactoId);
    }
    
    public boolean insertUpdateContacto(Contacto contact)
    {
    	if(mDataBase == null)
    		openDataBase();
    	return SQLiteContactos.insertUpdateContacto(mDataBase, contact);
    }
    

    public boolean insertUpdateAuspicianteWithoutImages(Auspiciante auspiciante)
    {
    	if(mDataBase == null)
    		openDataBase();
    	// Writes every column except the image binary; updateAuspicianteImages stores that binary
    	// afterwards and only succeeds once the row exists.
    	return SQLiteAuspiciantes.insertUpdateAuspicianteWithoutImages(mDataBase, auspiciante);
    }
    
    public boolean updateAuspicianteImages(Auspiciante auspiciante)
    {
    	if(mDataBase == null)
    		openDataBase();
    	return SQLiteAuspiciantes.updateAuspicianteImages(mDataBase, auspiciante);
    }
    
    //PUBLICIDADES


    public void borrarPublicidadesEliminadas(String ids)
    {
    	if(mDataBase == null)
    		openDataBase();
    	SQLitePublicidades.borrarPublicidadesEliminados(mDataBase, ids);
    }

    public boolean insertUpdatePublicidad(Publicidad publicidad)
    {
    	if(mDataBase == null)
    		openDataBase();
    	return SQLitePublicidades.insertUpdatePublicidad(mDataBase, publicidad);
    }
    
	public void borrarBannersEliminados(String ids) 
	{
		if(mDataBase == null)
    		openDataBase();
		SQLiteBanners.borrarBannersEliminados(mDataBase, ids);
	}

	public boolean insertUpdateBannerWithoutImages(Banner banner) 
	{
		if(mDataBase == null)
    		openDataBase();
		// Same two-step save as for auspiciantes: this call upserts the banner row, and
		// updateBannerImages then fills foto_bin on it.
		return SQLiteBanners.insertUpdateBannerWithoutImages(mDataBase, banner);
	}
	

	public boolean updateBannerImages(Banner banner) 
	{
		if(mDataBase == null)
    		openDataBase();
		return SQLiteBanners.updateBannerImages(mDataBase, banner);
	}
/*
 * LISTADOS
 */

	//SQLitePublicidades
	public LinkedList<Publicidad> getAllPublicidades()
    {
    	if(mDataBase == null)
    		openDataBase();
    	
    	LinkedList<Publicidad> retorno = new LinkedList<Publicidad>();
    	
    	String selectQuery = "SELECT * FROM publicidades";
    	
		Cursor res = mDataBase.rawQuery(selectQuery, null);
        
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        res.moveToFirst();
        while (!res.isAfterLast()) 
        {
        	Publicidad publicidad = SQLitePublicidades.cursorToPublicidad(res);
        	retorno.add(publicidad);
        	res.moveToNext();
        }
        // The cursor is closed before returning; the list holds mapped objects, not cursor rows.
        res.close();
        return retorno;
    }
    
	//SQLiteContactos
	public LinkedList<Contacto> getAllContactos()
    {
    	if(mDataBase == null)
    		openDataBase();
    	
    	LinkedList<Contacto> retorno = new LinkedList<Contacto>();
    	
    	String selectQuery = "SELECT * FROM contacto";
    	
		Cursor res = mDataBase.rawQuery(selectQuery, null);
        
        res.moveToFirst();
        while (!res.isAfterLast()) 
        {
        	Contacto contact = SQLiteContactos.cursorToContacto(res);
        	retorno.add(contact);
        	res.moveToNext();
        }
        res.close();

        return retorno;
    }
	
	
	private Location getLastKnownLocation(Activity activity) {		
        
		
		// The permission request is asynchronous, so the check below sees the permission as it was
		// before the user answers; 1 is the request code the activity receives with the answer.
		ActivityCompat.requestPermissions(activity,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				1);
		
		if (
				ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			

			LocationManager locationManager = (LocationManager)activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			// Only enabled providers are asked for their last fix.
			List<String> providers = locationManager.getProviders(true);
			Location bestLocation = null;
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location == null) {
					continue;
				}
				// A smaller accuracy value means a tighter radius, so a 20 m fix replaces a 50 m
				// one. Providers without a fix are skipped, and the result stays null when none
				// has one.
				if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
					bestLocation = location;
				}
			}
			return bestLocation;
		}
		//se debería mostrar qué es un pedido muy importante de permisos...
		Toast.makeText(activity, "No se han definido los permisos necesarios.", Toast.LENGTH_LONG).show();
		// Without the permission, a message is shown and null is returned.
		return null;
	}
	
	
	public LinkedList<Contacto> getContactoByIdRubro(Activity activity, Long IdRubro){
		if(mDataBase == null)
    		openDataBase();

		String selectQuery = "";

		// IdRubro is written into the SQL text, and a null id gives null = publicidades.rubro_id,
		// which matches no row. A contact with several publicidades in this rubro appears once per
		// such row, ordered by publicidades.orden and then razonSocial.
		selectQuery =	"SELECT " +
				"contacto.* " +
				"FROM contacto, publicidades WHERE contacto.id = publicidades.contacto_id AND " +
				IdRubro + " = publicidades.rubro_id " +
				"ORDER BY publicidades.orden, contacto.razonSocial";


        LinkedList<Contacto> retorno = new LinkedList<Contacto>();
		Cursor res = mDataBase.rawQuery(selectQuery,null);

        res.moveToFirst();
        while (!res.isAfterLast()) 
        {
        	Contacto contact = SQLiteContactos.cursorToContacto(res);
        	retorno.add(contact);
        	res.moveToNext();
        }
        res.close();
        

        return retorno;
	}
	
	
	public LinkedList<Contacto> getContactoByDescripcionWithRubro(String filtro)
	{
		if(mDataBase == null)
    		openDataBase();
		
		// Joins each contact with its publicidades and keeps only contacts whose publicidad has a
		// rubro and whose razonSocial contains filtro; GROUP BY contacto.id returns each such
		// contact once.
		String selectQuery = "SELECT contacto.* " +
			    	"FROM contacto, publicidades WHERE " +
			    	"contacto.id = publicidades.contacto_id AND " +
			    	"publicidades.rubro_id is not null AND " +
			    	"contacto.razonSocial like ? " +
			        "GROUP BY contacto.id " +
			        "ORDER BY publicidades.orden, contacto.razonSocial";
        LinkedList<Contacto> retorno = new LinkedList<Contacto>();
		// filtro is bound, not concatenated: pan becomes %pan% and matches any razonSocial that
		// contains pan, and SQLite's LIKE ignores case for ASCII letters.
		Cursor res = mDataBase.rawQuery(selectQuery, new String[]{"%" + filtro + "%"});

        res.moveToFirst();
        while (!res.isAfterLast()) 
        {
        	Contacto contact = SQLiteContactos.cursorToContacto(res);
        	retorno.add(contact);
        	res.moveToNext();
        }
        res.close();

        return retorno;
	}
	
	public LinkedList<Contacto> getContactoByIdRubroAndDescription(Long RubroId, String filtro)
	{
		if(mDataBase == null)
    		openDataBase();
		
		String selectQuery = "";
		
		
		// -1 means no rubro restriction. RubroId is a Long that is unboxed for this comparison, so
		// a null id throws NullPointerException.
		if(RubroId!=-1)
		{
			selectQuery = 	"SELECT " +
		    		"contacto.* " +
			    	"FROM contacto, publicidades WHERE " +
			    	"contacto.id = publicidades.contacto_id AND " +
			    	RubroId + " = publicidades.rubro_id AND " +
			    	"contacto.razonSocial like ?;";
		}
		else
		{
			// Neither branch groups or orders, so a contact appears once per matching publicidad,
			// in whatever order SQLite returns.
			selectQuery = 	"SELECT " +
		    		"contacto.* " +
		    		"FROM contacto, publicidades WHERE contacto.id = publicidades.contacto_id AND contacto.razonSocial like ?;";
		}
		
        LinkedList<Contacto> retorno = new LinkedList<Contacto>();
		Cursor res = mDataBase.rawQuery(selectQuery, new String[]{"%" + filtro + "%"});

        res.moveToFirst();
        while (!res.isAfterLast()) 
        {
        	Contacto contact = SQLiteContactos.cursorToContacto(res);
        	retorno.add(contact);
        	res.moveToNext();
        }
        res.close();

        return retorno;
	}
	
    /**
	 * Check if the database already exist to avoid re-copy 
	 * @return boolean
	 */
	private boolean checkDataBase() 
	{
		File dbFile = new File(DB_PATH + DATABASE_NAME);
        return dbFile.exists();
	}

	private boolean openDataBase() throws SQLException 
    { 
    	//Open the database
        String myPath = DB_PATH + DATABASE_NAME;
        // CREATE_IF_NECESSARY makes a missing file be created empty instead of failing, so later
        // queries on that file find none of the tables.
        mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return mDataBase != null;
    }
	
	private void eliminarBasesViejas()
	{
		// Each name is tried on its own, so a missing file or a failed delete does not stop the
		// others.
		eliminar_base(DB_PATH + "jq_newmaps.db");
		eliminar_base(DB_PATH + "jq_new_maps_v16.db");
		eliminar_base(DB_PATH + "jq_new_maps_v17.db");
		eliminar_base(DB_PATH + "jq_new_maps_v18.db");
		eliminar_base(DB_PATH + "jq_new_maps_v19.db");
		eliminar_base(DB_PATH + "jq_new_maps_v20.db");
		eliminar_base(DB_PATH + "jq_new_maps_v21.db");
		eliminar_base(DB_PATH + "jq_new_maps_v22.db");
	}
	
    private boolean eliminar_base(String ruta_db_dir)
	{
		try
		{
			File f;
		    f = new File(ruta_db_dir);

		    // Returns true only when the file existed and was deleted; a missing file or any
		    // exception gives false.
		    if(f.exists())
		    {
			    return f.delete();
		    }
		}
		catch(Exception ex){}
		
		return false;
	}
}
