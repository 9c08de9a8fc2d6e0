package okhttp3;

/**
 * Extends Cloneable, so implementations may support clone.
 */
public interface d extends Cloneable {
  /**
   * Returns a Response.
   */
  Response c();
}
