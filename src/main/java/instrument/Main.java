/*
 * Reads the class file named by the first argument, instruments it, and overwrites the same file
 * only when a method was rewritten. Any failure inside the try block ends the process with exit
 * status 1, with a readable hint instead of a stack trace when frame computation could not load a
 * class.
 */
package instrument;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
  public static void main(String[] args) {
    // Runs before the try block, so a missing argument is not turned into exit status 1 by the
    // handlers below; extra arguments are ignored.
    checkArgument(args.length > 0, "Wrong number of command line arguments: %s", args.length);
    String filename = args[0];

    try (InputStream in = new BufferedInputStream(new FileInputStream(filename))) {
      byte[] classfileBuffer = ByteStreams.toByteArray(in);
      in.close();

      ClassInstrumenter instrumenter = new ClassInstrumenter(classfileBuffer);
      // Unchanged classes are not written back to disk.
      if (instrumenter.isInstrumented()) {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filename))) {
          out.write(instrumenter.getInstrumentedBytes());
        }
      }

    } catch (IOException ex) {
      logException(ex);
      System.exit(1);
    } catch (Exception ex) {
      // ASM's frame computation loads classes to find common superclasses; when that fails, the
      // classpath hint replaces the stack trace.
      if (isCommonSuperClassNotFound(ex)) {
        reportMissingClass(ex, filename);

      } else {
        logException(ex);
      }
      System.exit(1);
    }
  }

  private static void logException(Exception exception) {
    exception.printStackTrace();
  }

  private static boolean isCommonSuperClassNotFound(Exception exception) {
    // Both conditions must hold: the message starts with the ClassNotFoundException text and the
    // top frame is ClassWriter.getCommonSuperClass.
    if (exception.getMessage() == null
        || !exception.getMessage().startsWith("java.lang.ClassNotFoundException")) {
      return false;
    }
    StackTraceElement[] stackTrace = exception.getStackTrace();
    if (stackTrace == null || stackTrace.length == 0) {
      return false;
    }
    StackTraceElement topFrame = stackTrace[0];
    return topFrame.getClassName().equals("org.objectweb.asm.ClassWriter")
        && topFrame.getMethodName().equals("getCommonSuperClass");
  }

  private static void reportMissingClass(Exception exception, String classFile) {
    Pattern pattern = Pattern.compile("java\\.lang\\.ClassNotFoundException: (.+)");
    Matcher matcher = pattern.matcher(exception.getMessage());
    // matches needs the whole message to fit, so for "java.lang.ClassNotFoundException:
    // a.b.Missing" group 1 is "a.b.Missing"; any other message prints nothing here.
    if (!matcher.matches()) {
      return;
    }
    String notFoundClassName = matcher.group(1);

    System.err.println(
        "ERROR: the class "
            + notFoundClassName
            + ", required for bytecode analysis, can't be loaded.\n"
            + "Make sure the classpath of the tool includes the classpath used during the"
            + " compilation of "
            + classFile);
  }
}
