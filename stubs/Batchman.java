// Stand-in for SNNS's batch interpreter batchman (SNNS is served by no registry these machines reach).
// It runs the batch programs that Agent.savebat writes, and only their statements:
// loadNet, loadPattern, setInitFunc("Randomize_Weights",hi,lo), initNet, setPattern,
// while CYCLES<N do ... endwhile, trainNet, testNet, print, saveResult, saveNet.
// Units use the logistic activation; trainNet is one epoch of online backpropagation (learning rate 0.2).
// Standard output carries only what print prints; errors go to standard error with exit status 1.
// Call: batchman -f <batchfile>
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Batchman {

  static final double LEARNING_RATE = 0.2;
  static final String UNIT_LINE = "----|----------|----------|----------|----------|----|----------|--------------|----------|-------";

  // Netz: Units in Dateireihenfolge, Verbindungen je Ziel-Unit
  List<String[]> unitFields = new ArrayList<>();     // no, typeName, unitName, act, bias, st, position, act func, out func, sites
  List<Integer> unitNo = new ArrayList<>();
  double[] act, bias, delta;
  List<List<int[]>> sources = new ArrayList<>();     // je Unit: {Index der Quelle, Index ins Gewicht}
  List<Double> weights = new ArrayList<>();
  List<Integer> order = new ArrayList<>(), inputs = new ArrayList<>(), outputs = new ArrayList<>();
  String learnFunc = "Std_Backpropagation", updateFunc = "Topological_Order";

  Map<String, double[][][]> patterns = new HashMap<>();  // Datei -> {Eingaben, Ausgaben}
  double[][][] current;
  double initHi = 1.0, initLo = -1.0;
  int cycles = 0;
  double sse = 0, mse = 0;

  public static void main(String[] args) {
    java.util.Locale.setDefault(java.util.Locale.ROOT);   // Zahlen immer mit Punkt
    try {
      if (args.length != 2 || !args[0].equals("-f")) throw new IOException("usage: batchman -f <batchfile>");
      new Batchman().run(Files.readAllLines(new File(args[1]).toPath()));
    } catch (Exception e) {
      System.err.println("batchman: " + e);
      System.exit(1);
    }
  }

  void run(List<String> lines) throws IOException {
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.startsWith("while ")) {
        // Only a single "<" comparison of CYCLES, PAT, MSE or a number is parsed here; real
        // batchman also accepts other comparison operators and expressions in while conditions.
        String[] cond = line.substring(6, line.lastIndexOf(" do")).split("<");
        List<String> body = new ArrayList<>();
        while (!lines.get(++i).trim().equals("endwhile")) body.add(lines.get(i));
        while (value(cond[0].trim()) < value(cond[1].trim())) run(body);
      } else statement(line);
    }
  }

  void statement(String line) throws IOException {
    int open = line.indexOf('('), close = line.lastIndexOf(')');
    if (open < 0 || close < open) throw new IOException("unknown statement: " + line);
    String name = line.substring(0, open).trim();
    String[] a = line.substring(open + 1, close).split(",");
    for (int k = 0; k < a.length; k++) a[k] = a[k].trim().replace("\"", "");
    switch (name) {
      case "loadNet": loadNet(a[0]); break;
      case "loadPattern": patterns.put(a[0], loadPattern(a[0])); break;
      case "setInitFunc":
        if (!a[0].equals("Randomize_Weights")) throw new IOException("unknown init function: " + a[0]);
        initHi = value(a[1]); initLo = value(a[2]); break;
      case "initNet": initNet(); break;
      case "setPattern":
        current = patterns.get(a[0]);
        if (current == null) throw new IOException("pattern set not loaded: " + a[0]);
        break;
      case "trainNet": trainNet(); break;
      case "testNet": testNet(); break;
      case "print": System.out.println(value(a[0])); break;
      case "saveResult": saveResult(a[0], (int) value(a[1]), (int) value(a[2]), a[3].equals("TRUE"), a[4].equals("TRUE"), a[5].equals("append")); break;
      case "saveNet": saveNet(a[0]); break;
      default: throw new IOException("unknown statement: " + line);
    }
  }

  double value(String v) {
    switch (v) {
      case "CYCLES": return cycles;
      case "PAT": return current == null ? 0 : current[0].length;
      case "MSE": return mse;
      default: return Double.parseDouble(v);
    }
  }

  // ---------------- Netzdatei ----------------

  void loadNet(String file) throws IOException {
    List<String> lines = Files.readAllLines(new File(file).toPath());
    int u = section(lines, "unit definition section");
    // The unit lists are appended to, not cleared, so a second loadNet adds its units to those of
    // the first net; real batchman replaces the loaded network.
    for (; !lines.get(u).startsWith("---"); u++) {
      String[] f = lines.get(u).split("\\|", -1);
      for (int k = 0; k < f.length; k++) f[k] = f[k].trim();
      unitFields.add(f);
      unitNo.add(Integer.parseInt(f[0]));
      sources.add(new ArrayList<>());
    }
    int n = unitNo.size();
    act = new double[n]; bias = new double[n]; delta = new double[n];
    for (int k = 0; k < n; k++) {
      String[] f = unitFields.get(k);
      act[k] = Double.parseDouble(f[3]);
      bias[k] = Double.parseDouble(f[4]);
      if (f[5].startsWith("i")) inputs.add(k);
      if (f[5].startsWith("o")) outputs.add(k);
    }
    int target = -1;
    for (int c = section(lines, "connection definition section"); !lines.get(c).startsWith("---"); c++) {
      String[] f = lines.get(c).split("\\|", -1);
      if (!f[0].trim().isEmpty()) target = unitNo.indexOf(Integer.parseInt(f[0].trim()));
      for (String link : f[2].split(",")) {
        if (link.trim().isEmpty()) continue;
        String[] sw = link.split(":");
        sources.get(target).add(new int[] {unitNo.indexOf(Integer.parseInt(sw[0].trim())), weights.size()});
        weights.add(Double.parseDouble(sw[1].trim()));
      }
    }
    for (String line : lines) {
      // Both function names are only stored so that saveNet can write them back; training always
      // uses trainNet's backpropagation, whereas real SNNS trains with the learning function named
      // here.
      if (line.startsWith("learning function")) learnFunc = afterColon(line);
      if (line.startsWith("update function")) updateFunc = afterColon(line);
    }
    // Topologische Reihenfolge: eine Unit kommt nach all ihren Quellen
    while (order.size() < n) {
      int before = order.size();
      for (int k = 0; k < n; k++)
        if (!order.contains(k) && sources.get(k).stream().allMatch(s -> order.contains(s[0]))) order.add(k);
      if (order.size() == before) throw new IOException("net has a cycle: " + file);
    }
  }

  // erste Datenzeile hinter der Ueberschrift, ihrer Spaltenzeile und der Strichzeile
  int section(List<String> lines, String title) throws IOException {
    for (int k = 0; k < lines.size(); k++)
      if (lines.get(k).startsWith(title)) {
        int l = k + 1;
        while (!lines.get(l).startsWith("---")) l++;
        return l + 1;
      }
    throw new IOException("no " + title);
  }

  void saveNet(String file) throws IOException {
    int links = weights.size();
    try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
      out.print("SNNS network definition file V1.4-3D\ngenerated at " + new java.util.Date() + "\n\n");
      out.print("network name : " + new File(file).getName().replaceFirst("\\.net$", "") + "\nsource files :\n");
      out.print("no. of units : " + unitNo.size() + "\nno. of connections : " + links + "\nno. of unit types : 0\nno. of site types : 0\n\n\n");
      out.print("learning function : " + learnFunc + "\nupdate function   : " + updateFunc + "\n\n\n");
      out.print("unit definition section :\n\n");
      out.print("no. | typeName | unitName | act      | bias     | st | position | act func     | out func | sites\n");
      out.print(UNIT_LINE + "\n");
      for (int k = 0; k < unitNo.size(); k++) {
        String[] f = unitFields.get(k);
        out.printf("%3d | %-8s | %-8s | %8.5f | %8.5f | %-2s | %-8s | %-12s | %-8s | %s%n", unitNo.get(k), f[1], f[2], act[k], bias[k], f[5], f[6], f[7], f[8], f.length > 9 ? f[9] : "");
      }
      out.print(UNIT_LINE + "\n\n\n");
      out.print("connection definition section :\n\n");
      out.print("target | site | source:weight\n-------|------|------------------------------------------------\n");
      for (int k = 0; k < unitNo.size(); k++) {
        if (sources.get(k).isEmpty()) continue;
        StringBuilder line = new StringBuilder(String.format("%6d |      |", unitNo.get(k)));
        for (int[] s : sources.get(k)) line.append(String.format(" %d: %.5f,", unitNo.get(s[0]), weights.get(s[1])));
        out.println(line.substring(0, line.length() - 1));
      }
      out.print("-------|------|------------------------------------------------\n");
    }
  }

  static String afterColon(String line) {
    return line.substring(line.indexOf(':') + 1).trim();
  }

  // ---------------- Musterdatei ----------------

  double[][][] loadPattern(String file) throws IOException {
    int count = -1, in = -1, out = -1;
    List<Double> values = new ArrayList<>();
    for (String line : Files.readAllLines(new File(file).toPath())) {
      line = line.trim();
      if (line.startsWith("#")) continue;
      if (line.startsWith("No. of patterns")) count = Integer.parseInt(afterColon(line));
      else if (line.startsWith("No. of input units")) in = Integer.parseInt(afterColon(line));
      else if (line.startsWith("No. of output units")) out = Integer.parseInt(afterColon(line));
      else if (out >= 0 && !line.isEmpty()) for (String v : line.split("\\s+")) values.add(Double.parseDouble(v));
    }
    if (count < 0 || in < 0 || out < 0 || values.size() != count * (in + out))
      throw new IOException("not a pattern file: " + file);
    double[][][] set = {new double[count][in], new double[count][out]};
    int v = 0;
    for (int p = 0; p < count; p++) {
      for (int k = 0; k < in; k++) set[0][p][k] = values.get(v++);
      for (int k = 0; k < out; k++) set[1][p][k] = values.get(v++);
    }
    return set;
  }

  void saveResult(String file, int start, int end, boolean withIn, boolean withOut, boolean append) throws IOException {
    try (PrintWriter out = new PrintWriter(new FileWriter(file, append))) {
      out.print("SNNS result file V1.4-3D\ngenerated at " + new java.util.Date() + "\n\n");
      out.print("No. of patterns     : " + current[0].length + "\nNo. of input units  : " + inputs.size() + "\nNo. of output units : " + outputs.size() + "\n");
      out.print("startpattern        : " + start + "\nendpattern          : " + end + "\n");
      if (withIn) out.print("input patterns included\n");
      if (withOut) out.print("teaching output included\n");
      for (int p = start - 1; p < end; p++) {
        out.println("#" + (p + 1) + ".1");
        if (withIn) out.println(join(current[0][p]));
        if (withOut) out.println(join(current[1][p]));
        forward(current[0][p]);
        double[] o = new double[outputs.size()];
        for (int k = 0; k < o.length; k++) o[k] = act[outputs.get(k)];
        out.println(join(o));
      }
    }
  }

  static String join(double[] v) {
    StringBuilder s = new StringBuilder();
    for (double d : v) s.append(s.length() > 0 ? " " : "").append(String.format("%.5f", d));
    return s.toString();
  }

  // ---------------- Rechnen ----------------

  void initNet() {
    Random rand = new Random();
    for (int w = 0; w < weights.size(); w++) weights.set(w, initLo + (initHi - initLo) * rand.nextDouble());
    for (int k = 0; k < bias.length; k++) bias[k] = initLo + (initHi - initLo) * rand.nextDouble();
  }

  void forward(double[] in) {
    for (int k = 0; k < inputs.size(); k++) act[inputs.get(k)] = in[k];
    for (int u : order) {
      if (inputs.contains(u)) continue;
      double net = bias[u];
      for (int[] s : sources.get(u)) net += weights.get(s[1]) * act[s[0]];
      // The act func column of the net file is ignored and every unit uses this function, whereas
      // real SNNS applies the activation function named for each unit.
      act[u] = 1.0 / (1.0 + Math.exp(-net));
    }
  }

  void trainNet() throws IOException {
    if (current == null) throw new IOException("trainNet without a pattern set");
    for (int p = 0; p < current[0].length; p++) {
      forward(current[0][p]);
      java.util.Arrays.fill(delta, 0.0);
      for (int k = 0; k < outputs.size(); k++) delta[outputs.get(k)] = current[1][p][k] - act[outputs.get(k)];
      // rueckwaerts: Fehler der Unit mal Ableitung, an die Quellen weiterreichen, dann Gewichte aendern
      for (int r = order.size() - 1; r >= 0; r--) {
        int u = order.get(r);
        if (inputs.contains(u)) continue;
        delta[u] *= act[u] * (1.0 - act[u]);
        for (int[] s : sources.get(u)) {
          delta[s[0]] += delta[u] * weights.get(s[1]);
          weights.set(s[1], weights.get(s[1]) + LEARNING_RATE * delta[u] * act[s[0]]);
        }
        bias[u] += LEARNING_RATE * delta[u];
      }
    }
    cycles++;
  }

  void testNet() throws IOException {
    if (current == null) throw new IOException("testNet without a pattern set");
    sse = 0;
    for (int p = 0; p < current[0].length; p++) {
      forward(current[0][p]);
      for (int k = 0; k < outputs.size(); k++) sse += Math.pow(current[1][p][k] - act[outputs.get(k)], 2);
    }
    mse = sse / current[0].length;
  }
}
