/*
 * Turns a string into Base64 text and back using AES-GCM under one key kept in the Android
 * Keystore under a fixed alias. Both encrypt and decrypt get the key through getSecretKey, which
 * creates it if the alias is missing, so either call may come first. The IV is stored at the front
 * of the output, so decrypt reads it back from the first 12 bytes.
 */
package tw.gov.alvavo.tfd.protector;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts a String (the form key kept through SharedPreferencesHelper) with an AES key that is
 * generated and held in the Android Keystore. The result is Base64 of the 12-byte GCM IV followed by the cipher text.
 */
public class KeyStoreHelper {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS = "tw.gov.alvavo.tfd.protector.formkey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The output buffer is sized IV_LENGTH plus the cipher text, so this must equal the length of
     * the IV the cipher generates.
     */
    private static final int IV_LENGTH = 12;

    public KeyStoreHelper(Context context, SharedPreferencesHelper preferencesHelper) {
    }

    public String encrypt(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is given here, so the cipher picks a fresh random one on each call and getIV
        // returns it.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        // For example, "abc" gives 3 bytes of cipher text plus a 16-byte tag, which is 19 bytes.
        // With the IV the buffer is 31 bytes, and Base64 turns that into 44 characters.
        return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(cipher.getIV()).put(cipherText).array(), Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The 128-bit tag length matches the default used on the encrypt side. The IV is read from
        // bytes 0 to 11 of the decoded data.
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // doFinal throws if the tag does not check out, for example when the data was altered or a
        // different key was used.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }

    private SecretKey getSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Keystore must be loaded before it can be looked up; AndroidKeyStore takes no stream
        // or password.
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return (SecretKey) keyStore.getKey(ALIAS, null);
        }
        // The key is only made when the alias is absent. It is limited to GCM with no padding,
        // which matches TRANSFORMATION.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return keyGenerator.generateKey();
    }
}
