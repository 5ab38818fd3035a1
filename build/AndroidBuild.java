/*
 * The Android part of the Maven build, run by exec-maven-plugin as a single-file Java program.
 *
 *   main <target>: unpacks each AAR's classes.jar and libs/*.jar (copied to <target>/aar/main) into
 *                  <target>/classes, compiles each AAR's res/ and src/main/res with Debian's aapt2, links
 *                  them against the framework resources into <target>/resources.ap_ (read by Robolectric),
 *                  writes the app's R and one R class per library package whose code reads its own R.
 *   test <target>: unpacks the test-only AARs (<target>/aar/test) into <target>/test-classes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] picks the mode and args[1] is the target directory; any mode other than "test" runs
     * the main build, and fewer than two arguments throws before anything is written.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[1]);
        if (args[0].equals("test")) {
            // A test AAR whose file name matches a main AAR is skipped, so classes already
            // unpacked into classes are not copied again into test-classes.
            Set<String> mainAars = names(target.resolve("aar/main"));
            for (Path aar : list(target.resolve("aar/test"))) {
                if (!mainAars.contains(aar.getFileName().toString())) unpackClasses(aar, target.resolve("test-classes"));
            }
            return;
        }
        Path classes = target.resolve("classes");
        Path work = target.resolve("aapt");
        Files.createDirectories(work);
        // Each -R added below is linked as an overlay in the order added: libraries sorted by file
        // name, then the app's own resources last. On a conflicting resource the app's definition
        // takes precedence, and --auto-add-overlay lets an overlay add resources that nothing
        // earlier defines.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", FRAMEWORK,
                "--manifest", "src/main/AndroidManifest.xml", "--auto-add-overlay",
                "-o", target.resolve("resources.ap_").toString(),
                "--java", target.resolve("generated-sources/r").toString(),
                "--output-text-symbols", target.resolve("R.txt").toString()));
        // Keyed by manifest package and sorted, so R files are written in a stable order; two AARs
        // that declare the same package have their R.txt lines merged into one list.
        Map<String, List<String>> librarySymbols = new TreeMap<>();
        for (Path aar : list(target.resolve("aar/main"))) {
            unpackClasses(aar, classes);
            // Strips only a trailing .aar: core.aar becomes core, which names both the cached
            // aapt/core.zip and the extraction folder aapt/core/res.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String rTxt = text(zip, "R.txt");
                String manifest = text(zip, "AndroidManifest.xml");
                // Only an AAR with a non-blank R.txt and a manifest whose text yields a package
                // attribute gets its own R; the first package="..." match in the manifest is
                // taken.
                if (rTxt != null && !rTxt.isBlank() && manifest != null) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) librarySymbols.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(rTxt.lines().toList());
                }
                Path compiled = work.resolve(name + ".zip");
                if (zip.stream().anyMatch(e -> e.getName().startsWith("res/") && !e.isDirectory())) {
                    // A compiled zip left by an earlier run is reused as is, so extraction and
                    // compilation happen only for a name that has no zip yet.
                    if (!Files.exists(compiled)) {
                        Path res = work.resolve(name).resolve("res");
                        // Entries keep their res/ prefix, so extracting into aapt/<name> puts them
                        // under aapt/<name>/res, the folder compiled next.
                        extract(zip, "res/", res.getParent());
                        run("aapt2", "compile", "--dir", res.toString(), "-o", compiled.toString());
                    }
                    link.addAll(List.of("-R", compiled.toString()));
                }
            }
        }
        // Resolved against the working directory, like the manifest path; unlike library zips,
        // app.zip is deleted and recompiled on every run so edits to the app's resources are
        // picked up.
        if (Files.isDirectory(Paths.get("src/main/res"))) {
            Path app = work.resolve("app.zip");
            Files.deleteIfExists(app);
            run("aapt2", "compile", "--dir", "src/main/res", "-o", app.toString());
            link.addAll(List.of("-R", app.toString()));
        }
        // Must finish before writeLibraryR, which reads the R.txt this link writes; a non-zero
        // exit throws and stops the build here.
        run(link.toArray(new String[0]));
        writeLibraryR(target, librarySymbols);
    }

    /** One R class per library package, holding that library's symbols with the linked ids. */
    static void writeLibraryR(Path target, Map<String, List<String>> librarySymbols) throws IOException {
        // Maps "type name" to the linked R.txt line. "int drawable icon 0x7f010001" splits into
        // int, drawable, icon and the id, while "int[] styleable Foo { 0x1, 0x2 }" keeps the whole
        // brace list as the fourth part because the split stops at four.
        Map<String, String> linked = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) linked.put(p[1] + " " + p[2], line);
        }
        for (Map.Entry<String, List<String>> lib : librarySymbols.entrySet()) {
            // Symbols filed under this package are not written here, so this method produces no
            // R.java at that package's path.
            if (lib.getKey().equals("com.velsania.smltrack")) continue;
            Map<String, Set<String>> byType = new TreeMap<>();
            for (String line : lib.getValue()) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                // The library's own id is discarded and the id from the final link is used; a
                // symbol the link did not produce is left out of the library's R.
                String full = linked.get(p[1] + " " + p[2]);
                if (full == null) continue;
                String[] f = full.split(" ", 4);
                // For int[] the fourth part is the brace list from R.txt, which is valid as a Java
                // array initializer.
                String decl = f[0].equals("int[]")
                        ? "public static final int[] " + f[2] + " = " + f[3] + ";"
                        : "public static final int " + f[2] + " = " + f[3] + ";";
                // One nested class per resource type; the TreeSet drops identical declarations
                // from merged libraries and sorts the rest by text.
                byType.computeIfAbsent(p[1], k -> new TreeSet<>()).add(decl);
            }
            StringBuilder out = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> type : byType.entrySet()) {
                out.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String decl : type.getValue()) out.append("    ").append(decl).append('\n');
                out.append("  }\n");
            }
            out.append("}\n");
            // Dots become folders: package a.b gets generated-sources/r/a/b/R.java, overwritten on
            // each run.
            Path file = target.resolve("generated-sources/r/" + lib.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, out);
        }
    }

    static void unpackClasses(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Folder entries are skipped because createDirectories makes parents
                            // as needed; jar signature files under META-INF are not copied.
                            if (c.isDirectory() || c.getName().matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                            Path out = into.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            // Reads the ZipInputStream only up to the end of the current entry, so
                            // the loop can move on to the next.
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static void extract(ZipFile zip, String prefix, Path into) throws IOException {
        for (ZipEntry e : Collections.list(zip.entries())) {
            if (e.isDirectory() || !e.getName().startsWith(prefix)) continue;
            Path out = into.resolve(e.getName());
            Files.createDirectories(out.getParent());
            try (InputStream in = zip.getInputStream(e)) {
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns null when the entry is absent; bytes are decoded with the platform default charset.
     */
    static String text(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) return null;
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * A missing directory gives an empty list; the sort keeps processing order, and so which
     * duplicate wins, the same between runs.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static Set<String> names(Path dir) throws IOException {
        Set<String> out = new HashSet<>();
        for (Path p : list(dir)) out.add(p.getFileName().toString());
        return out;
    }

    /**
     * inheritIO sends the tool's output to the build log; the call blocks until the process exits
     * and throws with the whole command line on a non-zero exit.
     */
    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }
}
