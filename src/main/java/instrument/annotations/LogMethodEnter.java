package instrument.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Prints the name of the method, and optionally its arguments, on the entrance. */
@Target(ElementType.METHOD)
public @interface LogMethodEnter {

  /** Whether the printed line lists the argument values. */
  boolean includeArguments() default false;

  /** The format of the printed class name. */
  ClassNameFormat classNameFormat() default ClassNameFormat.CANONICAL_NAME;
}
