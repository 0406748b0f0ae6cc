/*
 * encrypt XORs the text, then Base64-encodes its default-charset bytes; decrypt runs the same
 * steps in reverse, so round trips rely on the same charset.
 */
package com.tellato.gallery_library.helpers;

import android.util.Base64;

/**
 * XOR с фиксированным ключом плюс Base64.
 */
public class Pass {

    public static String encrypt(String source) {
        String enc = Password.encryptDecrypt(source);
        return Base64.encodeToString(enc.getBytes(), Base64.DEFAULT);
    }

    public static String decrypt(String encrypted) {
        byte[] decr = Base64.decode(encrypted, Base64.DEFAULT);
        String decrString = new String(decr);
        return Password.encryptDecrypt(decrString);
    }

    public static class Password {
        public static String encryptDecrypt(String source) {
            // Index 7 uses key[7 % 6] = key[1]; XOR twice with one key restores the input, so one
            // method serves both directions.
            final char[] key = {'K', 'E', 'Y', 'K', 'E', 'Y'};
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                output.append((char) (source.charAt(i) ^ key[i % key.length]));
            }
            return output.toString();
        }
    }
}
