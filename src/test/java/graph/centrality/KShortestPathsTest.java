/*
 * Runs the KShortestPaths command line on small weighted digraphs written to temporary files and
 * compares what it prints. Each path is one line, with every edge shown as (source target weight)
 * and the path's total at the end, shortest path first. The arguments are source, target, k and
 * the file path. The file's first line holds the node count and each further line holds one edge.
 */
package graph.centrality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KShortestPathsTest {
  @TempDir Path dir;

  /**
   * Swaps System.out for an in-memory stream while main runs, and restores it in finally even when
   * main throws. Carriage returns are dropped so the expected text matches whatever line ending
   * the platform uses.
   */
  private String run(String... args) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      KShortestPaths.main(args);
    } finally {
      System.setOut(old);
    }
    return out.toString().replace("\r", "");
  }

  @Test
  void printsTheKShortestPathsShortestFirst() throws Exception {
    Path file = dir.resolve("g.txt");
    Files.writeString(file, "4\n0 1 1\n1 3 1\n0 2 1\n2 3 2\n0 3 5\n");
    assertEquals("(0 1 1) (1 3 1) 2\n(0 2 1) (2 3 2) 3\n(0 3 5) 5\n",
        run("0", "3", "3", file.toString()));
    // fewer paths than asked for: only those that exist
    assertEquals("(0 1 1) (1 3 1) 2\n(0 2 1) (2 3 2) 3\n(0 3 5) 5\n",
        run("0", "3", "10", file.toString()));
    // no path to the target: nothing printed
    assertEquals("", run("3", "0", "2", file.toString()));
  }

  @Test
  void pathsWithSeveralSidetracksComeInOrder() throws Exception {
    Path file = dir.resolve("g.txt");
    Files.writeString(file,
        "6\n0 1 2\n0 2 1\n1 3 1\n2 3 4\n2 4 1\n4 3 1\n3 5 3\n4 5 6\n1 5 9\n");
    assertEquals("(0 1 2) (1 3 1) (3 5 3) 6\n(0 2 1) (2 4 1) (4 3 1) (3 5 3) 6\n"
        + "(0 2 1) (2 4 1) (4 5 6) 8\n(0 2 1) (2 3 4) (3 5 3) 8\n(0 1 2) (1 5 9) 11\n",
        run("0", "5", "6", file.toString()));
    // five ways out of node 0: its sidetrack heap must give them lightest first
    Files.writeString(file, "7\n0 1 1\n0 2 2\n0 3 4\n0 4 5\n0 5 3\n1 6 1\n2 6 1\n3 6 1\n4 6 1\n5 6 1\n");
    assertEquals("(0 1 1) (1 6 1) 2\n(0 2 2) (2 6 1) 3\n(0 5 3) (5 6 1) 4\n(0 3 4) (3 6 1) 5\n"
        + "(0 4 5) (4 6 1) 6\n", run("0", "6", "5", file.toString()));
  }

  @Test
  void wrongArgumentsPrintUsageAndExitOne() throws Exception {
    // Runs main in a child JVM on the test's own class path, so its exit status can be read with
    // waitFor. Standard error is merged into standard output so the usage text is caught on either
    // stream.
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
        + File.separator + "java", "-cp", System.getProperty("java.class.path"),
        "graph.centrality.KShortestPaths", "0", "1").redirectErrorStream(true).start();
    String text = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertEquals(true, text.startsWith("usage:"));
  }
}
