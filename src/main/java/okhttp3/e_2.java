package okhttp3;

import java.io.IOException;

public interface e_2 {
  /**
   * Called with the call and the y_2 received.
   */
  void a( d call,  y_2 response);

  /**
   * Called with the call and the IOException that ended it.
   */
  void b(d call, IOException e);


}
