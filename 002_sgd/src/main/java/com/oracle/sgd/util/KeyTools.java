/*
 * Static helpers for loading a KeyStore of a given type from a file path, and for reading a small
 * password file into a char array that can be passed as the passwd argument of loadKeyStore.
 */
package com.oracle.sgd.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Loads a java.security.KeyStore object from an external file.
 *
 */
public class KeyTools {
    public static final int MAX_PASSWORDFILE_SIZE = 1024;
    
    public final static KeyStore loadKeyStore(String type, String keyStore, char[] passwd) 
                throws KeyStoreException {
        try {
            KeyStore ks = KeyStore.getInstance(type);
            
            // Try-with-resources closes the stream even when load throws, for example on a wrong
            // password.
            try(FileInputStream is = new FileInputStream(keyStore)){
                ks.load(is, passwd);
            }

            return ks;
        } catch (CertificateException | IOException | NoSuchAlgorithmException ex) {
            // Wraps the checked failures of getInstance, open and load in KeyStoreException, so
            // callers handle a single exception type.
            throw new KeyStoreException("Failed to load KeyStore", ex);
        }
    }   
    
    public final static char[] readPasswordFromFile(File passwordFile) 
        throws FileNotFoundException, IOException {
        char[] password = null;

        // The size is checked before allocating, so a 2000-byte file is refused while a 1024-byte
        // file is accepted.
        if (passwordFile.length() > MAX_PASSWORDFILE_SIZE) {
            throw new IOException("Password file is too big");
        }

        // The cast to int cannot overflow because the length is at most 1024 here.
        password = new char[(int) passwordFile.length()];

        try(FileReader reader = new FileReader(passwordFile)) {
            reader.read(password);
        }

        return password;
    } 
}
