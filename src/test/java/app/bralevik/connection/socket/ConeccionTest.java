package app.bralevik.connection.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConeccionTest {

    private static final String CUERPO = "{\"correcto\":true,\"tipoConsulta\":110,\"resultado\":[104]}";

    /** Answers each request with the body, once Base64-encoded and once as it is. */
    @Test
    public void leeLaRespuestaCodificadaYTambienLaQueVieneSinCodificar() throws Exception {
        try (ServerSocket servidor = new ServerSocket()) {
            servidor.setReuseAddress(true);
            servidor.bind(new InetSocketAddress("127.0.0.1", InterfaceConeccion.puertoServer));
            Thread atender = new Thread(() -> {
                try (Socket s = servidor.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    String codificado = Base64.getEncoder().encodeToString(CUERPO.getBytes(StandardCharsets.UTF_8));
                    for (String cuerpo : new String[]{codificado, CUERPO}) {
                        in.read(new byte[4096]);
                        out.write((String.format("%010d", cuerpo.length()) + cuerpo).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                    in.read();
                } catch (Exception e) {
                    // the test closes the server
                }
            });
            atender.start();

            assertTrue(Coneccion.conectar());
            assertTrue(Coneccion.enviarConsulta(Protocolo.armarConsulta(null, 110)));
            assertEquals(CUERPO, Coneccion.recibirRespuesta());
            assertTrue(Coneccion.enviarConsulta(Protocolo.armarConsulta(null, 110)));
            assertEquals(CUERPO, Coneccion.recibirRespuesta());
        }
    }
}
