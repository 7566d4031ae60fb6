/*
 * Runs the command-line entry point on copies of fixture class files in a temporary folder. The
 * success and argument checks run in this JVM. The error cases run Main in a child JVM whose
 * classpath lacks the test classes, and each of those runs must exit with status 1 and give back
 * what it printed to stderr.
 */
package instrument;

import static instrument.ClassInstrumenterTest.bytesOf;
import static instrument.ClassInstrumenterTest.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.ByteStreams;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void rewritesTheFileInPlaceOnce() throws Throwable {
    Path file = copyOf(Fixtures.Annotated.class);
    // The single argument is the path of the class file, which is rewritten in place.
    Main.main(new String[] {file.toString()});
    byte[] rewritten = Files.readAllBytes(file);
    assertEquals("ENTER instrument.Fixtures$Annotated#log\nbody\n", call(rewritten, "log"));

    Main.main(new String[] {file.toString()});
    // A second run over the rewritten file must leave its bytes unchanged.
    assertArrayEquals(rewritten, Files.readAllBytes(file));
  }

  @Test
  public void failsWithNoArgument() {
    try {
      Main.main(new String[0]);
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("Wrong number of command line arguments: 0", ex.getMessage());
    }
  }

  @Test
  public void exitsWithOneOnAnUnreadableFileOrAMissingClass() throws Exception {
    // This path is never created, so the file cannot be read.
    String stderr = runMainInChildJvm(folder.getRoot() + "/Missing.class");
    assertTrue(stderr, stderr.startsWith("java.io.FileNotFoundException: "));

    // The Merging copy is readable, but X is absent from the child classpath, so rewriting it
    // cannot load X.
    Path merging = copyOf(Fixtures.Merging.class);
    assertEquals(
        "ERROR: the class instrument.Fixtures$X, required for bytecode analysis, can't be loaded.\n"
            + "Make sure the classpath of the tool includes the classpath used during the"
            + " compilation of " + merging + "\n",
        runMainInChildJvm(merging.toString()));
  }

  private Path copyOf(Class<?> type) throws Exception {
    // The file gets a generated name, and the fixture bytes are written into it.
    Path file = folder.newFile().toPath();
    Files.write(file, bytesOf(type));
    return file;
  }

  /**
   * Runs Main in a JVM whose classpath holds the tool and its libraries but not the test classes,
   * checks that it exits with 1, and returns its stderr.
   */
  private static String runMainInChildJvm(String classFile) throws Exception {
    List<String> classpath = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      // Dropping the test-classes entry keeps Main and its libraries but removes the fixtures,
      // including X.
      if (!entry.endsWith("test-classes")) {
        classpath.add(entry);
      }
    }
    Process process =
        new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java",
                "-cp",
                String.join(File.pathSeparator, classpath),
                "instrument.Main",
                classFile)
            .start();
    // Reading stderr to its end before waitFor keeps the child from blocking on a full pipe.
    String stderr = new String(ByteStreams.toByteArray(process.getErrorStream()));
    // The stderr text serves as the failure message if the exit code is not 1.
    assertEquals(stderr, 1, process.waitFor());
    return stderr;
  }
}
