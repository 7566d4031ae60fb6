/*
 * Supplies the classes that the tests rewrite. Annotated has one method per annotation case. Where
 * a test must see whether the body ran after the inserted code, the method prints body. OptedOut
 * is excluded at class level. Merging, X and Y give a method whose branches meet with two
 * unrelated types.
 */
package instrument;

import instrument.annotations.ClassNameFormat;
import instrument.annotations.DoNotInstrument;
import instrument.annotations.DumpStackTrace;
import instrument.annotations.LogMethodEnter;
import instrument.annotations.ThrowExceptionIfUsed;

/** Classes that the tests rewrite, then load anew from the rewritten bytes. */
public class Fixtures {

  public static class Annotated {
    @LogMethodEnter
    public void log() {
      System.out.println("body");
    }

    @LogMethodEnter(includeArguments = true)
    public static void staticArguments(
        long l, byte b, char c, boolean z, int[] ints, String[] strings, String nothing) {}

    @LogMethodEnter(includeArguments = true, classNameFormat = ClassNameFormat.SIMPLE_NAME)
    public void instanceArguments(double d, short s, Object o) {}

    @LogMethodEnter(includeArguments = true)
    public void noArguments() {}

    @ThrowExceptionIfUsed(exceptionClass = IllegalStateException.class, message = "m")
    public void throwGiven() {
      System.out.println("body");
    }

    @ThrowExceptionIfUsed
    public void throwDefault() {}

    @DumpStackTrace
    public void dump() {
      System.out.println("body");
    }

    /**
     * Both annotations are present, and the test expects only body, so the opt-out wins over the
     * logging request.
     */
    @DoNotInstrument
    @LogMethodEnter
    public void optedOut() {
      System.out.println("body");
    }
  }

  @DoNotInstrument
  public static class OptedOut {
    @LogMethodEnter
    public void log() {}
  }

  /** Its frames merge X and Y, so rewriting it needs both to be loaded. */
  public static class Merging {
    public static Object pick(boolean b) {
      // Each branch leaves a different type on the stack at the return, which is where X and Y
      // meet.
      return b ? new X() : new Y();
    }
  }

  public static class X {}

  public static class Y {}
}
