package instrument;

import instrument.internal.c;
import instrument.internal.v;
import instrument.internal.y;

/** Injects a code that throws an exception instance. */
public class ThrowExceptionInjector implements CodeInjector {

  private final v methodVisitor;
  private final y exceptionClass;
  private final String message;

  /**
   * @param methodVisitor the method visitor used to inject code
   * @param exceptionClass the class of the exception to throw
   * @param message the message the exception must contain
   */
  public ThrowExceptionInjector(
      v methodVisitor, y exceptionClass, String message) {
    this.methodVisitor = c.a(methodVisitor);
    this.exceptionClass = c.a(exceptionClass);
    this.message = c.a(message);
  }

  /**
   * Injects the code.
   *
   * <p>In pseudocode, this methods emits Java bytecode of:
   *
   * <pre>
   * {@code
   *   throw new ExceptionClass(message);
   * }
   * </pre>
   */
  @Override
  public void emit() {
    String exceptionClassInternalName = exceptionClass.d();
    // NEW and DUP leave two references so that one remains for ATHROW after the constructor
    // consumes the other.
    methodVisitor.a(187, exceptionClassInternalName);
    methodVisitor.a(89);
    methodVisitor.a(message);
    // The descriptor is (String)void, so the exception class must have a public constructor taking
    // one String, or the rewritten method fails at run time.
    methodVisitor.a(
        183,
        exceptionClassInternalName,
        "<init>",
        y.a(y.a, y.a(String.class)),
        false);
    // 191 is ATHROW, which throws the object on top of the operand stack.
    methodVisitor.a(191);
  }
}
