import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that gives direct access to
 * the underlying buffer.
 */
public final class ByteBufferStream extends ByteArrayOutputStream {
  public ByteBufferStream() {
    super();
  }

  public ByteBufferStream(int initialCapacity) {
    super(initialCapacity);
  }
  /**
   * Returns the live internal array without copying it. Only the first size() bytes are valid, and
   * later writes may replace the array.
   */
  public final byte[] getBuffer() {
    return buf;
  }
}
