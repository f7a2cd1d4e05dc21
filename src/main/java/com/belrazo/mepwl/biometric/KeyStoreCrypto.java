/*
 * Builds AES/CBC/PKCS7 ciphers backed by a single Android Keystore key that needs user
 * authentication, and wraps them as BiometricPrompt or FingerprintManager crypto objects.
 * createCipher loads the key, creating it on first use, then initialises the cipher. Encryption
 * lets the keystore choose the IV, while decryption needs the IV saved from the matching
 * encryption. If the key is permanently invalidated, its entry is deleted before the exception is
 * rethrown, so the next call generates a new key.
 */
package com.belrazo.mepwl.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

public class KeyStoreCrypto {
    final KeyStore keyStore;

    /**
     * The keystore must be loaded, with a null parameter for AndroidKeyStore, before entries can
     * be queried. Failures surface as exceptions from the constructor.
     */
    public KeyStoreCrypto() throws Exception {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    /**
     * With user authentication required, the resulting cipher works only after the user
     * authenticates, so it is passed to a biometric prompt as a CryptoObject.
     */
    void createKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("se_key_name",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build();

        keyGenerator.init(keyGenParameterSpec);

        keyGenerator.generateKey();
    }

    Key loadKey() throws Exception {
        if (!keyStore.isKeyEntry("se_key_name")) {
            createKey();
        }
        return keyStore.getKey("se_key_name", null);
    }

    /**
     * The argument order differs from createFingerprintCryptoObject: iv comes first, then mode.
     */
    public BiometricPrompt.CryptoObject createBiometricCryptoObject(byte[] iv, int mode) throws Exception {
        Cipher cipher = createCipher(mode, iv);
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public FingerprintManager.CryptoObject createFingerprintCryptoObject(int mode, byte[] iv) throws Exception {
        Cipher cipher = createCipher(mode, iv);
        return new FingerprintManager.CryptoObject(cipher);
    }

    /**
     * In encrypt mode iv is ignored and the cipher generates its own, which the caller must read
     * from the cipher to decrypt later. In any other mode iv must be that stored value.
     */
    public Cipher createCipher(int mode, byte[] iv) throws Exception {
        Key key = loadKey();
        Cipher cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/" +
                        KeyProperties.BLOCK_MODE_CBC + "/" +
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
        );
        try {
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);
            } else {
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                cipher.init(mode, key, ivSpec);
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            keyStore.deleteEntry("se_key_name"); // delete the invalidated key
            // Rethrown so the caller learns that data encrypted under the old key can no longer be
            // decrypted.
            throw e;
        }

        return cipher;
    }
}
