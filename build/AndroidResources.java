// Build step run by Maven (generate-sources): unpacks the AARs' classes onto the class path,
// links the app's and the libraries' resources with Debian's aapt (v1) against API 29's
// framework-res.apk, writes each library's R class with the final ids, and points Robolectric
// at the linked resources. Usage: java build/AndroidResources.java <project dir> <android-all jar>
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
  static Path base, target;

  public static void main(String[] args) throws Exception {
    base = Path.of(args[0]).toAbsolutePath(); target = base.resolve("target");
    Path stamp = target.resolve("android-resources.stamp");
    List<Path> inputs = new ArrayList<>(files(base.resolve("src/main/res"))); inputs.addAll(files(target.resolve("aars")));
    inputs.add(base.resolve("src/main/AndroidManifest.xml")); inputs.add(base.resolve("build/AndroidResources.java"));
    long newest = 0; for (Path input : inputs) newest = Math.max(newest, Files.getLastModifiedTime(input).toMillis());
    if (Files.exists(stamp) && Files.exists(target.resolve("classes/androidx")) && Files.getLastModifiedTime(stamp).toMillis() >= newest) return;
    Path work = target.resolve("aar"); delete(work); delete(target.resolve("generated-sources/r"));
    Map<String, Path> libraries = new TreeMap<>();
    for (Path aar : files(target.resolve("aars"))) libraries.put(name(aar), unpack(aar, work, target.resolve("classes")));
    for (Path aar : files(target.resolve("test-aars"))) unpack(aar, work, target.resolve("test-classes"));
    List<Path> res = new ArrayList<>();
    for (Path library : libraries.values()) if (Files.isDirectory(library.resolve("res"))) res.add(library.resolve("res"));
    fix(res);
    Path scratch = target.resolve("aapt"); delete(scratch); Files.createDirectories(scratch);
    Path stub = frameworkStub(res, args[1], scratch);
    List<String> link = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
      "-S", base.resolve("src/main/res").toString()));
    for (Path dir : res) { link.add("-S"); link.add(dir.toString()); }
    link.addAll(List.of("-I", stub.toString(), "-I", FRAMEWORK, "-A", base.resolve("src/main/assets").toString(),
      "-F", target.resolve("resources.ap_").toString(), "-J", scratch.toString(), "--output-text-symbols", scratch.toString()));
    run(link);
    Map<String, String> symbols = symbols(scratch.resolve("R.txt"));
    for (Path library : libraries.values()) libraryR(library, symbols);
    Path config = target.resolve("test-classes/com/android/tools/test_config.properties"); Files.createDirectories(config.getParent());
    Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
      + "\nandroid_merged_assets=" + base.resolve("src/main/assets") + "\nandroid_custom_package=com.aldetix.codexconnect\n");
    Files.writeString(stamp, "");
  }

  static String name(Path file) { return file.getFileName().toString().replaceAll("\\.aar$", ""); }

  static List<Path> files(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> walk = Files.walk(dir)) { return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
  }

  static void delete(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> walk = Files.walk(dir)) { for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(path); }
  }

  /** Extracts the AAR, and its classes.jar and libs/*.jar into classes. */
  static Path unpack(Path aar, Path work, Path classes) throws IOException {
    Path dir = work.resolve(name(aar));
    extract(new FileInputStream(aar.toFile()), dir, entry -> true);
    for (Path jar : files(dir)) if (jar.toString().endsWith(".jar"))
      extract(new FileInputStream(jar.toFile()), classes, entry -> !entry.startsWith("META-INF/"));
    return dir;
  }

  interface Filter { boolean take(String entry); }

  static void extract(InputStream input, Path dir, Filter filter) throws IOException {
    try (ZipInputStream zip = new ZipInputStream(input)) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        if (entry.isDirectory() || !filter.take(entry.getName())) continue;
        Path out = dir.resolve(entry.getName()).normalize();
        if (!out.startsWith(dir)) continue;
        Files.createDirectories(out.getParent()); Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Rewrites what aapt v1 can't read in the libraries' resources (see BUILD-NOTES). */
  static void fix(List<Path> res) throws IOException {
    Map<String, String> macros = new HashMap<>();
    Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    List<Path> xml = new ArrayList<>();
    for (Path dir : res) for (Path file : files(dir)) if (file.toString().endsWith(".xml")) xml.add(file);
    for (Path file : xml) { Matcher matcher = macro.matcher(Files.readString(file)); while (matcher.find()) macros.put(matcher.group(1), matcher.group(2).trim()); }
    Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path file : xml) {
      String text = Files.readString(file), fixed = macro.matcher(text).replaceAll("");
      for (Matcher matcher; (matcher = use.matcher(fixed)).find(); ) fixed = matcher.replaceFirst(Matcher.quoteReplacement(macros.get(matcher.group(1))));
      if (file.getParent().getFileName().toString().startsWith("values")) {
        fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
          .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
          .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
          .replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
      } else fixed = fixed.replace("\"@id/", "\"@+id/");
      if (!fixed.equals(text)) Files.writeString(file, fixed);
    }
  }

  /**
   * Framework symbols newer than API 29 that the resources name, compiled into a package "android"
   * with their real ids read from android-all's android.R, so aapt can resolve them.
   */
  static Path frameworkStub(List<Path> res, String androidAll, Path scratch) throws Exception {
    Set<String> known = new HashSet<>();
    Matcher dumped = Pattern.compile("android:(\\w+)/(\\S+?):").matcher(output(List.of("aapt", "dump", "resources", FRAMEWORK)));
    while (dumped.find()) known.add(dumped.group(1) + "/" + dumped.group(2));
    Set<String> wanted = new TreeSet<>();
    Pattern reference = Pattern.compile("[@?]android:(attr|color|dimen|drawable|string|style|id|integer|bool)/([A-Za-z0-9_.]+)");
    Pattern attribute = Pattern.compile("(?:\\sandroid:|name=\"android:)([A-Za-z0-9_]+)");
    List<Path> dirs = new ArrayList<>(res); dirs.add(base.resolve("src/main/res"));
    for (Path dir : dirs) for (Path file : files(dir)) if (file.toString().endsWith(".xml")) {
      String text = Files.readString(file);
      for (Matcher matcher = reference.matcher(text); matcher.find(); ) wanted.add(matcher.group(1) + "/" + matcher.group(2));
      for (Matcher matcher = attribute.matcher(text); matcher.find(); ) wanted.add("attr/" + matcher.group(1));
    }
    wanted.removeAll(known);
    StringBuilder values = new StringBuilder("<resources>\n"), pins = new StringBuilder("<resources>\n");
    try (URLClassLoader loader = new URLClassLoader(new URL[]{Path.of(androidAll).toUri().toURL()}, null)) {
      for (String symbol : wanted) {
        String type = symbol.substring(0, symbol.indexOf('/')), name = symbol.substring(type.length() + 1);
        int id;
        try { id = loader.loadClass("android.R$" + type).getField(name.replace('.', '_')).getInt(null); } catch (ReflectiveOperationException missing) { continue; }
        values.append(switch (type) {
          case "attr" -> "<attr name=\"" + name + "\" format=\"" + (name.equals("lStar") ? "float" : "reference|string|integer|boolean|color|float|dimension|fraction") + "\"/>";
          case "color" -> "<color name=\"" + name + "\">#ff808080</color>";
          case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
          case "id" -> "<item type=\"id\" name=\"" + name + "\"/>";
          case "style" -> "<style name=\"" + name + "\"/>";
          case "integer" -> "<integer name=\"" + name + "\">0</integer>";
          case "bool" -> "<bool name=\"" + name + "\">false</bool>";
          default -> "<item type=\"" + type + "\" name=\"" + name + "\">#ff808080</item>";
        }).append('\n');
        pins.append("<public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
      }
    }
    Path dir = scratch.resolve("framework-stub"); Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
    Files.writeString(dir.resolve("res/values/public.xml"), pins + "</resources>\n");
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path apk = dir.resolve("stub.apk");
    run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(), "-F", apk.toString()));
    return apk;
  }

  /** "type name" → the line's value, from an R.txt. */
  static Map<String, String> symbols(Path file) throws IOException {
    Map<String, String> result = new HashMap<>();
    for (String line : Files.readAllLines(file)) {
      String[] parts = line.split(" ", 4);
      if (parts.length == 4) result.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
    }
    return result;
  }

  static void libraryR(Path library, Map<String, String> symbols) throws IOException {
    Path txt = library.resolve("R.txt");
    if (!Files.exists(txt)) return;
    Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(library.resolve("AndroidManifest.xml")));
    if (!matcher.find()) return;
    String pkg = matcher.group(1);
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String key : new TreeSet<>(symbols(txt).keySet())) {
      String value = symbols.get(key);
      if (value == null) continue;
      String[] parts = key.split(" "), typed = value.split(" ", 2);
      types.computeIfAbsent(parts[0], type -> new StringBuilder()).append("    public static final ").append(typed[0]).append(' ').append(parts[1]).append(" = ")
        .append(typed[1]).append(";\n");
    }
    StringBuilder source = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    for (var type : types.entrySet()) source.append("  public static final class ").append(type.getKey()).append(" {\n").append(type.getValue()).append("  }\n");
    Path out = target.resolve("generated-sources/r/" + pkg.replace('.', '/') + "/R.java");
    Files.createDirectories(out.getParent()); Files.writeString(out, source.append("}\n").toString());
  }

  static String output(List<String> command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String text = new String(process.getInputStream().readAllBytes());
    if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command.subList(0, 2)) + " failed:\n" + text);
    return text;
  }

  static void run(List<String> command) throws Exception { output(command); }
}
