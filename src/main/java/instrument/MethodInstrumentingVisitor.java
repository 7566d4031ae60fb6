/*
 * Wraps one method's visitor, keeps a visitor per method annotation in the order the annotations
 * appear, and when the code starts turns each recorded annotation into a CodeInjector whose
 * bytecode is emitted ahead of the original body. Injectors write straight to the next visitor, so
 * their instructions bypass this class. A method-level DoNotInstrument suppresses all injection.
 */
package instrument;

import static com.google.common.base.Preconditions.checkNotNull;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Injects instrumentation code to methods. */
public class MethodInstrumentingVisitor extends MethodVisitor {
  private final String internalClassName;
  private final int access;
  private final String methodName;
  private final Type methodType;
  private final MethodVisitor methodVisitor;
  /**
   * Keyed by annotation descriptor; insertion order fixes the order in which injected code runs,
   * and a repeated descriptor replaces the earlier visitor but keeps its position.
   */
  private final LinkedHashMap<String, AnnotationVisitor> annotationVisitors;

  public MethodInstrumentingVisitor(
      String className, int access, String methodName, String methodDesc,
      MethodVisitor methodVisitor) {
    super(Opcodes.ASM5, methodVisitor);

    this.internalClassName = checkNotNull(className);
    this.access = access;
    this.methodName = checkNotNull(methodName);
    this.methodType = Type.getMethodType(checkNotNull(methodDesc));
    this.methodVisitor = checkNotNull(methodVisitor);
    this.annotationVisitors = new LinkedHashMap<>();
  }

  @Override
  public AnnotationVisitor visitAnnotation(String annotationClassDesc, boolean isVisible) {
    annotationVisitors.put(
        annotationClassDesc, createAnnotationVisitor(annotationClassDesc, isVisible));
    return annotationVisitors.get(annotationClassDesc);
  }

  private AnnotationVisitor createAnnotationVisitor(
      String annotationClassDesc, boolean isVisible) {
    // Every annotation is forwarded first, so the built-in visitors wrap the next visitor and the
    // annotation remains in the output.
    AnnotationVisitor annotationVisitor = super.visitAnnotation(annotationClassDesc, isVisible);
    switch (annotationClassDesc) {
      case "Linstrument/annotations/ThrowExceptionIfUsed;":
        return new ThrowExceptionIfUsedAnnotationVisitor(annotationVisitor);
      case "Linstrument/annotations/LogMethodEnter;":
        return new LogMethodEnterAnnotationVisitor(annotationVisitor);
      default:
        return annotationVisitor;
    }
  }

  /**
   * Called when the visit of the method's code starts; emits the code for the annotations.
   */
  @Override
  public void visitCode() {
    // ASM delivers method annotations before visitCode, so the map is complete here; abstract and
    // native methods have no code and get nothing injected.
    super.visitCode();
    // The method's annotations are all visited before its code, so the code is emitted here, at
    // the entry point, before the original body.
    if (!hasDoNotInstrumentAnnotation()) {
      // Order matters: with ThrowExceptionIfUsed listed before LogMethodEnter, the logging code
      // lands after the throw and never runs.
      for (CodeInjector codeInjector : createCodeInjectors()) {
        codeInjector.emit();
      }
    }
  }

  private List<CodeInjector> createCodeInjectors() {
    List<CodeInjector> codeInjectors = new ArrayList<>(annotationVisitors.size());
    for (Map.Entry<String, AnnotationVisitor> entry : annotationVisitors.entrySet()) {
      codeInjectors.add(createCodeInjector(entry.getKey(), entry.getValue()));
    }
    return codeInjectors;
  }

  private CodeInjector createCodeInjector(
      String annotationClassDesc, AnnotationVisitor annotationVisitor) {
    switch (annotationClassDesc) {
      case "Linstrument/annotations/LogMethodEnter;":
        LogMethodEnterAnnotationVisitor visitor =
            (LogMethodEnterAnnotationVisitor) annotationVisitor;
        return new LogMethodEnterInjector(
            methodVisitor,
            internalClassName,
            access,
            methodName,
            methodType,
            visitor.getIncludeArguments(),
            visitor.getClassNameFormat());

      case "Linstrument/annotations/ThrowExceptionIfUsed;":
        ThrowExceptionIfUsedAnnotationVisitor av =
            (ThrowExceptionIfUsedAnnotationVisitor) annotationVisitor;
        return new ThrowExceptionInjector(methodVisitor, av.getExceptionClass(), av.getMessage());

      // DumpStackTrace has no elements to read, so its plain visitor is not consulted.
      case "Linstrument/annotations/DumpStackTrace;":
        return new StackDumpInjector(methodVisitor);

      // Unknown annotations, DoNotInstrument included, map to an injector that emits nothing.
      default:
        // A dummy instance because this method should never return `null`
        return new CodeInjector() {};
    }
  }

  private boolean hasDoNotInstrumentAnnotation() {
    return annotationVisitors.containsKey("Linstrument/annotations/DoNotInstrument;");
  }
}
