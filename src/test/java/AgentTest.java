/*
 * These tests drive Agent through whole training runs in the agent4 to agent7 folders, where each
 * run has batchman train a net on a pattern file and leaves batch, pattern, result and net files
 * behind. Each test first deletes the files of earlier runs. It then checks the mean squared
 * error, the length of the way walked and the patterns written. The last test reads the agent's
 * console output to follow suspending, resuming and a forced stop.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Die Agenten laufen in den Ordnern agent4 ... agent7 des Projekts; stubs/batchman steht fuer SNNS' batchman.
class AgentTest {

  /**
   * These are the files one run writes; deleting them first means an existence check can only pass
   * on files written by this run.
   */
  static final String[] OUTPUT = {"current.bat", "current_patterns.pat", "current_res.res", "complete_way.pat", "trained_xor.net"};

  static void clean(String dir) {
    // File.delete just returns false for a file that is not there, so cleaning a fresh folder does
    // no harm.
    for (String f : OUTPUT) new File(dir, f).delete();
  }

  // Muster einer SNNS-Musterdatei, wie Agent.savepat sie schreibt: {x, y, Wert}
  static List<double[]> patterns(File file) throws Exception {
    List<String> lines = Files.readAllLines(file.toPath());
    // Line index 4 holds "No. of patterns : n". The data starts at index 10 with two lines per
    // pattern: "x y", then the value. With n = 3, k takes 10, 12 and 14.
    int count = Integer.parseInt(lines.get(4).split(":")[1].trim());
    List<double[]> result = new ArrayList<>();
    for (int k = 10; k < 10 + 2 * count; k += 2) {
      String[] xy = lines.get(k).split(" ");
      result.add(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), Double.parseDouble(lines.get(k + 1))});
    }
    return result;
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 50 ms and fails with "timed out" after 60 seconds.
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }

  @Test
  void test5RunKeepsBestPatternsOfTheXorMap() throws Exception {
    clean("agent7");
    Agent agent = new Agent(1,4000,12,0.47,"agent7","xor.net","trained_xor.net","current_patterns.pat","current.bat","sum.pat","current_res.res","complete_way.pat","localhost",1605);
    GregorianCalendar maxtime = new GregorianCalendar();
    // The end time is four seconds from now; join then waits for the agent thread to end.
    maxtime.add(maxtime.SECOND, 4);
    agent.setendtime(maxtime);
    agent.start();
    agent.join();

    assertTrue(agent.GetError() < 1, "MSE " + agent.GetError());
    List<double[]> kept = patterns(new File("agent7/current_patterns.pat"));
    assertTrue(kept.size() >= 1 && kept.size() <= 12, kept.size() + " patterns");
    // Rounds x and y to 0 or 1 and XORs them. For example, x = 0.8 and y = 0.1 give 1 ^ 0 = 1, and
    // the stored value must be exactly 1.0.
    for (double[] p : kept) assertEquals((int) (p[0] + 0.5) ^ (int) (p[1] + 0.5), p[2]);
    assertTrue(new File("agent7/complete_way.pat").exists());
    assertTrue(new File("agent7/trained_xor.net").exists());
  }

  @Test
  void startAgentWalksTheSetCyclesAndKeepsTheQueue() throws Exception {
    clean("agent6");
    Agent agent = new Agent(7,100,1,0.5,"agent6","localhost",1605);
    agent.SetNet("xor.net");
    agent.SetCycles(3);
    agent.Start_Agent();

    assertEquals(3, agent.GetWay().size());
    assertTrue(agent.GetError() < 1, "MSE " + agent.GetError());
    // Warteschlange der Laenge 1: ab dem zweiten Punkt wird ersetzt, nicht angehaengt
    assertEquals(1, patterns(new File("agent6/current_patterns.pat")).size());
  }

  @Test
  void homeGivenAsNestedPathWithSpace(@TempDir File tmp) throws Exception {
    File home = new File(tmp, "meine agenten/agent");
    home.mkdirs();
    // The home folder is nested and its path contains a space, so the agent has to find and write
    // its files there.
    for (String f : new String[] {"xor.net", "sum.pat"}) Files.copy(new File("agent6", f).toPath(), new File(home, f).toPath());
    Agent agent = new Agent();
    agent.SetHome(home.getPath());
    agent.SetNet("xor.net");
    agent.SetCycles(1);
    agent.Start_Agent();

    assertTrue(agent.GetError() < 1, "MSE " + agent.GetError());
    for (String f : OUTPUT) assertTrue(new File(home, f).exists(), f);
  }

  @Test
  void failingBatchmanLeavesTheMseAtOne() {
    clean("agent5");
    Agent agent = new Agent();
    agent.SetHome("agent5");
    agent.SetNet("missing.net");
    agent.SetCycles(2);
    agent.Start_Agent();

    assertEquals(2, agent.GetWay().size());
    // Loading missing.net makes batchman fail, yet both cycles still add to the way and the MSE
    // stays at 1.0.
    assertEquals(1.0, agent.GetError());
  }

  @Test
  void suspendResumeAndStop() throws Exception {
    clean("agent4");
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    // Captures the agent's console messages; the finally block puts the original stream back.
    System.setOut(new PrintStream(printed, true));
    try {
      Agent agent = new Agent();
      agent.SetHome("agent4");
      agent.SetNet("xor.net");
      agent.SetCycles(1000);
      agent.start();
      waitFor(() -> agent.GetWay().size() >= 1);

      agent.set_suspend(true);
      assertTrue(agent.get_suspend());
      waitFor(() -> printed.toString().contains("agent4:Suspended"));
      int size = agent.GetWay().size();
      // While suspended the way must not grow, checked here after two seconds.
      Thread.sleep(2000);
      assertEquals(size, agent.GetWay().size());

      agent.set_suspend(false);
      waitFor(() -> agent.GetWay().size() > size);

      agent.Stop_Agent();
      agent.join(60000);
      assertFalse(agent.isAlive());
      assertTrue(printed.toString().contains("agent4:Agent stopped by force"));
    } finally {
      System.setOut(out);
    }
  }
}
