/*
 * Tests the bytecode rewriter by reading the compiled bytes of fixture classes, rewriting them
 * with ClassInstrumenter, defining the result in a fresh class loader and invoking one method
 * while capturing what it prints. Before every test, the setup rewrites Fixtures.Annotated into
 * the shared field. Each test then loads its own class from those bytes. The call helper merges
 * System.out and System.err into one buffer, so a test can check the order of inserted output
 * against the method body.
 */
package instrument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.ByteStreams;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import org.junit.Before;
import org.junit.Test;

public class ClassInstrumenterTest {

  private byte[] annotated;

  @Before
  public void rewriteTheAnnotatedClass() throws IOException {
    // JUnit runs this before every test, so each test starts from a fresh rewrite.
    annotated = new ClassInstrumenter(bytesOf(Fixtures.Annotated.class)).getInstrumentedBytes();
  }

  @Test
  public void logsOnEntry() throws Throwable {
    assertEquals("ENTER instrument.Fixtures$Annotated#log\nbody\n", call(annotated, "log"));
  }

  @Test
  public void logsEachArgumentByItsValue() throws Throwable {
    // The expected line uses the binary name with $ for the nested class and joins the arguments
    // with comma and space. Arrays show their elements, and a null argument shows as null.
    assertEquals(
        "ENTER instrument.Fixtures$Annotated#staticArguments"
            + "(1, 2, c, true, [3, 4], [a, b], null)\n",
        call(annotated, "staticArguments",
            1L, (byte) 2, 'c', true, new int[] {3, 4}, new String[] {"a", "b"}, null));
    // SIMPLE_NAME drops only the package and keeps the outer class and the $, unlike
    // Class.getSimpleName, which would give just Annotated.
    assertEquals(
        "ENTER Fixtures$Annotated#instanceArguments(1.5, 2, null)\n",
        call(annotated, "instanceArguments", 1.5, (short) 2, null));
    // Even with no parameters, includeArguments still adds the empty parentheses.
    assertEquals(
        "ENTER instrument.Fixtures$Annotated#noArguments()\n", call(annotated, "noArguments"));
  }

  @Test
  public void throwsTheDeclaredExceptionOrTheDefaults() throws Throwable {
    // call rethrows the cause of the reflective InvocationTargetException, so the declared
    // exception type reaches these catch blocks, and fail() runs only if nothing was thrown.
    try {
      call(annotated, "throwGiven");
      fail();
    } catch (IllegalStateException ex) {
      assertEquals("m", ex.getMessage());
    }
    try {
      call(annotated, "throwDefault");
      fail();
    } catch (UnsupportedOperationException ex) {
      assertEquals("This method must not be used", ex.getMessage());
    }
  }

  @Test
  public void dumpsTheStackBeforeTheBody() throws Throwable {
    String output = call(annotated, "dump");
    // The trace comes out through System.err, which call points at the same buffer as System.out.
    assertTrue(output, output.startsWith("java.lang.Exception: Stack trace\n"));
    assertTrue(output, output.contains("at instrument.Fixtures$Annotated.dump("));
    // Ending with the body line shows the trace was printed before the body ran.
    assertTrue(output, output.endsWith("\nbody\n"));
  }

  @Test
  public void leavesOptedOutMethodsAloneAndMarksTheClass() throws Throwable {
    assertEquals("body\n", call(annotated, "optedOut"));
    // The marker has RUNTIME retention, so reflection on the loaded class can see it.
    assertTrue(load(annotated).isAnnotationPresent(AlreadyInstrumented.class));
  }

  @Test
  public void givesACopyWhenNothingIsRewritten() throws IOException {
    assertTrue(new ClassInstrumenter(bytesOf(Fixtures.Annotated.class)).isInstrumented());
    byte[] optedOut = bytesOf(Fixtures.OptedOut.class);
    ClassInstrumenter instrumenter = new ClassInstrumenter(optedOut);
    assertFalse(instrumenter.isInstrumented());
    assertArrayEquals(optedOut, instrumenter.getInstrumentedBytes());
    // The result must be a separate array holding equal bytes, not the input array itself.
    assertNotSame(optedOut, instrumenter.getInstrumentedBytes());
  }

  static byte[] bytesOf(Class<?> type) throws IOException {
    // getName gives the $ form for nested classes, such as instrument/Fixtures$Annotated.class,
    // and the leading slash makes the lookup absolute.
    String resource = "/" + type.getName().replace('.', '/') + ".class";
    try (InputStream in = type.getResourceAsStream(resource)) {
      return ByteStreams.toByteArray(in);
    }
  }

  private static Class<?> load(byte[] bytes) {
    // A new loader is made for each load, with the test loader as parent, so the same class name
    // can be defined again from other bytes without a duplicate-definition error.
    return new ClassLoader(ClassInstrumenterTest.class.getClassLoader()) {
      Class<?> define() {
        return defineClass(null, bytes, 0, bytes.length);
      }
    }.define();
  }

  /**
   * Calls the named method of the class loaded from the bytes, and returns what it printed to
   * System.out and System.err.
   */
  static String call(byte[] bytes, String methodName, Object... args) throws Throwable {
    Class<?> type = load(bytes);
    // getMethods lists only public methods, and the first one with a matching name is used, so
    // overloads are not told apart.
    for (Method method : type.getMethods()) {
      if (method.getName().equals(methodName)) {
        // Instance methods need a public no-argument constructor to create the receiver.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : type.newInstance();
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // This must follow setOut, because System.out already refers to the capturing stream here.
        System.setErr(System.out);
        try {
          method.invoke(target, args);
        } catch (InvocationTargetException ex) {
          throw ex.getCause();
        } finally {
          System.setOut(out);
          System.setErr(err);
        }
        return printed.toString();
      }
    }
    throw new NoSuchMethodException(methodName);
  }
}
