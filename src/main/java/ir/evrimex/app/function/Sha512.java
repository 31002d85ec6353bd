/*
 * Hashes text with SHA-512 into 128 lowercase hex characters.
 */
package ir.evrimex.app.function;

import java.security.MessageDigest;

public class Sha512 {

    /** Lowercase hex SHA-512 of the text's UTF-8 bytes. */
    public static String encryptPassword(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros and prints a negative byte unsigned, so 5 gives "05" and -1
        // gives "ff".
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
