package tw.gov.alvavo.tfd.protector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the form key of APP31Y (MSGTEXT1 "key^iv"): callers pass the IV half first, then the key half.
 */
public class AESUtil {

    public static byte[] encryptAES(byte[] ivBytes, byte[] keyBytes, byte[] textBytes) throws Exception {
        return doAES(Cipher.ENCRYPT_MODE, ivBytes, keyBytes, textBytes);
    }

    public static byte[] decryptAES(byte[] ivBytes, byte[] keyBytes, byte[] textBytes) throws Exception {
        return doAES(Cipher.DECRYPT_MODE, ivBytes, keyBytes, textBytes);
    }

    private static byte[] doAES(int mode, byte[] ivBytes, byte[] keyBytes, byte[] textBytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher.doFinal(textBytes);
    }
}
