package instrument.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Prints the current stack trace on the entrance of the method. */
@Target(ElementType.METHOD)
public @interface DumpStackTrace {}
