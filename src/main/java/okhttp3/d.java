package okhttp3;

/**
 * Extends Cloneable, so implementations may support clone.
 */
public interface d extends Cloneable {
  /**
   * Returns a y_2.
   */
  y_2 c();
}
