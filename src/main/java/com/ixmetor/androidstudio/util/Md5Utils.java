/*
 * Computes a file's MD5 as 32 lowercase hex digits and compares it, ignoring case, with an
 * expected hex string. Any algorithm, open or read failure leaves computeMd5 returning null, which
 * verifyMd5 turns into false.
 */
package com.ixmetor.androidstudio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Md5Utils {
    private static String computeMd5(File file) {
        MessageDigest msgdgt;
        FileInputStream fis = null;
        String retMD5 = null;
        byte[] buffer;

        try {
            buffer = new byte[8192];
            int read;

            msgdgt = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);

            // Reads in 8 KB chunks until read returns -1 at end of stream.
            while ((read = fis.read(buffer)) > 0)
                msgdgt.update(buffer, 0, read);
            byte[] md5sum = msgdgt.digest();
            // Signum 1 keeps the number non-negative so toString(16) has no minus sign, but
            // leading zero digits are lost.
            BigInteger bigInteger = new BigInteger(1, md5sum);
            retMD5 = bigInteger.toString(16);
            // Left-pads to 32 characters, so a digest starting with byte 0x0a yields "0a..."
            // rather than "a...".
            retMD5 = String.format(Locale.ENGLISH, "%32s", retMD5).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
            }
        }
        return retMD5;
    }

    public static boolean verifyMd5(String md5Original, File f) {
        String md5New;

        boolean match = false;

        // A null or empty expected value, or a null file, returns false without reading anything.
        if (md5Original == null || md5Original.equals("") || f == null)
            return match;

        md5New = computeMd5(f);

        if (md5New != null && md5New.equalsIgnoreCase(md5Original))
            match = true;

        return match;
    }
}
