package instrument;

import instrument.internal.c;
import instrument.internal.v;

/** Injects code to print a stack trace. */
public class StackDumpInjector implements CodeInjector {

  private final v methodVisitor;

  /** @param methodVisitor the method visitor used to inject code */
  public StackDumpInjector(v methodVisitor) {
    this.methodVisitor = c.a(methodVisitor);
  }

  /**
   * Injects the code.
   *
   * <p>
   * This methods emits Java bytecode of: {@code Thread.dumpStack()}
   */
  @Override
  public void emit() {
    // 184 is INVOKESTATIC; the call is static and takes no arguments, so it leaves the operand
    // stack unchanged.
    methodVisitor.a(184, "java/lang/Thread", "dumpStack", "()V", false);
  }
}
