// Build step run by exec-maven-plugin (generate-sources), as `java build-tools/AndroidPrep.java <target> <android-all.jar> <framework-res.apk> <excluded.txt>`:
// copies the sources less build-tools/excluded.txt, unpacks the AARs onto the class paths, links the resources
// with Debian's aapt, writes the libraries' R classes and Robolectric's test_config.properties.
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidPrep {
    /**
     * target is set at the start of main and every helper resolves its outputs under it; base is
     * the working directory, against which excluded.txt entries are matched.
     */
    static Path target, base = Paths.get("").toAbsolutePath();

    /**
     * Order matters: framework attrs are read before the AARs are unpacked because patchValues
     * filters against them, the manifest is merged from what unpacking collected, and
     * writeLibraryRs must follow aapt because it reads the R.txt aapt writes.
     */
    public static void main(String[] a) throws Exception {
        target = Paths.get(a[0]).toAbsolutePath();
        copySources(a[3]);
        Set<String> mainAars = names(target.resolve("aar/main"));
        Set<String> fwAttrs = frameworkAttrs(a[2]);
        List<String[]> libs = new ArrayList<>(); // {resDir or null, R.txt or null, package, test?}
        List<String> testAppEntries = new ArrayList<>();
        for (Path aar : list(target.resolve("aar/all"))) {
            // An AAR present in aar/all but not under the same file name in aar/main is test-only:
            // its classes go to test-classes and its manifest application body is merged. A
            // missing aar/main makes every AAR test-only.
            boolean test = !mainAars.contains(aar.getFileName().toString());
            libs.add(unpackAar(aar, test ? "test-classes" : "classes", fwAttrs, test, testAppEntries));
        }
        Path manifest = mergeManifest(testAppEntries);
        // -J and --output-text-symbols both point at aapt-r, so R.txt lands there for
        // writeLibraryRs; --auto-add-overlay lets later -S directories add resources that earlier
        // ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", a[2], "-F", target.resolve("resources.ap_").toString(),
                "-J", dir("aapt-r").toString(), "--output-text-symbols", dir("aapt-r").toString(), "-S", "src/main/res"));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        // The app's own res is passed first and libraries follow in sorted file-name order;
        // libraries with no or an empty res directory are left out.
        for (String[] l : libs) if (l[0] != null) cmd.addAll(List.of("-S", l[0]));
        // run throws on a non-zero exit, so no R classes or config are written after a failed
        // link.
        run(cmd);
        writeLibraryRs(libs, a[1]);
        // The properties point the tests at the merged manifest and resources.ap_ under target,
        // with the app package as the custom package.
        Path cfg = dir("test-classes/com/android/tools").resolve("test_config.properties");
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=com.calvovik.app\n");
    }

    /**
     * Excluded entries are compared with paths relative to base, so a line must carry the
     * src/main/java/ prefix; blank lines and lines starting with # are skipped, and a missing list
     * excludes nothing.
     */
    static void copySources(String list) throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("src-main");
        Set<String> excluded = new HashSet<>();
        if (Files.exists(Paths.get(list))) for (String l : Files.readAllLines(Paths.get(list)))
            if (!l.isBlank() && !l.startsWith("#")) excluded.add(l.trim());
        // The old copy is removed deepest path first, so directories are empty when deleted;
        // without this, Files.copy below would throw FileAlreadyExistsException for files from an
        // earlier run.
        if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                if (excluded.contains(base.relativize(p).toString())) continue;
                Path d = out.resolve(src.relativize(p));
                Files.createDirectories(d.getParent());
                Files.copy(p, d);
            }
        }
    }

    static String[] unpackAar(Path aar, String classesDir, Set<String> fwAttrs, boolean test, List<String> testApp) throws IOException {
        // e.g. foo-1.0.aar unpacks to aar-res/foo-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = target.resolve("aar-res/" + name), stamp = res.resolve(".done");
        // The .done stamp is written only after the whole archive is processed, so an interrupted
        // unpack is redone; once it exists, neither classes nor resources are extracted again.
        if (!Files.exists(stamp)) {
            Files.createDirectories(res);
            Path classes = dir(classesDir);
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                                String cn = c.getName();
                                // Signature files under META-INF and module-info.class are not
                                // copied into the shared directory.
                                if (c.isDirectory() || cn.endsWith("module-info.class") || cn.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                                Path d = classes.resolve(cn);
                                Files.createDirectories(d.getParent());
                                Files.copy(jar, d, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    } else if (!e.isDirectory() && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                        Path d = res.resolve(n);
                        Files.createDirectories(d.getParent());
                        Files.copy(z.getInputStream(e), d, StandardCopyOption.REPLACE_EXISTING);
                        // Every values folder is patched, qualified ones such as res/values-v21
                        // included.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) patchValues(d, fwAttrs);
                    }
                }
            }
            Files.writeString(stamp, "");
        }
        Path manifest = res.resolve("AndroidManifest.xml"), rtxt = res.resolve("R.txt");
        String pkg = null;
        if (Files.exists(manifest)) {
            String m = Files.readString(manifest);
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
            if (pm.find()) pkg = pm.group(1);
            // (?<!/)> rejects a self-closing <application .../>, so only a real body is taken;
            // DOTALL lets it span lines and the lazy match ends at the first </application>.
            Matcher app = Pattern.compile("<application[^>]*?(?<!/)>(.*?)</application>", Pattern.DOTALL).matcher(m);
            if (test && app.find()) testApp.add(app.group(1));
        }
        // An empty res directory or an empty R.txt is reported as null, so aapt gets no -S for it
        // and writeLibraryRs skips it.
        boolean hasRes = Files.isDirectory(res.resolve("res")) && res.resolve("res").toFile().list().length > 0;
        boolean hasR = Files.exists(rtxt) && Files.size(rtxt) > 0;
        return new String[]{hasRes ? res.resolve("res").toString() : null, hasR ? rtxt.toString() : null, pkg, String.valueOf(test)};
    }

    // aapt v1 rejects <id name="x"/> in values and attributes that the API 29 framework table lacks.
    static void patchValues(Path f, Set<String> fwAttrs) throws IOException {
        String s = Files.readString(f);
        // e.g. <id name="foo"/> becomes <item type="id" name="foo"/>.
        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Only self-closing android: attr references match, and the leading whitespace is consumed
        // so a removed one leaves no blank line.
        Matcher m = Pattern.compile("\\s*<attr name=\"android:(\\w+)\"\\s*/>").matcher(t);
        // Kept matches are re-appended through quoteReplacement because appendReplacement treats $
        // and backslash specially; attrs missing from fwAttrs are replaced by nothing.
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, fwAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        t = sb.toString();
        // The file is rewritten only when a substitution changed it.
        if (!t.equals(s)) Files.writeString(f, t);
    }

    /**
     * Collects the names from aapt's "spec resource 0x… android:attr/name" lines; the sorted set
     * is cached in fw-attrs.txt, and once that exists the framework APK is not read again.
     */
    static Set<String> frameworkAttrs(String fw) throws Exception {
        Path cache = target.resolve("fw-attrs.txt");
        if (!Files.exists(cache)) {
            // stderr is merged and the whole output read before waitFor, so the child cannot block
            // on a full pipe.
            Process p = new ProcessBuilder("aapt", "dump", "resources", fw).redirectErrorStream(true).start();
            Set<String> out = new TreeSet<>();
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
            while (m.find()) out.add(m.group(1));
            p.waitFor();
            // target may not exist yet when this runs.
            Files.createDirectories(target);
            Files.write(cache, out);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    static Path mergeManifest(List<String> testApp) throws IOException {
        String m = Files.readString(Paths.get("src/main/AndroidManifest.xml"));
        // Test libraries' application bodies are joined and ${applicationId} is set to the app
        // package; if the app manifest has no </application>, nothing is inserted.
        String extra = String.join("\n", testApp).replaceAll("\\$\\{applicationId\\}", "com.calvovik.app");
        m = m.replaceFirst("</application>", Matcher.quoteReplacement(extra + "\n</application>"));
        Path out = target.resolve("AndroidManifest.xml");
        Files.writeString(out, m);
        return out;
    }

    static void writeLibraryRs(List<String[]> libs, String androidAll) throws Exception {
        Map<String, String> ids = new HashMap<>();
        // Maps "type/name" to the value aapt assigned, e.g. "int drawable icon 0x7f020000" gives
        // drawable/icon → 0x7f020000; the limit of 4 keeps the value whole and int[] lines are
        // skipped.
        for (String l : Files.readAllLines(target.resolve("aapt-r/R.txt"))) {
            String[] p = l.split(" ", 4);
            if (p.length == 4 && p[0].equals("int")) ids.put(p[1] + "/" + p[2], p[3]);
        }
        Map<String, Integer> androidAttrs = new HashMap<>();
        // The null parent makes android.R$attr load only from the android-all jar; its field
        // values supply framework attr ids for android_ styleable entries.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{Paths.get(androidAll).toUri().toURL()}, null)) {
            for (java.lang.reflect.Field f : cl.loadClass("android.R$attr").getFields()) androidAttrs.put(f.getName(), f.getInt(null));
        }
        Map<String, List<Path>> sources = new HashMap<>();
        Set<String> done = new HashSet<>();
        Path gen = target.resolve("gen-r");
        for (String[] l : libs) {
            // Skipped: libraries without R.txt or package, the app's own package, whose R aapt
            // already produced, and a package already written, so the first library with it wins.
            if (l[1] == null || l[2] == null || l[2].equals("com.calvovik.app") || !done.add(l[2])) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            List<String> lines = Files.readAllLines(Paths.get(l[1]));
            List<String> styleables = new ArrayList<>();
            for (String line : lines) if (line.startsWith("int[] styleable ")) styleables.add(line.split(" ")[2]);
            Map<String, List<String>> children = new HashMap<>();
            for (String line : lines) {
                String[] p = line.split(" ");
                if (p[0].equals("int") && p[1].equals("styleable")) {
                    String owner = null;
                    // The longest matching styleable name owns the entry: with Foo and Foo_Bar,
                    // Foo_Bar_baz goes to Foo_Bar as baz.
                    for (String s : styleables) if (p[2].startsWith(s + "_") && (owner == null || s.length() > owner.length())) owner = s;
                    if (owner != null) children.computeIfAbsent(owner, k -> new ArrayList<>()).add(p[2].substring(owner.length() + 1));
                } else if (p[0].equals("int")) {
                    // Each non-styleable int takes the app-wide id from aapt's R.txt; a name aapt
                    // did not produce gets 0.
                    types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static final int ").append(p[2]).append(" = ")
                            .append(ids.getOrDefault(p[1] + "/" + p[2], "0")).append(";\n");
                }
            }
            StringBuilder st = types.computeIfAbsent("styleable", k -> new StringBuilder());
            for (String s : styleables) {
                List<long[]> attrs = new ArrayList<>();
                List<String> kids = children.getOrDefault(s, List.of());
                for (int i = 0; i < kids.size(); i++) {
                    String k = kids.get(i);
                    // android_ entries look up the framework attr after the 8-character prefix,
                    // e.g. android_textColor → textColor; others decode aapt's hex attr id;
                    // anything not found becomes 0.
                    Integer id = k.startsWith("android_") ? androidAttrs.get(k.substring(8))
                            : Integer.decode(ids.getOrDefault("attr/" + k, "0"));
                    attrs.add(new long[]{id == null ? 0 : id, i});
                }
                // The array is sorted by id and each index constant is its position after sorting:
                // children b (0x7f010002) and a (0x7f010001) give {0x7f010001, 0x7f010002}, S_a =
                // 0, S_b = 1.
                attrs.sort(Comparator.comparingLong(x -> x[0]));
                st.append("    public static final int[] ").append(s).append(" = {");
                for (int i = 0; i < attrs.size(); i++) st.append(i > 0 ? ", " : "").append("0x").append(Long.toHexString(attrs.get(i)[0]));
                st.append("};\n");
                for (int i = 0; i < attrs.size(); i++)
                    st.append("    public static final int ").append(s).append("_").append(kids.get((int) attrs.get(i)[1])).append(" = ").append(i).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + l[2] + ";\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> e : types.entrySet())
                java.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
            java.append("}\n");
            // Sources go under gen-r/true or gen-r/false from the library's test flag, and are
            // grouped the same way for compiling.
            Path f = gen.resolve(l[3]).resolve(l[2].replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, java);
            sources.computeIfAbsent(l[3], k -> new ArrayList<>()).add(f);
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        for (Map.Entry<String, List<Path>> e : sources.entrySet()) {
            // Each group is compiled into test-classes or classes; a non-zero javac result stops
            // the build.
            List<String> args = new ArrayList<>(List.of("-nowarn", "-d", dir(e.getKey().equals("true") ? "test-classes" : "classes").toString()));
            for (Path p : e.getValue()) args.add(p.toString());
            if (javac.run(null, null, null, args.toArray(new String[0])) != 0) throw new IllegalStateException("javac failed on R classes");
        }
    }

    static Set<String> names(Path d) throws IOException {
        return list(d).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    /**
     * Sorted so unpack order, and thus which AAR wins on overwritten classes, is stable; a missing
     * directory yields an empty list.
     */
    static List<Path> list(Path d) throws IOException {
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> s = Files.list(d)) { return s.sorted().collect(Collectors.toList()); }
    }

    static Path dir(String rel) throws IOException { return Files.createDirectories(target.resolve(rel)); }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // The error names only the first two command words, e.g. "failed: aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
