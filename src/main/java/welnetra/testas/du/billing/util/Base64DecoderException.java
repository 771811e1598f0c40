package welnetra.testas.du.billing.util;

/**
 * Thrown by Base64Decoder when its input is not valid Base64 text.
 */
public class Base64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    public Base64DecoderException(String message) {
        super(message);
    }
}
