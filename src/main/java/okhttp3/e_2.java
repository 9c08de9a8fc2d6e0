package okhttp3;

import java.io.IOException;

public interface e_2 {
  /**
   * Called with the call and the Response received.
   */
  void a( d call,  Response response);

  /**
   * Called with the call and the IOException that ended it.
   */
  void b(d call, IOException e);


}
