/*
 * Records the exceptionClass and message of a ThrowExceptionIfUsed annotation as they are visited,
 * falling back to the annotation's declared defaults when an element was not written in the class
 * file.
 */
package instrument;

import instrument.annotations.ThrowExceptionIfUsed;
import com.google.common.base.Optional;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Built-in annotation visitor for {@code ThrowExceptionIfUsed}. */
public class ThrowExceptionIfUsedAnnotationVisitor extends AnnotationVisitor {

  /**
   * Each stays absent until visit reports the element, which tells the getters to use the default.
   */
  private Optional<Type> exceptionClass;
  private Optional<String> message;

  public ThrowExceptionIfUsedAnnotationVisitor(AnnotationVisitor annotationVisitor) {
    super(Opcodes.ASM5, annotationVisitor);
    exceptionClass = Optional.absent();
    message = Optional.absent();
  }

  @Override
  public void visit(String name, Object value) {
    if (name.equals("exceptionClass")) {
      // ASM reports a class-valued element as a Type, hence the cast.
      exceptionClass = Optional.of((Type) value);
    } else if (name.equals("message")) {
      message = Optional.of((String) value);
    }
    super.visit(name, value);
  }

  public Type getExceptionClass() {
    if (exceptionClass.isPresent()) {
      return exceptionClass.get();
    }
    // The default comes from reflection as a Class and is converted to a Type, matching what visit
    // would have recorded.
    return Type.getType((Class<?>) readAnnotationDefault("exceptionClass"));
  }

  public String getMessage() {
    if (message.isPresent()) {
      return message.get();
    }
    return (String) readAnnotationDefault("message");
  }

  private Object readAnnotationDefault(String name) {
    try {
      return ThrowExceptionIfUsed.class.getMethod(name).getDefaultValue();
    } catch (NoSuchMethodException ex) {
      throw new IllegalArgumentException("No such annotation element: " + name, ex);
    }
  }
}
