package com.talnolio.javarebel;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes or decodes Base64 as bytes pass through to the wrapped stream. Option bit 1 selects
 * encoding and bit 8 turns off line breaks.
 */
public class Base64OutputStream extends FilterOutputStream {

  private boolean encoding;            // Encoding or decoding
  private int bufferPos;               // Current position in the buffer
  private byte[] buffer;               // Small buffer holding converted data
  private int bufferSize;              // Length of buffer (3 or 4)
  private int lineLength;              // Line length for encoding.  Not used when decoding.
  private boolean breakLines;          // Break lines at 76 characters
  private byte[] outBuffer;            // Output buffer for encoding
  private boolean passThrough;         // Writes bytes through unchanged
  private int options;                 // Record options used to create the stream.
  private byte[] alphabet;             // Local copies to avoid extra method calls
  private byte[] decodabet;            // Local copies to avoid extra method calls

  public Base64OutputStream(OutputStream out) {
    this(out, 1);
  }

  /**
   * Constructs a {@link Base64OutputStream} in either encode or decode mode.
   * <p>
   * Option bits:
   * <ul>
   *   <li>1: encode as data is written; otherwise decode.</li>
   *   <li>8: do not break lines (otherwise lines are broken at 76 characters
   *     when encoding)</li>
   * </ul>
   * @param out          the {@link OutputStream} to which data will be written.
   * @param options      Specified options.
   */
  public Base64OutputStream( OutputStream out, int options ) {
    super( out );
    this.breakLines = (options & 8) != 8;
    this.encoding = (options & 1) == 1;
    // Encoding collects 3 input bytes per group, and decoding collects 4 characters.
    this.bufferSize = this.encoding ? 3 : 4;
    this.buffer = new byte[bufferSize];
    this.bufferPos = 0;
    this.lineLength = 0;
    this.passThrough = false;
    // Sized for one 4-character encoded group.
    this.outBuffer = new byte[4];
    this.options = options;
    this.alphabet = Base64.getAlphabet(options);
    this.decodabet = Base64.getDecodabet(options);
  }

  /**
   * Writes the byte to the output stream after
   * converting to/from Base64 notation.
   * When encoding, bytes are buffered three
   * at a time before the output stream actually
   * gets a write() call.
   * When decoding, bytes are buffered four
   * at a time.
   * @param theByte the byte to write
   */
  public void write(int theByte) throws java.io.IOException {
    // Encoding suspended?
    if (passThrough) {
      this.out.write(theByte);
      return;
    }

    // Encode?
    if (encoding) {
      buffer[bufferPos++] = (byte) theByte;
      if (bufferPos >= bufferSize) { // Enough to encode.
        this.out.write(Base64.encode3to4(outBuffer, buffer, bufferSize, options));
        lineLength += 4;
        // The line counter grows by 4 per group, so a '\n' follows every 19th group: 19 × 4 = 76.
        if (breakLines && lineLength >= 76) {
          this.out.write('\n');
          lineLength = 0;
        }
        bufferPos = 0;
      } 
      // end if: enough to output          
    } // end if: encoding
    // Else, Decoding
    else {
      // Meaningful Base64 character?
      if (decodabet[theByte & 0x7f] > -5) {
        buffer[bufferPos++] = (byte) theByte;
        if (bufferPos >= bufferSize) { // Enough to output.
          int len = Base64.decode4to3(buffer, 0, outBuffer, 0, options);
          out.write(outBuffer, 0, len);
          bufferPos = 0;
        } // end if: enough to output          
      } // end if: meaningful base64 character
      else if (decodabet[theByte & 0x7f] != -5) {
        throw new java.io.IOException("Invalid character in Base64 data."); 
      } // end else: not white space either
    } // end else: decoding
  }

  /**
   * Calls {@link #write(int)} repeatedly until <var>len</var> 
   * bytes are written.
   * @param theBytes array from which to read bytes
   * @param off      offset for array
   * @param len      max number of bytes to read into array
   */
  public void write(byte[] theBytes, int off, int len) throws java.io.IOException {
    // Encoding suspended?
    if (passThrough) {
      this.out.write(theBytes, off, len);
      return;
    }

    // Each byte goes through write(int), so groups can span several calls.
    for (int i = 0; i < len; i++) {
      write(theBytes[off + i]);
    } // end for: each byte written   
  }

  /**
   * This pads the buffer without closing the stream.
   * @throws IOException if decoding and the input is not properly padded
   */
  public void flushBuffer() throws java.io.IOException {
    // Bytes left in buffer?
    if (bufferPos > 0) {
      if (encoding) {
        // bufferPos is passed as the count, so 1 or 2 leftover bytes become one final group. For
        // example, 5 bytes written give one full group plus this one, 8 characters in all.
        out.write(Base64.encode3to4(outBuffer, buffer, bufferPos, options));
        bufferPos = 0;
      } else {
        // Decoding accepts only whole 4-character groups, so leftover characters mean truncated
        // input.
        throw new java.io.IOException("Base64 input not properly padded.");
      }
    } // end if: buffer partially full
  }

  /**
   * Flushes and closes the stream. 
   */
  public void close() throws java.io.IOException {
    // 1. Ensure that pending characters are written
    try {
      flushBuffer();
    } finally {
      // 2. Actually close the stream
      // Base class both flushes and closes.
      super.close();
    }

    // The stream cannot be reused: a later write or close dereferences these nulls.
    buffer = null;
    out = null;
  }

}
