/*
 * Writes an R.java for each library directory (args[2] onward) under args[1], at the path of the
 * package its manifest names. Each file holds only the symbols the library's R.txt lists that the
 * app's R.txt (args[0]) also has, with the app's type and value. A library is skipped if it has no
 * non-empty R.txt, no manifest or no package attribute, and one fixed package is always skipped.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/** Writes an R class for each library (its R.txt symbols only, with the values of the app's R.txt). */
public class GenR {
    public static void main(String[] args) throws IOException {
        Map<String, String[]> app = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            // R.txt lines are "type class name value"; a limit of 4 keeps the spaces inside an
            // int[] value.
            String[] p = line.split(" ", 4);
            if (p.length == 4) app.put(p[1] + " " + p[2], p);
        }
        Pattern pkgPattern = Pattern.compile("package=\"([^\"]+)\"");
        for (int i = 2; i < args.length; i++) {
            Path dir = Path.of(args[i]), rtxt = dir.resolve("R.txt"), manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(manifest)) continue;
            Matcher m = pkgPattern.matcher(Files.readString(manifest));
            if (!m.find() || m.group(1).equals("com.garvira.android")) continue;
            // A TreeMap sorts the inner classes by name, so the output is the same on every run.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 3) continue;
                // The type and value come from the app's entry, so the library's ids match the
                // app's.
                String[] v = app.get(p[1] + " " + p[2]);
                if (v == null) continue;
                String value = v[0].equals("int[]") ? "{ " + v[3].replaceAll("[{}]", "").trim() + " }" : v[3];
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static final ").append(v[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder out = new StringBuilder("package " + m.group(1) + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> out.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            Path file = Path.of(args[1], m.group(1).replace('.', '/'), "R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.append("}\n"));
        }
    }
}
