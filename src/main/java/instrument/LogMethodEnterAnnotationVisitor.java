/*
 * Collects the includeArguments and classNameFormat values of a LogMethodEnter annotation while
 * forwarding every value to the next visitor, so the annotation stays in the output.
 */
package instrument;

import static com.google.common.base.Preconditions.checkArgument;

import instrument.annotations.ClassNameFormat;
import instrument.annotations.LogMethodEnter;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

/** Built-in annotation visitor for {@code LogMethodEnter}. */
public class LogMethodEnterAnnotationVisitor extends AnnotationVisitor {

  private boolean includeArguments;
  private ClassNameFormat classNameFormat;

  public LogMethodEnterAnnotationVisitor(AnnotationVisitor annotationVisitor) {
    super(Opcodes.ASM5, annotationVisitor);
    // A class file stores only explicitly written elements, so the fields start with the defaults
    // declared on LogMethodEnter and visit or visitEnum overwrite them.
    includeArguments = (boolean) readAnnotationDefault("includeArguments");
    classNameFormat = (ClassNameFormat) readAnnotationDefault("classNameFormat");
  }

  private Object readAnnotationDefault(String name) {
    try {
      // Reads the default by reflection on the loaded annotation type; an element name it lacks
      // becomes an IllegalArgumentException.
      return LogMethodEnter.class.getMethod(name).getDefaultValue();
    } catch (NoSuchMethodException ex) {
      throw new IllegalArgumentException("No such annotation element: " + name, ex);
    }
  }

  @Override
  public void visit(String name, Object value) {
    if (name.equals("includeArguments")) {
      includeArguments = (boolean) value;
    }
    super.visit(name, value);
  }

  @Override
  public void visitEnum(String name, String desc, String value) {
    if (name.equals("classNameFormat")) {
      checkArgument(desc.equals("Linstrument/annotations/ClassNameFormat;"));
      // valueOf throws IllegalArgumentException if the constant name is not one of
      // ClassNameFormat's.
      classNameFormat = ClassNameFormat.valueOf(value);
    }
    super.visitEnum(name, desc, value);
  }

  public boolean getIncludeArguments() {
    return includeArguments;
  }

  public ClassNameFormat getClassNameFormat() {
    return classNameFormat;
  }
}
