/*
 * Passes a class on to the next visitor, collecting its class-level annotation descriptors and
 * wrapping each method in MethodInstrumentingVisitor unless the class carries DoNotInstrument or
 * AlreadyInstrumented. ASM reports class annotations before inner classes, fields and methods, so
 * the set is complete when those checks run. The first such member also adds the
 * AlreadyInstrumented marker, and the caller reads isMethodRewritten after the whole class is
 * accepted.
 */
package instrument;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.JSRInlinerAdapter;

import java.util.HashSet;
import java.util.Set;

/** Scans annotations on classes and methods, and rewrite methods as necessary. */
public class AnnotationScanningClassVisitor extends ClassVisitor {

  private final ClassVisitor delegate;
  /**
   * Filled only from class-level annotations; method annotations are handled by
   * MethodInstrumentingVisitor.
   */
  private final Set<String> annotationDescs;
  /**
   * Keeps the marker to one per class, even though every field, inner class and method calls
   * markAsInstrumented.
   */
  private boolean alreadyMarked;
  private boolean methodRewritten;
  private String className;

  public AnnotationScanningClassVisitor(ClassVisitor classVisitor) {
    super(Opcodes.ASM5, classVisitor);
    this.delegate = classVisitor;
    this.annotationDescs = new HashSet<>();
    this.alreadyMarked = false;
    this.methodRewritten = false;
  }

  @Override
  public void visit(
      int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Kept so each wrapped method can be given its class name; ASM calls visit before any member.
    this.className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public AnnotationVisitor visitAnnotation(String annotationClassDesc, boolean isVisible) {
    annotationDescs.add(annotationClassDesc);
    return super.visitAnnotation(annotationClassDesc, isVisible);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    markAsInstrumented();
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public FieldVisitor visitField(
      int access, String name, String desc, String signature, Object value) {
    markAsInstrumented();
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {
    markAsInstrumented();
    // Every method, wrapped or not, goes through JSRInlinerAdapter, which inlines JSR/RET
    // subroutines before they reach the next visitor.
    MethodVisitor methodVisitor = new JSRInlinerAdapter(super.visitMethod(access, name, desc, signature, exceptions), access, name, desc, signature, exceptions);
    if (hasDoNotInstrumentAnnotation() || hasAlreadyInstrumentedAnnotation()) {
      return methodVisitor;
    }

    // Set even when the method has no annotation that leads to injected code, so a class with one
    // plain method still counts as rewritten.
    methodRewritten = true;
    return new MethodInstrumentingVisitor(className, access, name, desc, methodVisitor);
  }

  private void markAsInstrumented() {
    if (alreadyMarked) {
      return;
    }
    // A class already marked in an earlier run, or excluded by DoNotInstrument, gets no second
    // marker.
    if (hasAlreadyInstrumentedAnnotation() || hasDoNotInstrumentAnnotation()) {
      return;
    }
    // The marker annotation is added only once per class.
    delegate.visitAnnotation("Linstrument/AlreadyInstrumented;", true);
    alreadyMarked = true;
  }

  private boolean hasDoNotInstrumentAnnotation() {
    return hasAnnotation("Linstrument/annotations/DoNotInstrument;");
  }

  private boolean hasAlreadyInstrumentedAnnotation() {
    return hasAnnotation("Linstrument/AlreadyInstrumented;");
  }

  private boolean hasAnnotation(String annotationClassDesc) {
    return annotationDescs.contains(annotationClassDesc);
  }

  /** @return {@code true} if this visitor instrumented at least one method. */
  public boolean isMethodRewritten() {
    return methodRewritten;
  }
}
