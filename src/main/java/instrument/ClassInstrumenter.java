package instrument;

import static com.google.common.base.Preconditions.checkNotNull;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import java.util.Arrays;

/** Transforms the given array with bytes of a Java class file. */
public class ClassInstrumenter {

  private byte[] instrumentedBytes;

  private boolean instrumented;

  public ClassInstrumenter(byte[] classfileBuffer) {
    // Runs the whole transformation eagerly in the constructor; a malformed class file fails here.
    instrumentedBytes = transform(classfileBuffer);
  }

  private byte[] transform(byte[] classfileBuffer) {
    checkNotNull(classfileBuffer);
    ClassReader classReader = new ClassReader(classfileBuffer);
    ClassWriter classWriter =
        new ClassWriter(classReader, ClassWriter.COMPUTE_FRAMES);
    AnnotationScanningClassVisitor classVisitor =
        new AnnotationScanningClassVisitor(classWriter);
    classReader.accept(classVisitor, 0);
    instrumented = classVisitor.isMethodRewritten();
    // When nothing was rewritten, a copy is returned so the caller never shares the input array.
    return instrumented
        ? classWriter.toByteArray()
        : Arrays.copyOf(classfileBuffer, classfileBuffer.length);
  }

  /** @return `true` if at least one method of the class was instrumented. */
  public boolean isInstrumented() {
    return instrumented;
  }

  /**
   * @return the instrumented class file, or a copy of the given bytes if nothing was instrumented
   */
  public byte[] getInstrumentedBytes() {
    return instrumentedBytes;
  }
}
