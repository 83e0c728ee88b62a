/*
 * Turns two string resources into the plain action that BaseApplication's launch receiver listens
 * for. decode Base64-decodes both values, lowers every char of the encoded one by 7, then XORs it
 * char by char with the key. The result is as long as the key, so the encoded value must be at
 * least that long or charAt throws. getSecret knows only id 1 and returns null for any other.
 */
package at.lordalix.apps.bravia.netflixbuttonchanger;

import android.content.Context;
import android.util.Base64;

public class SecretDecoder {

    public static final String getSecret(Context context, int sharedSecret) {
        String result = null;
        switch (sharedSecret) {
            case 1:
                result = decode(context.getString(R.string.shared_secret), context.getString(R.string.key));
                break;
        }

        return result;
    }

    private static String base64Decode(String encoded) {
        // Bytes become a String in the platform default charset.
        return new String(Base64.decode(encoded, Base64.DEFAULT));
    }

    /**
     * Subtracts i from each char code; with i = 7, 'h' (104) becomes 'a' (97).
     */
    private static String shiftChars(String encoded, int i) {
        StringBuffer stringBuffer = new StringBuffer(encoded.length());
        for (int n = 0; n < encoded.length(); n++) {
            int ch = (int) encoded.charAt(n);
            ch -= i;
            stringBuffer.append((char) ch);
        }
        return stringBuffer.toString();
    }

    public static String decode(String encoded, String privkey) {
        privkey = base64Decode(privkey);
        encoded = shiftChars(base64Decode(encoded), 7);
        return xorStrings(privkey, encoded);
    }

    private static String xorStrings(String keyString, String encrypted) {

        StringBuffer result = new StringBuffer(keyString.length());
        for (int i = 0; i < keyString.length(); i++) {
            char decrypted_char = (char) (keyString.charAt(i) ^
                    encrypted.charAt(i));
            result.append(decrypted_char);
        }

        return result.toString();
    }
}
