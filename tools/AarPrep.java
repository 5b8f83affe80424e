// AarPrep: make Maven-resolved AARs usable without Gradle or the Android SDK.
// Run as a single-file Java program (java tools/AarPrep.java key=value ...), normally from pom.xml (exec-maven-plugin).
//  1. unpacks every AAR listed in aarsAll (a classpath file written by dependency:build-classpath, in Maven's order)
//  2. extracts classes.jar + libs/*.jar of AARs in aarsMain into `classes`, of test-only AARs into `testClasses`
//  3. copies app res + every AAR's res into work/res/*, rewriting aapt2-only constructs that aapt v1 rejects
//  4. runs aapt v1: one resource APK + R.java for the app package; then an R.java for every library package,
//     holding the fields named in that AAR's R.txt with the final values from aapt's R.txt
//  5. writes com/android/tools/test_config.properties for Robolectric
// Skips all of it when its inputs have not changed since the last run (so javac does not recompile R).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
  /**
   * Arguments as key=value pairs, filled once by main and read by every other method, either
   * through arg or directly for the optional keys; a key given twice keeps its last value.
   */
  static Map<String, String> a = new HashMap<>();

  /**
   * Required keys only: a missing one fails at once and names the key, while optional keys such as
   * package, aapt, assets, extraPackages, targetSdk and tool are read from the map directly.
   */
  static String arg(String k) {
    String v = a.get(k);
    if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
    return v;
  }

  public static void main(String[] args) throws Exception {
    // Each argument is split at its first '=', so a value may itself contain '='; an argument with
    // no '=' makes substring throw StringIndexOutOfBoundsException.
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path work = Paths.get(arg("work"));
    // Every framework file is checked before any work, so a missing install fails with the apt-get
    // hint instead of a later aapt error.
    for (String fw : arg("framework").split(File.pathSeparator))
      if (!Files.exists(Paths.get(fw)))
        throw new IllegalStateException(fw + " not found: apt-get update && apt-get install -y aapt android-framework-res");
    // Both lists keep Maven's order; aarsAll decides what is unpacked and whose resources and R
    // classes are made, and aarsMain only decides where classes go.
    List<Path> all = readCp(arg("aarsAll")), main = readCp(arg("aarsMain"));
    Path stamp = work.resolve("aarprep.stamp");
    String fingerprint = fingerprint(args, all);
    // A rerun is skipped only when the stamp text matches and the APK, the test config and the
    // marker inside classes all still exist, so emptying classes alone is enough to force a full
    // run.
    if (Files.exists(stamp) && fingerprint.equals(new String(Files.readAllBytes(stamp), StandardCharsets.UTF_8))
        && Files.exists(Paths.get(arg("apk"))) && Files.exists(Paths.get(arg("testConfig")))
        && Files.exists(Paths.get(arg("classes"), "META-INF", "aarprep.done"))) {
      System.out.println("[AarPrep] up to date");
      return;
    }
    // The stamp goes first, so a run that fails partway is never taken as up to date on the next
    // run.
    Files.deleteIfExists(stamp);
    // Main AARs are matched by file name only, not by full path.
    Set<String> mainNames = main.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    Path classes = Paths.get(arg("classes")), testClasses = Paths.get(arg("testClasses"));
    Path exploded = work.resolve("exploded"), resOut = work.resolve("res");
    // The merged res tree is rebuilt from scratch on every run, while exploded AARs are kept and
    // reused below.
    deleteTree(resOut);
    Files.createDirectories(exploded);

    // 1+2: unpack, extract classes (first removing what the previous run extracted, in case an AAR went away)
    Path extractedList = work.resolve("extracted-classes.txt");
    // Every file recorded by the previous run is deleted, whether or not its AAR is still listed,
    // and is then extracted again below; this is how classes from a dropped AAR leave classes and
    // testClasses.
    if (Files.exists(extractedList)) for (String f : Files.readAllLines(extractedList, StandardCharsets.UTF_8)) Files.deleteIfExists(Paths.get(f));
    List<String> extracted = new ArrayList<>();
    List<String[]> libs = new ArrayList<>(); // {name, package, res dir, R.txt}
    for (Path aar : all) {
      // For example, foo-1.2.aar is unpacked to exploded/foo-1.2, and that name also labels its
      // res copy.
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = exploded.resolve(name);
      // An AAR is unpacked again only when its folder is missing or older than the AAR file, and
      // then the whole folder is replaced.
      if (!Files.isDirectory(dir) || Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(aar, dir, e -> true);
      }
      // Any AAR not named in aarsMain counts as test-only, so its classes go to testClasses.
      Path dest = mainNames.contains(aar.getFileName().toString()) ? classes : testClasses;
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
      // Skipped entries are module-info.class, the META-INF/versions tree, signature files
      // directly under META-INF and the jar manifest; all other entries share one folder, where a
      // later jar overwrites an earlier jar's file of the same name.
      for (Path j : jars)
        extracted.addAll(unzip(j, dest, e -> !e.equals("module-info.class") && !e.startsWith("META-INF/versions/")
            && !e.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)") && !e.equals("META-INF/MANIFEST.MF")));
      // Every AAR must hold AndroidManifest.xml or readAllBytes throws; a manifest without
      // package= gives a null package, and that library then gets no R class.
      String pkg = manifestPackage(new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8));
      // Null marks a missing res folder or R.txt; both are checked before use.
      libs.add(new String[] {name, pkg, Files.isDirectory(dir.resolve("res")) ? dir.resolve("res").toString() : null,
          Files.exists(dir.resolve("R.txt")) ? dir.resolve("R.txt").toString() : null});
    }

    // Recorded so the next run can delete exactly these files first.
    Files.write(extractedList, extracted, StandardCharsets.UTF_8);

    // 3: resources, with aapt2 -> aapt1 rewrites
    Map<String, String> macros = new HashMap<>();
    List<Path> resRoots = new ArrayList<>();
    List<Path> appRes = new ArrayList<>();
    // App res folders that do not exist are skipped silently; app roots come first, then library
    // roots in aarsAll order.
    for (String r : arg("res").split(File.pathSeparator)) if (Files.isDirectory(Paths.get(r))) appRes.add(Paths.get(r));
    resRoots.addAll(appRes);
    for (String[] l : libs) if (l[2] != null) resRoots.add(Paths.get(l[2]));
    // Macros are collected from all roots before any copying, so a file may use a macro defined in
    // another library; a name defined twice keeps the later root's value.
    for (Path r : resRoots) collectMacros(r, macros);
    List<String> sDirs = new ArrayList<>();
    int n = 0;
    for (Path r : resRoots) {
      // The numbered prefix keeps the root order visible; for example, the first app root becomes
      // 000-app, and a library whose res is exploded/foo-1.2/res becomes 001-foo-1.2.
      Path out = resOut.resolve(String.format("%03d-%s", n++, appRes.contains(r) ? "app" : r.getParent().getFileName()));
      // Roots that hold no files are left out of aapt's -S list.
      if (copyRes(r, out, macros) > 0) sDirs.add(out.toString());
    }

    // manifest: copy, inject package= if the manifest has none (AGP 8 style, namespace in build.gradle)
    String appPkg = a.get("package");
    String man = new String(Files.readAllBytes(Paths.get(arg("manifest"))), StandardCharsets.UTF_8);
    // package= is added only when the manifest has none; for example, <manifest xmlns:android=...
    // becomes <manifest package="a.b" xmlns:android=.... When both exist, the argument still
    // becomes appPkg for the library R skip and the Robolectric config.
    if (manifestPackage(man) == null) {
      if (appPkg == null) throw new IllegalStateException("manifest has no package=, pass package=...");
      man = man.replaceFirst("<manifest\\b", "<manifest package=\"" + appPkg + "\"");
    }
    if (appPkg == null) appPkg = manifestPackage(man);
    Path manOut = work.resolve("AndroidManifest.xml");
    Files.write(manOut, man.getBytes(StandardCharsets.UTF_8));

    // 4: aapt
    Path gen = Paths.get(arg("gen")), apk = Paths.get(arg("apk"));
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(apk.getParent());
    Files.deleteIfExists(apk);
    Path symbols = work.resolve("symbols");
    deleteTree(symbols);
    Files.createDirectories(symbols);
    // -f overwrites outputs, -m puts R.java under package folders in gen, -0 arsc stores
    // resources.arsc uncompressed, and --output-text-symbols writes the R.txt read in step 4b;
    // aapt takes the first -S match, so app resources win over library ones.
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors", "-0", "arsc",
        "-M", manOut.toString(), "-J", gen.toString(), "-F", apk.toString(),
        "--output-text-symbols", symbols.toString()));
    for (String fw : arg("framework").split(File.pathSeparator)) { cmd.add("-I"); cmd.add(fw); } // framework-res.apk [:more]
    if (a.containsKey("extraPackages")) cmd.addAll(List.of("--extra-packages", a.get("extraPackages")));
    if (a.containsKey("targetSdk")) cmd.addAll(List.of("--target-sdk-version", a.get("targetSdk")));
    for (String s : sDirs) { cmd.add("-S"); cmd.add(s); }
    // Assets default to src/main/assets and are passed only when that folder exists.
    Path assets = Paths.get(a.getOrDefault("assets", "src/main/assets"));
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // The exact command line is kept in work next to aapt.log.
    Files.write(work.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + cmd.get(0) + ": apt-get update && apt-get install -y aapt android-framework-res", e);
    }
    // stderr is merged, and the output is read to its end before waitFor, so aapt cannot stall on
    // a full pipe.
    String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    Files.write(work.resolve("aapt.log"), log.getBytes(StandardCharsets.UTF_8));
    if (rc != 0) {
      // Only lines containing "rror" (Error or error) are echoed, at most 40 of them; the full
      // output is in aapt.log.
      System.err.println(log.lines().filter(x -> x.contains("rror")).limit(40).collect(Collectors.joining("\n")));
      throw new IllegalStateException("aapt failed (exit " + rc + "), full log: " + work.resolve("aapt.log"));
    }

    // 4b: library R classes: the fields each AAR's R.txt names, with the app's final values
    Map<String, String[]> fin = new HashMap<>(); // "type name" -> {javaType, value}
    // R.txt lines look like "int drawable icon 0x7f020000" or "int[] styleable View { 0x1, 0x2 }";
    // splitting into at most 4 fields keeps an array value, spaces included, in the last one.
    for (String line : Files.readAllLines(symbols.resolve("R.txt"), StandardCharsets.UTF_8)) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) fin.put(f[1] + " " + f[2], new String[] {f[0], f[3]});
    }
    Map<String, TreeSet<String>> perPkg = new TreeMap<>();
    for (String[] l : libs) {
      // Libraries with no package, with the app's package (whose R.java aapt already wrote) or
      // with no R.txt are skipped; libraries sharing a package merge into one TreeSet, so each
      // field is written once.
      if (l[1] == null || l[1].equals(appPkg) || l[3] == null) continue;
      for (String line : Files.readAllLines(Paths.get(l[3]), StandardCharsets.UTF_8)) {
        String[] f = line.split(" ", 4);
        if (f.length == 4) perPkg.computeIfAbsent(l[1], k -> new TreeSet<>()).add(f[1] + " " + f[2]);
      }
    }
    int missing = 0;
    for (Map.Entry<String, TreeSet<String>> e : perPkg.entrySet()) {
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (String key : e.getValue()) {
        String[] v = fin.get(key);
        // A symbol the library's R.txt names but the merged R.txt lacks is counted and left out
        // rather than failing the run.
        if (v == null) { missing++; continue; }
        String[] tn = key.split(" ");
        // Array values lose their braces here and get them back when written; for example, "{ 0x1,
        // 0x2 }" becomes "0x1, 0x2" and is emitted as "= { 0x1, 0x2 };".
        String value = v[0].equals("int[]") ? v[1].replace('{', ' ').replace('}', ' ').trim() : v[1];
        // Fields are grouped into one nested class per resource type; TreeMap and TreeSet keep
        // classes and fields sorted, so the output is the same from run to run.
        byType.computeIfAbsent(tn[0], k -> new StringBuilder()).append("    public static final ").append(v[0])
            .append(' ').append(tn[1]).append(v[0].equals("int[]") ? " = { " + value + " };\n" : " = " + value + ";\n");
      }
      StringBuilder j = new StringBuilder("/* generated by tools/AarPrep.java from aapt's R.txt */\npackage ")
          .append(e.getKey()).append(";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, StringBuilder> t : byType.entrySet())
        j.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey())
            .append("() {}\n").append(t.getValue()).append("  }\n");
      j.append("}\n");
      // Package a.b is written to gen/a/b/R.java, beside the app R.java that aapt generated.
      Path rj = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(rj.getParent());
      Files.write(rj, j.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (missing > 0) System.out.println("[AarPrep] note: " + missing + " symbols named in library R.txt files are not among the merged resources (removed in the newer versions picked here); left out");

    // 5: Robolectric build-system properties
    Path tc = Paths.get(arg("testConfig"));
    Files.createDirectories(tc.getParent());
    Properties props = new Properties();
    // Absolute paths let Robolectric find the files whatever its working directory is.
    props.setProperty("android_merged_manifest", manOut.toAbsolutePath().toString());
    props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    props.setProperty("android_custom_package", appPkg);
    try (OutputStream o = Files.newOutputStream(tc)) { props.store(o, "written by tools/AarPrep.java"); }
    Files.createDirectories(classes.resolve("META-INF"));
    // This marker inside classes is one of the outputs the up-to-date check at the start needs.
    Files.write(classes.resolve("META-INF").resolve("aarprep.done"), new byte[0]);
    // The stamp is written last, so only a run that reaches this point counts as up to date.
    Files.write(stamp, fingerprint.getBytes(StandardCharsets.UTF_8));
    // The +1 counts the app package, whose R.java comes from aapt.
    System.out.println("[AarPrep] " + all.size() + " AARs (" + main.size() + " main), " + sDirs.size()
        + " res dirs, R for " + (perPkg.size() + 1) + " packages -> " + apk);
  }

  // ---- resource rewriting -------------------------------------------------------------------
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

  /**
   * Only .xml files in a folder whose name starts with values are scanned; a macro's value is its
   * trimmed body, and a later file overrides an earlier one with the same name.
   */
  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        Matcher m = MACRO.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  /**
   * Returns the number of files copied; XML is rewritten through fix, and every other file is
   * copied byte for byte over any existing copy.
   */
  static int copyRes(Path src, Path dst, Map<String, String> macros) throws IOException {
    int count = 0;
    try (Stream<Path> s = Files.walk(src)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path t = dst.resolve(src.relativize(f).toString());
        Files.createDirectories(t.getParent());
        String dirName = f.getParent().getFileName().toString();
        if (f.toString().endsWith(".xml")) {
          String x = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
          // A folder counts as values only when it is named exactly values or starts with values-,
          // which decides which rewrites apply.
          x = fix(x, dirName.equals("values") || dirName.startsWith("values-"), macros);
          Files.write(t, x.getBytes(StandardCharsets.UTF_8));
        } else {
          Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
        }
        count++;
      }
    }
    return count;
  }

  static String fix(String x, boolean values, Map<String, String> macros) {
    if (values) {
      // aapt2's <id name=".."/> shorthand -> <item type="id" .../>
      x = x.replaceAll("<id(\\s+name=\"[^\"]*\")\\s*/>", "<item type=\"id\"$1/>");
      x = x.replaceAll("<id(\\s+name=\"[^\"]*\")\\s*>\\s*</id>", "<item type=\"id\"$1/>");
      // re-declaring a framework attr with a format: aapt1 says 'already been defined'
      x = replace(x, Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]*\"[^>]*>"), m -> m.replaceAll("\\s+format=\"[^\"]*\"", ""));
      // <dimen>30%</dimen>: aapt1 allows no fraction in a dimen
      x = x.replaceAll("<dimen name=\"([^\"]+)\">\\s*(-?[0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      // aapt2 macros: drop the definitions (their uses are inlined below)
      x = MACRO.matcher(x).replaceAll("");
    } else {
      // forward references (@id/x before android:id="@+id/x") are fine for aapt2, not for aapt1
      x = x.replace("\"@id/", "\"@+id/");
    }
    // Macro uses are replaced in up to five passes, so a macro whose value uses another macro is
    // expanded as well; unknown names, and nesting deeper than five levels, stay as written.
    if (!macros.isEmpty() && x.contains("@macro/")) {
      for (int i = 0; i < 5 && x.contains("@macro/"); i++)
        x = replace(x, Pattern.compile("@macro/([A-Za-z0-9_.]+)"), m -> {
          // substring(7) drops the seven characters of "@macro/", so @macro/foo looks up foo.
          String v = macros.get(m.substring(7));
          return v == null ? m : v;
        });
    }
    return x;
  }

  interface F { String f(String s); }

  /**
   * Applies fn to each match in order; quoteReplacement keeps any $ or \ in fn's result literal,
   * so they are not read as group references.
   */
  static String replace(String x, Pattern p, F fn) {
    Matcher m = p.matcher(x);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(fn.f(m.group())));
    m.appendTail(sb);
    return sb.toString();
  }

  // ---- helpers --------------------------------------------------------------------------------
  static String fingerprint(String[] args, List<Path> aars) throws IOException {
    // The fingerprint lists the arguments in order, then the path, size and modification time of
    // each AAR, the manifest, every file under res and assets and, if given, this tool; any change
    // there forces a full run.
    StringBuilder sb = new StringBuilder(String.join("\n", args)).append('\n');
    List<Path> files = new ArrayList<>(aars);
    files.add(Paths.get(arg("manifest")));
    for (String k : (a.getOrDefault("res", "-") + File.pathSeparator + a.getOrDefault("assets", "src/main/assets")).split(File.pathSeparator)) {
      Path d = Paths.get(k);
      // Sorted so the same set of files always gives the same text.
      if (Files.isDirectory(d)) try (Stream<Path> s = Files.walk(d)) { s.filter(Files::isRegularFile).sorted().forEach(files::add); }
    }
    if (a.containsKey("tool")) files.add(Paths.get(a.get("tool"))); // this source file: edits force a rerun
    for (Path f : files)
      sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
    return sb.toString();
  }

  static String manifestPackage(String man) {
    // Finds package= anywhere in the <manifest ...> start tag, across lines: <manifest
    // xmlns:android="..." package="a.b"> gives a.b, and no match gives null.
    Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(man);
    return m.find() ? m.group(1) : null;
  }

  /**
   * An empty or blank classpath file gives an empty list rather than one empty path.
   */
  static List<Path> readCp(String file) throws IOException {
    String s = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
    List<Path> r = new ArrayList<>();
    if (!s.isEmpty()) for (String e : s.split(File.pathSeparator)) r.add(Paths.get(e));
    return r;
  }

  interface Filter { boolean ok(String entry); }

  /**
   * Returns the paths written; folder entries and entries the filter rejects are skipped, and an
   * entry that would resolve outside dest, such as ../x, throws IOException before anything is
   * written for it.
   */
  static List<String> unzip(Path zip, Path dest, Filter filter) throws IOException {
    List<String> written = new ArrayList<>();
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (e.isDirectory() || !filter.ok(e.getName())) continue;
        Path t = dest.resolve(e.getName()).normalize();
        if (!t.startsWith(dest.normalize())) throw new IOException("bad zip entry " + e.getName());
        Files.createDirectories(t.getParent());
        // Copies only the current entry, because ZipInputStream reports end of stream at each
        // entry's end.
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        written.add(t.toString());
      }
    }
    return written;
  }

  /**
   * Deletes in reverse path order, so children go before their folder and each folder is empty
   * when deleted; a path that does not exist is left alone.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
