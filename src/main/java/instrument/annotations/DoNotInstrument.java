package instrument.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Leaves the annotated method, or every method of the annotated class, as it is. */
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DoNotInstrument {}
