// Single-file JDK program (run as: java tools/AarPrep.java <basedir> <buildDir> <androidPackage>).
// Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put every
// resolved AAR into target/aars/. It
//   1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, so kotlinc, javac and
//      surefire see the library classes (Maven itself never puts an .aar on a class path);
//   2. unpacks each AAR's res/ to target/aar/<name>/res (and assets/ into target/merged-assets),
//      then rewrites what Debian's aapt 1 (framework API 29) cannot read: see sanitize();
//   3. runs aapt once: the app's R.java into target/generated-sources/r, the merged symbol table
//      target/R.txt, and the binary resource APK target/resources.ap_ for Robolectric;
//   4. writes one R.java per library package with the symbols of that AAR's R.txt and the final
//      ids from target/R.txt (library classes read their own R at run time);
//   5. writes target/test-classes/com/android/tools/test_config.properties (what AGP writes for
//      includeAndroidResources=true), which makes Robolectric load target/resources.ap_.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarPrep {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] a) throws Exception {
    long t0 = System.currentTimeMillis();
    Path base = Paths.get(a[0]).toAbsolutePath();
    Path target = Paths.get(a[1]).toAbsolutePath();
    String pkg = a[2];
    Path aars = target.resolve("aars");
    Path classes = target.resolve("classes");
    Path aarDir = target.resolve("aar");
    Path assets = target.resolve("merged-assets");
    Path rDir = target.resolve("generated-sources/r");
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Files.createDirectories(classes);
    Files.createDirectories(assets);
    copyTree(base.resolve("src/main/assets"), assets);

    List<Path> aarFiles = new ArrayList<>();
    if (Files.isDirectory(aars))
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(aars, "*.aar")) { ds.forEach(aarFiles::add); }
    Collections.sort(aarFiles);

    List<String> resDirs = new ArrayList<>();
    for (Path aar : aarFiles) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path out = aarDir.resolve(name);
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements(); ) {
          ZipEntry e = en.nextElement();
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { unjar(in, classes); }
          } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
            write(z, e, out.resolve(n));
          } else if (n.startsWith("assets/")) {
            write(z, e, assets.resolve(n.substring("assets/".length())));
          }
        }
      }
      if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
    }

    sanitize(resDirs);

    // aapt: the first -S wins on duplicates, so the app's own res comes first.
    deleteTree(rDir);
    Files.createDirectories(rDir);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "--custom-package", pkg, "-M", manifest.toString(), "-I", FRAMEWORK,
        "-J", rDir.toString(), "--output-text-symbols", target.toString(),
        "-F", target.resolve("resources.ap_").toString()));
    Path appRes = base.resolve("src/main/res");
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    if (hasFiles(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println("aapt failed (" + rc + "): " + String.join(" ", cmd));
      System.exit(rc);
    }

    // Library R classes: like AGP, only the symbols listed in each AAR's R.txt, with the final
    // ids from the merged table (aapt --extra-packages would copy the whole app R into every
    // library package: ~2.5 MB of Java per package, 30 s of javac for 50 AARs).
    Map<String, String> merged = readRTxt(target.resolve("R.txt"));
    Map<String, Map<String, String>> perPackage = new TreeMap<>();
    int missing = 0;
    for (Path aar : aarFiles) {
      Path dir = aarDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
      Path rtxt = dir.resolve("R.txt"), man = dir.resolve("AndroidManifest.xml");
      if (!Files.exists(rtxt) || !Files.exists(man)) continue;
      Matcher mm = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(man));
      if (!mm.find() || mm.group(1).equals(pkg)) continue;
      Map<String, String> syms = perPackage.computeIfAbsent(mm.group(1), k -> new TreeMap<>());
      for (String key : readRTxt(rtxt).keySet()) {
        String v = merged.get(key);
        if (v != null) syms.put(key, v);
        else if (!newerFrameworkAttr(syms, merged, key)) missing++;
      }
    }
    for (var e : perPackage.entrySet()) writeR(rDir, e.getKey(), e.getValue());
    if (missing > 0)
      System.out.println("[AarPrep] " + missing + " library R symbols are absent from the merged table"
          + " (resources dropped for aapt 1, e.g. -v31 only); code that touches them fails at run time");

    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
        + "android_merged_assets=" + assets + "\n"
        + "android_custom_package=" + pkg + "\n");
    System.out.println("[AarPrep] " + aarFiles.size() + " AARs, " + perPackage.size()
        + " library R classes, " + (System.currentTimeMillis() - t0) + " ms");
  }


  // Framework attrs newer than API 29 that library code reads by styleable index (androidx.core's
  // ColorStateListItem_android_lStar): aapt 1 dropped them from the arrays, so the index field would be
  // missing (NoSuchFieldError). Append the attr's id (API 31+) to that package's copy of the array and point
  // the index at it; the XML never sets it, so it reads as absent.
  static final Map<String, String> NEWER_ATTRS = Map.of("lStar", "0x01010647");

  static boolean newerFrameworkAttr(Map<String, String> syms, Map<String, String> merged, String key) {
    Matcher m = Pattern.compile("styleable (\\w+)_android_(\\w+)").matcher(key);
    if (!m.matches() || !NEWER_ATTRS.containsKey(m.group(2))) return false;
    String arrKey = "styleable " + m.group(1);
    String arr = syms.getOrDefault(arrKey, merged.get(arrKey));
    if (arr == null) return false;
    String body = arr.substring(arr.indexOf('{') + 1, arr.lastIndexOf('}')).trim();
    int n = body.isEmpty() ? 0 : body.split(",").length;
    syms.put(arrKey, "int[] { " + (n == 0 ? "" : body + ", ") + NEWER_ATTRS.get(m.group(2)) + " }");
    syms.put(key, "int " + n);
    return true;
  }

  // ---- make AAPT2-era library resources digestible for Debian's aapt 1 (framework API 29) ----
  static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>\\s*", Pattern.DOTALL);
  static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  static final Pattern ATTR = Pattern.compile("\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(?:/>|>.*?</attr>)", Pattern.DOTALL);
  static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>");
  static final Pattern ITEM_ANDROID = Pattern.compile("\\s*<item name=\"android:([A-Za-z0-9_]+)\"[^>]*?(?:/>|>.*?</item>)", Pattern.DOTALL);
  static final Pattern XML_ATTR_ANDROID = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");

  static void sanitize(List<String> resDirs) throws Exception {
    Set<String> fw = frameworkAttrs();
    Map<String, String> macros = new HashMap<>();
    List<Path> xmls = new ArrayList<>();
    Pattern newerApi = Pattern.compile(".*-v(\\d+)$");
    for (String d : resDirs) {
      // configurations for API 30+ (values-v31, color-v31, ...) name framework resources that the
      // API 29 framework-res.apk lacks; at run time the lower-API variants are used instead
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(d))) {
        for (Path sub : ds) {
          Matcher m = newerApi.matcher(sub.getFileName().toString());
          if (m.matches() && Integer.parseInt(m.group(1)) > 29) deleteTree(sub);
        }
      }
      try (var s = Files.walk(Paths.get(d))) { s.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add); }
    }
    int changed = 0;
    for (Path f : xmls) {                      // pass 1: values files
      if (!f.getParent().getFileName().toString().startsWith("values")) continue;
      String t = Files.readString(f), o = t;
      Matcher m = MACRO.matcher(t);            // <macro> (aapt2 only): remember and drop
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      t = MACRO.matcher(t).replaceAll("");
      t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
      t = DIMEN_FRACTION.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      t = replace(STYLEABLE, t, sm -> {          // aapt2 tolerates an attr listed twice, aapt 1 does not
        Set<String> seen = new HashSet<>();
        String body = replace(ATTR, sm.group(2), am -> {
          String n = am.group(1);
          boolean android = n.startsWith("android:");
          if (!seen.add(n) || (android && !fw.contains(n.substring(8)))) return "";
          // a framework attr may not be re-declared with a format in aapt 1
          return android ? am.group().replaceFirst("<attr .*", "<attr name=\"" + n + "\"/>") : am.group();
        });
        return sm.group(1) + body + sm.group(3);
      });
      t = replace(ITEM_ANDROID, t, im -> fw.contains(im.group(1)) ? im.group() : "");
      if (!t.equals(o)) { Files.writeString(f, t); changed++; }
    }
    for (Path f : xmls) {                      // pass 2: every xml: expand @macro/, drop unknown android: attributes
      String t = Files.readString(f), o = t;
      for (int i = 0; i < 5 && t.contains("@macro/"); i++)
        t = replace(Pattern.compile("@macro/([A-Za-z0-9_.]+)"), t, mm -> macros.getOrDefault(mm.group(1), mm.group()));
      if (!f.getParent().getFileName().toString().startsWith("values")) {
        t = replace(XML_ATTR_ANDROID, t, am -> fw.contains(am.group(1)) ? am.group() : "");
        t = t.replace("\"@id/", "\"@+id/");   // aapt 1 does not resolve forward @id references
      }
      if (!t.equals(o)) { Files.writeString(f, t); changed++; }
    }
    System.out.println("[AarPrep] sanitized " + changed + " library resource files, " + macros.size() + " macros expanded");
  }

  static String replace(Pattern p, String t, java.util.function.Function<Matcher, String> f) {
    Matcher m = p.matcher(t);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    m.appendTail(sb);
    return sb.toString();
  }

  static Set<String> frameworkAttrs() throws Exception {
    Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
    Set<String> s = new HashSet<>();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+): flags=0x40000000");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String line; (line = r.readLine()) != null; ) {
        Matcher m = spec.matcher(line);
        if (m.find()) s.add(m.group(1));
      }
    }
    p.waitFor();
    return s;
  }

  /** R.txt lines "int TYPE NAME VALUE" / "int[] styleable NAME { .. }" -> "TYPE NAME" -> "int|int[] VALUE". */
  static Map<String, String> readRTxt(Path f) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    for (String line : Files.readAllLines(f)) {
      String[] t = line.trim().split(" ", 4);
      if (t.length == 4) m.put(t[1] + " " + t[2], t[0] + " " + t[3]);
    }
    return m;
  }

  static void writeR(Path rDir, String pkg, Map<String, String> syms) throws IOException {
    Map<String, StringBuilder> types = new TreeMap<>();
    for (var e : syms.entrySet()) {
      String[] k = e.getKey().split(" "), v = e.getValue().split(" ", 2);
      types.computeIfAbsent(k[0], x -> new StringBuilder())
          .append("    public static final ").append(v[0]).append(' ').append(k[1]).append(" = ")
          .append(v[1]).append(";\n");
    }
    StringBuilder s = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
    for (var e : types.entrySet())
      s.append("  public static final class ").append(e.getKey()).append(" {\n    private ")
          .append(e.getKey()).append("() {}\n").append(e.getValue()).append("  }\n");
    s.append("}\n");
    Path f = rDir.resolve(pkg.replace('.', '/') + "/R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, s);
  }

  static void unjar(InputStream in, Path dest) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
          || n.equals("META-INF/MANIFEST.MF")) continue;
      Path t = dest.resolve(n).normalize();
      if (!t.startsWith(dest)) continue;
      Files.createDirectories(t.getParent());
      Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void write(ZipFile z, ZipEntry e, Path t) throws IOException {
    Files.createDirectories(t.getParent());
    try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
  }

  static boolean hasFiles(Path d) throws IOException {
    if (!Files.isDirectory(d)) return false;
    try (var s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void copyTree(Path from, Path to) throws IOException {
    if (!Files.isDirectory(from)) return;
    try (var s = Files.walk(from)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(t);
        else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (var s = Files.walk(d)) {
      s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
  }
}
