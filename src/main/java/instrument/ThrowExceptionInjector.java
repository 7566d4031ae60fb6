package instrument;

import static com.google.common.base.Preconditions.checkNotNull;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Injects a code that throws an exception instance. */
public class ThrowExceptionInjector implements CodeInjector {

  private final MethodVisitor methodVisitor;
  private final Type exceptionClass;
  private final String message;

  /**
   * @param methodVisitor the method visitor used to inject code
   * @param exceptionClass the class of the exception to throw
   * @param message the message the exception must contain
   */
  public ThrowExceptionInjector(
      MethodVisitor methodVisitor, Type exceptionClass, String message) {
    this.methodVisitor = checkNotNull(methodVisitor);
    this.exceptionClass = checkNotNull(exceptionClass);
    this.message = checkNotNull(message);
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
    String exceptionClassInternalName = exceptionClass.getInternalName();
    // NEW and DUP leave two references so that one remains for ATHROW after the constructor
    // consumes the other.
    methodVisitor.visitTypeInsn(Opcodes.NEW, exceptionClassInternalName);
    methodVisitor.visitInsn(Opcodes.DUP);
    methodVisitor.visitLdcInsn(message);
    // The descriptor is (String)void, so the exception class must have a public constructor taking
    // one String, or the rewritten method fails at run time.
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESPECIAL,
        exceptionClassInternalName,
        "<init>",
        Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(String.class)),
        false);
    // ATHROW throws the object on top of the operand stack.
    methodVisitor.visitInsn(Opcodes.ATHROW);
  }
}
