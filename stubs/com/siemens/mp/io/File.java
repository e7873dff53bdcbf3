/*
 * Stand-in for the phone's file API (com.siemens.mp.io.File), which exists only on the phone.
 * Drive "a:/" is a folder of the host: system property siemens.disk, default "disk/a", made when
 * missing. Only the members the program calls are here; they do the real file work on that folder.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class File {
  private final Map<Integer, RandomAccessFile> open = new HashMap<Integer, RandomAccessFile>();
  private int nextHandle;

  /** Maps "a:/x/y" to the host file under the disk folder. */
  private static java.io.File host(String path) throws IOException {
    java.io.File root = new java.io.File(System.getProperty("siemens.disk", "disk/a"));
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("no disk: " + root);
    if (path == null || !path.toLowerCase().startsWith("a:/")) throw new IOException("bad path: " + path);
    return new java.io.File(root, path.substring(3));
  }

  /** The length of the file, 0 for a folder, -1 when the path is missing. */
  public static int exists(String path) throws IOException {
    java.io.File f = host(path);
    return !f.exists() ? -1 : (int) f.length();
  }

  public static int delete(String path) throws IOException {
    if (!host(path).delete()) throw new IOException("cannot delete " + path);
    return 1;
  }

  /** The names in a folder, without the folder part. */
  public static String[] list(String path) throws IOException {
    String[] names = host(path).list();
    if (names == null) throw new IOException("not a folder: " + path);
    java.util.Arrays.sort(names);
    return names;
  }

  public static boolean isDirectory(String path) throws IOException {
    return host(path).isDirectory();
  }

  public static int rename(String from, String to) throws IOException {
    if (!host(from).renameTo(host(to))) throw new IOException("cannot rename " + from);
    return 1;
  }

  public static int copy(String from, String to) throws IOException {
    Files.copy(host(from).toPath(), host(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    return 1;
  }

  /** Free bytes of the host's disk, at most Integer.MAX_VALUE. */
  public static int spaceAvailable() throws IOException {
    return (int) Math.min(Integer.MAX_VALUE, host("a:/").getUsableSpace());
  }

  /** Opens (and makes) a file for reading and writing; a path ending in '/' makes the folder. */
  public int open(String path) throws IOException {
    java.io.File f = host(path);
    if (path.endsWith("/")) return f.mkdirs() || f.isDirectory() ? 0 : -1;
    open.put(++nextHandle, new RandomAccessFile(f, "rw"));
    return nextHandle;
  }

  private RandomAccessFile file(int handle) throws IOException {
    RandomAccessFile f = open.get(handle);
    if (f == null) throw new IOException("bad handle " + handle);
    return f;
  }

  public int length(int handle) throws IOException {
    return (int) file(handle).length();
  }

  public int seek(int handle, int position) throws IOException {
    file(handle).seek(position);
    return position;
  }

  public int write(int handle, byte[] data, int offset, int length) throws IOException {
    file(handle).write(data, offset, length);
    return length;
  }

  public int close(int handle) throws IOException {
    RandomAccessFile f = open.remove(handle);
    if (f != null) f.close();
    return 0;
  }
}
