package instrument;

import instrument.annotations.ClassNameFormat;
import instrument.internal.c;
import instrument.internal.v;
import instrument.internal.y;

/** Injects code to print the name of the method on the entrance. */
public class LogMethodEnterInjector implements CodeInjector {

  private static final y STRING_TYPE = y.a(String.class);

  private final v methodVisitor;
  private final String internalClassName;
  private final int access;
  private final String methodName;
  private final y methodType;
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
      v methodVisitor,
      String internalClassName,
      int access,
      String methodName,
      y methodType,
      boolean includeArguments,
      ClassNameFormat classNameFormat) {
    this.methodVisitor = c.a(methodVisitor);
    this.internalClassName = formatClassName(internalClassName, c.a(classNameFormat));
    this.access = access;
    this.methodName = c.a(methodName);
    this.methodType = c.a(methodType);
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
    int last = parts.length - 1;
    return parts[last];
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
    // 178 is GETSTATIC, 187 is NEW and 89 is DUP; the copy is consumed by the constructor call so
    // one StringBuilder stays above System.out.
    methodVisitor.a(178, "java/lang/System", "out", "Ljava/io/PrintStream;");
    methodVisitor.a(187, "java/lang/StringBuilder");
    methodVisitor.a(89);
    methodVisitor.a(
        183, "java/lang/StringBuilder", "<init>", "()V", false);
    emitEnterMessage();
    emitArguments();
    methodVisitor.a(
        182, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);
    methodVisitor.a(
        182, "java/io/PrintStream", "println", "(Ljava/lang/String;)V", false);
  }

  private void emitEnterMessage() {
    // The class and method names are fixed when the code is generated and emitted as one string
    // constant.
    appendString("ENTER " + internalClassName + '#' + methodName);
  }

  private void appendString(String s) {
    methodVisitor.a(s);
    methodVisitor.a(
        182,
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
    methodVisitor.a(16, 0x28);
    methodVisitor.a(
        182,
        "java/lang/StringBuilder",
        "append",
        "(C)Ljava/lang/StringBuilder;",
        false);

    int[] argumentIndices = computeArgumentIndices();
    y[] argumentTypes = methodType.e();
    // For a method with no parameters the output ends in "()".
    for (int i = 0; i < argumentIndices.length; i++) {
      if (i != 0) {
        emitSeparator();
      }
      emitArgument(argumentTypes[i], argumentIndices[i]);
    }
    // Stack depth: 2
    methodVisitor.a(16, 0x29);
    methodVisitor.a(
        182,
        "java/lang/StringBuilder",
        "append",
        "(C)Ljava/lang/StringBuilder;",
        false);
  }

  /** Returns array of initial indices of the arguments. */
  private int[] computeArgumentIndices() {
    y[] argumentTypes = methodType.e();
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
    // 8: the static access flag
    return (access & 8) != 0;
  }

  private int sizeOf(y t) {
    // double and long take two local variable slots
    String desc = t.f();
    if (desc.equals("D") || desc.equals("J")) {
      return 2;
    }
    return 1;
  }

  private void emitSeparator() {
    appendString(", ");
  }

  private void emitArgument(y t, int index) {
    y variableOnTheStackType = t;
    // The load opcode is chosen from the parameter type, because each of ILOAD, LLOAD, FLOAD,
    // DLOAD and ALOAD reads a different slot width and kind.
    methodVisitor.a(loadOpcodeFor(t), index);
    if (isArrayType(t)) {
      methodVisitor.a(
          184,
          "java/util/Arrays",
          "toString",
          arrayToStringDesc(t),
          false);
      // `java.util.Arrays.toString(argumentValue)` returns a string, and we `append` it
      variableOnTheStackType = STRING_TYPE;
    }
    methodVisitor.a(
        182,
        "java/lang/StringBuilder",
        "append",
        appendDesc(variableOnTheStackType),
        false);
  }

  private int loadOpcodeFor(y t) {
    // The load opcode for the type, derived from ILOAD (21)
    return t.a(21);
  }

  private static boolean isReferenceType(y t) {
    return isReferenceDesc(t.f());
  }

  private static boolean isReferenceDesc(String desc) {
    // Object types start with "L", array types with "["
    return desc.startsWith("L") || isArrayDesc(desc);
  }

  private static boolean isArrayType(y argumentType) {
    return isArrayDesc(argumentType.f());
  }

  private static boolean isArrayDesc(String desc) {
    // `ArrayType` starts with "["
    return desc.startsWith("[");
  }

  private String arrayToStringDesc(y argumentType) {
    c.a(isArrayType(argumentType), "The argument must be an array");
    // Only one-dimensional primitive arrays keep their own Arrays.toString overload; int[] uses
    // ([I)String, and String[] or int[][] use the Object[] overload.
    if (isReferenceType(argumentType.c()) || isMultiSlotArray(argumentType)) {
      // Arrays of references and multi-dimensional arrays use the `Object[]` overload
      argumentType = y.a("[Ljava/lang/Object;");
    }
    return y.a(STRING_TYPE, argumentType);
  }

  private String appendDesc(y argumentType) {
    // References other than String go to append(Object), which calls String.valueOf and so prints
    // null for null arguments.
    if (isReferenceType(argumentType) && !isString(argumentType)) {
      argumentType = y.a(Object.class);
    }
    if (argumentType.equals(y.d) || argumentType.equals(y.e)) {
      // "StringBuilder#append" has no overload for these types, so `y.f` is used instead
      argumentType = y.f;
    }
    return y.a(y.a(StringBuilder.class), argumentType);
  }

  private static boolean isString(y type) {
    return type.f().equals("Ljava/lang/String;");
  }

  private boolean isMultiSlotArray(y t) {
    return isArrayType(t) && t.b() > 1;
  }
}
