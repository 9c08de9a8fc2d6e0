/*
 * Declares one method that maps an optional route and a response to a nullable Request, plus a
 * ready-made instance.
 */
package okhttp3;

import javax.annotation.Nullable;

public interface b_2 {

  /**
   * Instance that always returns null.
   */
  b_2 a = new b_2() {
    @Override public Request a(@Nullable Route route, Response response) {
      return null;
    }
  };


  @Nullable Request a(@Nullable Route route, Response response);
}
