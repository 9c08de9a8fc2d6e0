package instantiator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;

import org.objenesis.ObjenesisException;

import org.objenesis.instantiator.ObjectInstantiator;

/**
 * Base class for other instantiator implementations
 */
public abstract class BaseInstantiator<T> implements ObjectInstantiator<T> {
  protected final Class<T> type;

  /**
   * Shared by all instances; set once by initInstantiator.
   */
  static ObjectInputStream stubStream;
  static Method newObjectMethod;

  public BaseInstantiator(Class<T> type) {
    this.type = type;

    // Runs on every construction, but the lookup happens only while newObjectMethod is still null.
    initInstantiator();
  }

  // Looks up ObjectInputStream.newObject once and creates the stream it is invoked on
  private static synchronized void initInstantiator() {
    // Synchronized, so only the first construction runs the lookup and later ones see its result.
    if (newObjectMethod==null) {
      try {
        newObjectMethod = ObjectInputStream.class.getDeclaredMethod("newObject", Class.class,
                Class.class);
        // newObject is not public, so reflective calls need access enabled.
        newObjectMethod.setAccessible(true);

        stubStream = new StubInputStream();
      } catch (RuntimeException e) {
        throw new ObjenesisException(e);
      } catch (NoSuchMethodException e) {
        throw new ObjenesisException(e);
      } catch (IOException e) {
        throw new ObjenesisException(e);
      }
    }
  }

  /**
   * Uses the protected no-argument ObjectInputStream constructor, which needs no underlying
   * stream.
   */
  private static class StubInputStream extends ObjectInputStream {
    public StubInputStream() throws IOException {
      super();
    }
  }
}
