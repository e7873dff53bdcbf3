/*
 * Buffers reads from another InputStream in 512-byte chunks and keeps in bytesRead a count of
 * every byte taken from the source. read() serves bytes from the buffer and refills it when it is
 * empty; the bulk read drains the buffer first, then reads the source straight into the caller's
 * array.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {
  private InputStream source;
  public int bytesRead;

  private byte[] buffer = new byte[512];
  private int bufferIndex = 0;
  /**
   * Unread bytes in buffer from bufferIndex on; it is -1 after the source ended, so each later
   * read() asks the source again.
   */
  private int available;

  public CountingInputStream(InputStream source) {
    this.source = source;
    bytesRead = 0;
  }

  private void fillBuffer() throws IOException {
    bufferIndex = 0;
    available = source.read(buffer, 0, 512);
    if (available > 0) bytesRead += available;
  }

  public final int read() throws IOException {
    if (available < 1) {
      fillBuffer();
      if (available < 0) return -1;
    }
    available--;
    return buffer[bufferIndex++] & 0xff;
  }

  public final int read(byte[] b, int off, int len) throws IOException {
    int n = 0;

    if (available > 0) {
      int chunkSize = Math.min(available, len);
      System.arraycopy(buffer, bufferIndex, b, off, chunkSize);
      bufferIndex += chunkSize;
      available -= chunkSize;
      off += chunkSize;
      len -= chunkSize;
      n += chunkSize;
    }

    while (len > 0) {
      int chunkSize = source.read(b, off, len);
      if (chunkSize < 0) {
        // Gives -1 only when not a single byte was delivered; otherwise the partial count is
        // returned.
        if (n == 0) return -1;
        else
          break;
      }
      bytesRead += chunkSize;
      len -= chunkSize;
      off += chunkSize;
      n += chunkSize;
    }
    return n;
  }

  public final boolean markSupported() {
    return false;
  }

  public final void close() throws IOException {
    source.close();
  }

}
