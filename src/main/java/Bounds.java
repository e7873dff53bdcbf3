/**
 * Keeps no state; the constructor ignores its screen, window and alignment arguments.
 */
public final class Bounds {

  public Bounds(int screenWidth, int screenHeight, int windowWidth, int windowHeight, int alignment) {
  }

}
