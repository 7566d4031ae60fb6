package instrument;

import instrument.annotations.ThrowExceptionIfUsed;
import instrument.internal.b;
import instrument.internal.f;
import instrument.internal.y;

/** Built-in annotation visitor for {@code ThrowExceptionIfUsed}. */
public class ThrowExceptionIfUsedAnnotationVisitor extends f {

  private b<y> exceptionClass;
  private b<String> message;

  public ThrowExceptionIfUsedAnnotationVisitor(f annotationVisitor) {
    super(327680, annotationVisitor);
    exceptionClass = b.d();
    message = b.d();
  }

  @Override
  public void a(String name, Object value) {
    if (name.equals("exceptionClass")) {
      // Elements left at their default are never visited, so an empty value means the getters
      // below read the declared default.
      exceptionClass = b.a((y) value);
    } else if (name.equals("message")) {
      message = b.a((String) value);
    }
    super.a(name, value);
  }

  public y getExceptionClass() {
    if (exceptionClass.b()) {
      return exceptionClass.c();
    }
    // The default comes from the annotation class loaded in this tool, not from the class file
    // being rewritten.
    return y.a((Class<?>) readAnnotationDefault("exceptionClass"));
  }

  public String getMessage() {
    if (message.b()) {
      return message.c();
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
