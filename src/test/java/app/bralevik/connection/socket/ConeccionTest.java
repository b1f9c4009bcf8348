package app.bralevik.connection.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
            // Reuse is set before bind so that each test can bind the same fixed port again right
            // after the previous test closed it, while the old connection may still be in
            // TIME_WAIT.
            servidor.setReuseAddress(true);
            servidor.bind(new InetSocketAddress("127.0.0.1", InterfaceConeccion.puertoServer));
            Thread atender = new Thread(() -> {
                try (Socket s = servidor.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    String codificado = Base64.getEncoder().encodeToString(CUERPO.getBytes(StandardCharsets.UTF_8));
                    for (String cuerpo : new String[]{codificado, CUERPO}) {
                        in.read(new byte[4096]);
                        // The prefix counts characters, which equal bytes here since the body is
                        // ASCII. The 54-character plain body goes out as "0000000054" followed by
                        // the body. Its Base64 form, 72 characters for 54 bytes, goes out as
                        // "0000000072" followed by that text.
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

    /** The server resets the connection and stops listening: the send reconnects once and fails. */
    @Test
    public void envioAUnServidorQueCerroLaConexionTerminaEnFalso() throws Exception {
        Thread atender;
        // Holds the server thread until conectar has succeeded, so the reset hits an established
        // connection.
        CountDownLatch conectado = new CountDownLatch(1);
        try (ServerSocket servidor = new ServerSocket()) {
            servidor.setReuseAddress(true);
            servidor.bind(new InetSocketAddress("127.0.0.1", InterfaceConeccion.puertoServer));
            atender = new Thread(() -> {
                try (Socket s = servidor.accept()) {
                    conectado.await();
                    // Linger on with a zero timeout makes the close at the end of this try abort
                    // the connection with a TCP reset instead of an orderly close.
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    // the test closes the server
                }
            });
            atender.start();
            assertTrue(Coneccion.conectar());
            conectado.countDown();
            // Joining first sends the reset before the try closes the ServerSocket, so at the send
            // below nothing listens on the port to reconnect to.
            atender.join();
        }
        // A FutureTask on a daemon thread lets get give up after ten seconds with a
        // TimeoutException, failing the test, and a send that never returns cannot keep the JVM
        // alive.
        FutureTask<Boolean> envio = new FutureTask<>(() -> Coneccion.enviarConsulta(Protocolo.armarConsulta(null, 110)));
        Thread enviar = new Thread(envio);
        enviar.setDaemon(true);
        enviar.start();
        assertFalse(envio.get(10, TimeUnit.SECONDS));
    }
}
