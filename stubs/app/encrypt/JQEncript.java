package encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the server's response codec, which can't be had here: it decodes what the
 * stand-in server in stubs/server sends, Base64 of the UTF-8 JSON, and throws on anything else,
 * so Coneccion falls back to the raw body.
 */
public class JQEncript {

    public static String Desencriptar(String datos) {
        return new String(Base64.getDecoder().decode(datos.trim()), StandardCharsets.UTF_8);
    }
}
