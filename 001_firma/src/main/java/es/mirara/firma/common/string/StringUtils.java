package es.mirara.firma.common.string;

import java.nio.charset.Charset;

/**
 * <p>Utilidades para el tratamiento de cadenas.</p>
 */
public abstract class StringUtils {

    /**
     * Codificacion usada para pasar texto a bytes.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Devuelve los bytes del texto en UTF-8, por ejemplo los de un
     * contenido codificado en Base64 antes de decodificarlo.
     * @param text Texto a convertir.
     * @return Los bytes del texto.
     */
    public static byte[] getBytes(String text) {
        // Always UTF-8, not the platform default, so the bytes do not depend on the JVM; a null
        // text throws NullPointerException.
        return text.getBytes(UTF8);
    }

}
