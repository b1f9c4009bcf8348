package app.bralevik.newmapsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.bralevik.connection.sqlite.SQLiteNewMaps;
import app.bralevik.entidades.Rubro;

import java.util.LinkedList;

/**
 * Shown while the account is suspended. A background thread polls every 5 s until the "suspendida"
 * variable reads "0", then checks every 60 s until root rubros exist, and only then opens
 * the root SubRubrosActivity.
 */
public class CuentaSuspendida extends Activity {

    private CuentaSuspendida context;
    private boolean continuar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cuenta_suspendida);
        context = this;

        //Inicio un hilo para ver si sigue suspendida la cuenta.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(continuar) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }


                    String variable = MainActivity.handler(context).getVariable(SQLiteNewMaps.LLAVE_SUSPENDIDA);
                    if (variable != null && variable.equals(SQLiteNewMaps.VALOR_HABILITADA)) {
                        LinkedList<Rubro> rubros = MainActivity.handler(context).getRubrosRoot();
                        while(continuar && (rubros == null || rubros.isEmpty())){
                            try{Thread.sleep(60000);
                            }catch(Exception e){}
                             rubros = MainActivity.handler(context).getRubrosRoot();
                        }
                        if (continuar) {
                            Intent intent = new Intent(context, SubRubrosActivity.class);
                            startActivity(intent);
                        }
                        continuar = false;
                    }
                }
            }
        }).start();



    }


    /**
     * Ends the polling of this instance; a new one polls on its own.
     */
    @Override
    protected void onDestroy() {
        continuar = false;
        super.onDestroy();
    }

    /**
     * Back is ignored on purpose, so the user cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
