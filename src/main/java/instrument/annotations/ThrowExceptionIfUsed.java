package instrument.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Makes the method throw a new exception as soon as it is called. */
@Target(ElementType.METHOD)
public @interface ThrowExceptionIfUsed {

  /** The class of the exception; it needs a public constructor taking one String. */
  Class<? extends Throwable> exceptionClass() default UnsupportedOperationException.class;

  /** The message of the exception. */
  String message() default "This method must not be used";
}
