package com.talnolio.licensing;

import com.talnolio.javarebel.PublicKeyDecoder;
import com.talnolio.javarebel.PublicKeyParams;

import java.io.IOException;

/**
 * Holds an X.509-encoded public key.
 */
public class LicenseKey1024B {

	// placeholder for the X.509-encoded public key bytes
	private static final byte[] encodedKey =
        { 
        };
    
    public static final PublicKeyParams loadPublicKey() throws IOException {
        return (PublicKeyParams)PublicKeyDecoder.decode(encodedKey);
    }
}
