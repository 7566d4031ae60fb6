package instrument;

import static com.google.common.base.Preconditions.checkNotNull;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Injects code to print a stack trace. */
public class StackDumpInjector implements CodeInjector {

  private final MethodVisitor methodVisitor;

  /** @param methodVisitor the method visitor used to inject code */
  public StackDumpInjector(MethodVisitor methodVisitor) {
    this.methodVisitor = checkNotNull(methodVisitor);
  }

  /**
   * Injects the code.
   *
   * <p>
   * This methods emits Java bytecode of: {@code Thread.dumpStack()}
   */
  @Override
  public void emit() {
    // The call is static and takes no arguments, so it leaves the operand stack unchanged.
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESTATIC, "java/lang/Thread", "dumpStack", "()V", false);
  }
}
