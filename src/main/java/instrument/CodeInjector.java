package instrument;

/** Injects some code into a method. */
public interface CodeInjector {

  /** Emits some code. */
  default void emit() {}
}
