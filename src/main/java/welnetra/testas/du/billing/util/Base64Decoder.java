package welnetra.testas.du.billing.util;

import java.util.Base64;

/**
 * Decodes standard Base64 text, such as the public key and the signatures Security checks.
 */
public class Base64Decoder {

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
