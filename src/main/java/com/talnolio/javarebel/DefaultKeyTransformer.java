/*
 * Runs a byte array through a BufferedCipher built over ModeWrapper and BlockCipherCore, set up
 * once in the constructor for encryption or decryption with the given key. transform feeds the
 * input to process in 47-byte chunks, then calls finish, and collects all output into one array.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class DefaultKeyTransformer implements KeyTransformer {

  private final byte[] key;
  private final BufferedCipher engine;

  /**
   * @param key        the secret key
   * @param forEncryption if true the cipher is initialized for encryption,
   *                   if false for decryption.
   */
  public DefaultKeyTransformer(byte[] key, boolean forEncryption) {
    this.key = key;
    engine = new BufferedCipher(new ModeWrapper(new BlockCipherCore()));
    engine.init(forEncryption, new KeyMaterial(key));
  }
  
  public byte[] getKey() {
    return key;
  }

  public byte[] transform(byte[] bytes) throws CipherException {
    ByteArrayInputStream is = new ByteArrayInputStream(bytes);
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    
    final int readSize = 47;
    // The output buffer is sized by getOutputSize for one full chunk and is reused for every
    // process call and for finish.
    final int writeSize = engine.getOutputSize(readSize);
    byte[] readBytes = new byte[readSize];
    byte[] writeBytes = new byte[writeSize];

    int readCount;
    while((readCount = is.read(readBytes, 0, readSize)) > 0) {
      int writeCount = engine.process(readBytes, 0, readCount, writeBytes, 0);
      os.write(writeBytes, 0, writeCount);
    }
    // finish emits whatever the engine still holds after the last chunk; an empty input skips the
    // loop and only reaches this call.
    int writeCount = engine.finish(writeBytes, 0);
    if(writeCount > 0) os.write(writeBytes, 0, writeCount);
    
    return os.toByteArray();
  }
  
}
