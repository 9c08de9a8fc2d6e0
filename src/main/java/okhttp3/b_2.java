package okhttp3;

import javax.annotation.Nullable;

public interface b_2 {

  /**
   * Instance that always returns null.
   */
  b_2 a = new b_2() {
    @Override public w_2 a(@Nullable a0_2 route, y_2 response) {
      return null;
    }
  };


  /**
   * Receives a nullable route and a response; may return null.
   */
  @Nullable w_2 a(@Nullable a0_2 route, y_2 response);
}
