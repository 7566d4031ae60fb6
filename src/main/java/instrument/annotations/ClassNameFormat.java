package instrument.annotations;

/** How {@link LogMethodEnter} names the class of the method. */
public enum ClassNameFormat {
  /** With its package, as in {@code com.example.MyClass}. */
  CANONICAL_NAME,
  /** Without its package, as in {@code MyClass}. */
  SIMPLE_NAME
}
