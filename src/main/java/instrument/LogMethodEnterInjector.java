package instrument;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import instrument.annotations.ClassNameFormat;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Injects code to print the name of the method on the entrance. */
public class LogMethodEnterInjector implements CodeInjector {

  private static final Type STRING_TYPE = Type.getType(String.class);

  private final MethodVisitor methodVisitor;
  private final String className;
  private final int access;
  private final String methodName;
  private final Type methodType;
  private final boolean includeArguments;

  /**
   * @param methodVisitor the method visitor used to inject code
   * @param internalClassName the internal name of the class
   * @param access the method access flags
   * @param methodName the method name
   * @param methodType the method type
   * @param includeArguments whether the output contains the argument values
   * @param classNameFormat the format of the printed class name
   */
  public LogMethodEnterInjector(
      MethodVisitor methodVisitor,
      String internalClassName,
      int access,
      String methodName,
      Type methodType,
      boolean includeArguments,
      ClassNameFormat classNameFormat) {
    this.methodVisitor = checkNotNull(methodVisitor);
    this.className = formatClassName(internalClassName, checkNotNull(classNameFormat));
    this.access = access;
    this.methodName = checkNotNull(methodName);
    this.methodType = checkNotNull(methodType);
    this.includeArguments = includeArguments;
  }

  private String formatClassName(String internalName, ClassNameFormat format) {
    switch (format) {
      case CANONICAL_NAME:
        return toCanonicalName(internalName);
      case SIMPLE_NAME:
        return toSimpleName(internalName);
      default:
        throw new IllegalArgumentException("Unsupported class format: " + format);
    }
  }

  private String toCanonicalName(String internalName) {
    return internalName.replace('/', '.');
  }

  private String toSimpleName(String internalName) {
    // Keeps the text after the last slash, so "com/example/MyClass" becomes "MyClass"; a nested
    // class keeps its "Outer$Inner" form.
    String[] parts = internalName.split("/");
    return parts[parts.length - 1];
  }

  /**
   * Injects the code.
   *
   * <p>In pseudocode, this method emits Java bytecode of:
   *
   * <pre>
   * {@code
   *   System.out.println(
   *     new StringBuilder()
   *       .append("ENTER com.example.MyClass#myMethod")
   *       .append('(') // only if arguments are included
   *       .append(arg0) // arrays via Arrays.toString, joined with append(", ")
   *       .append(')') // only if arguments are included
   *       .toString());
   * }
   * </pre>
   */
  @Override
  public void emit() {
    // The copy made by DUP is consumed by the constructor call, so one StringBuilder stays above
    // System.out.
    methodVisitor.visitFieldInsn(
        Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;");
    methodVisitor.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuilder");
    methodVisitor.visitInsn(Opcodes.DUP);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "()V", false);
    emitEnterMessage();
    emitArguments();
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        "java/lang/StringBuilder",
        "toString",
        "()Ljava/lang/String;",
        false);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
  }

  private void emitEnterMessage() {
    // The class and method names are fixed when the code is generated and emitted as one string
    // constant.
    appendString("ENTER " + className + '#' + methodName);
  }

  private void appendString(String s) {
    methodVisitor.visitLdcInsn(s);
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        "java/lang/StringBuilder",
        "append",
        "(Ljava/lang/String;)Ljava/lang/StringBuilder;",
        false);
  }

  private void emitArguments() {
    if (!includeArguments) {
      return;
    }
    // Stack depth: 2
    methodVisitor.visitIntInsn(Opcodes.BIPUSH, '(');
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        "java/lang/StringBuilder",
        "append",
        "(C)Ljava/lang/StringBuilder;",
        false);

    int[] argumentIndices = computeArgumentIndices();
    Type[] argumentTypes = methodType.getArgumentTypes();
    // For a method with no parameters the output ends in "()".
    for (int i = 0; i < argumentIndices.length; i++) {
      if (i != 0) {
        emitSeparator();
      }
      emitArgument(argumentTypes[i], argumentIndices[i]);
    }
    // Stack depth: 2
    methodVisitor.visitIntInsn(Opcodes.BIPUSH, ')');
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        "java/lang/StringBuilder",
        "append",
        "(C)Ljava/lang/StringBuilder;",
        false);
  }

  /** Returns array of initial indices of the arguments. */
  private int[] computeArgumentIndices() {
    Type[] argumentTypes = methodType.getArgumentTypes();
    int numberOfArguments = argumentTypes.length;
    int[] indices = new int[numberOfArguments];
    // For an instance method the parameters start after `this`, so for (long, int) the indices are
    // 1 and 3; a static method gives 0 and 2.
    int index = isStatic() ? 0 : 1; // index 0 contains `this`
    for (int i = 0; i < numberOfArguments; i++) {
      indices[i] = index;
      index += sizeOf(argumentTypes[i]);
    }
    return indices;
  }

  private boolean isStatic() {
    return (access & Opcodes.ACC_STATIC) != 0;
  }

  private int sizeOf(Type t) {
    // double and long take two local variable slots
    String desc = t.getDescriptor();
    if (desc.equals("D") || desc.equals("J")) {
      return 2;
    }
    return 1;
  }

  private void emitSeparator() {
    appendString(", ");
  }

  private void emitArgument(Type t, int index) {
    Type variableOnTheStackType = t;
    // The load opcode is chosen from the parameter type, because each of ILOAD, LLOAD, FLOAD,
    // DLOAD and ALOAD reads a different slot width and kind.
    methodVisitor.visitVarInsn(loadOpcodeFor(t), index);
    if (isArrayType(t)) {
      methodVisitor.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          "java/util/Arrays",
          "toString",
          arrayToStringDesc(t),
          false);
      // `java.util.Arrays.toString(argumentValue)` returns a string, and we `append` it
      variableOnTheStackType = STRING_TYPE;
    }
    methodVisitor.visitMethodInsn(
        Opcodes.INVOKEVIRTUAL,
        "java/lang/StringBuilder",
        "append",
        appendDesc(variableOnTheStackType),
        false);
  }

  private int loadOpcodeFor(Type t) {
    // The load opcode for the type, derived from ILOAD
    return t.getOpcode(Opcodes.ILOAD);
  }

  private static boolean isReferenceType(Type t) {
    return isReferenceDesc(t.getDescriptor());
  }

  private static boolean isReferenceDesc(String desc) {
    // Object types start with "L", array types with "["
    return desc.startsWith("L") || isArrayDesc(desc);
  }

  private static boolean isArrayType(Type argumentType) {
    return isArrayDesc(argumentType.getDescriptor());
  }

  private static boolean isArrayDesc(String desc) {
    // `ArrayType` starts with "["
    return desc.startsWith("[");
  }

  private String arrayToStringDesc(Type argumentType) {
    checkArgument(isArrayType(argumentType), "The argument must be an array");
    // Only one-dimensional primitive arrays keep their own Arrays.toString overload; int[] uses
    // ([I)String, and String[] or int[][] use the Object[] overload.
    if (isReferenceType(argumentType.getElementType()) || isMultiDimensionalArray(argumentType)) {
      // Arrays of references and multi-dimensional arrays use the `Object[]` overload
      argumentType = Type.getType("[Ljava/lang/Object;");
    }
    return Type.getMethodDescriptor(STRING_TYPE, argumentType);
  }

  private String appendDesc(Type argumentType) {
    // References other than String go to append(Object), which calls String.valueOf and so prints
    // null for null arguments.
    if (isReferenceType(argumentType) && !isString(argumentType)) {
      argumentType = Type.getType(Object.class);
    }
    if (argumentType.equals(Type.BYTE_TYPE) || argumentType.equals(Type.SHORT_TYPE)) {
      // "StringBuilder#append" has no overload for these types, so `Type.INT_TYPE` is used instead
      argumentType = Type.INT_TYPE;
    }
    return Type.getMethodDescriptor(Type.getType(StringBuilder.class), argumentType);
  }

  private static boolean isString(Type type) {
    return type.getDescriptor().equals("Ljava/lang/String;");
  }

  private boolean isMultiDimensionalArray(Type t) {
    return isArrayType(t) && t.getDimensions() > 1;
  }
}
