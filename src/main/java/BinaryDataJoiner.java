/*
 * Walks the directory tree under the first argument for processed flat files that match the
 * instrument, datatype, quality and optional modifier, and keeps those whose day prefix falls
 * between the start and end dates. It opens a reader for each non-empty match. A single reader has
 * the time range extracted, and several are joined into the output path. The path of the result is
 * printed to standard output.
 */
import cassini.mag.flatfile.BinaryDataReader;
import cassini.mag.flatfile.BinaryDataWriter;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class BinaryDataJoiner {

    public static void main(String[] args) throws IOException, ParseException {
        String outputPath = args[1];
        String startDate = args[2];
        String endDate = args[3];
        String instrument = args[4];
        String datatype = args[5];
        String quality = args[6];
        // The modifier is read only when exactly eight arguments are given; otherwise it stays
        // empty and the glob in Finder leaves out its "_" suffix.
        String modifier = args.length == 8 ? args[7] : "";

        Finder finder = new Finder(instrument, datatype, quality, modifier, startDate, endDate);
        Files.walkFileTree(Paths.get(args[0]), finder);

        List<BinaryDataReader> readers = new ArrayList<>();
        for (Path file : finder.getMatches()) {
            // Zero-length files are skipped, so no reader is opened on an empty file.
            if (Files.size(file) > 0) {
                readers.add(new BinaryDataReader(file.toString(), false));
            }
        }

        // The start and end strings must match the writer's filename day format and time format
        // joined by a literal 'T', read as UTC; Finder reads the same strings by their part before
        // 'T'.
        SimpleDateFormat sdf = new SimpleDateFormat(String.format("%s'T'%s", BinaryDataWriter.YDOY_FILENAME_FORMAT, BinaryDataWriter.TIME_FILENAME_FORMAT));
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        BinaryDataWriter writer = new BinaryDataWriter(BinaryDataWriter.OverwriteMode.ALWAYS);
        BinaryDataReader result;
        switch (readers.size()) {
            case 0:
                // No non-empty matching file means there is nothing to extract or join.
                throw new IllegalArgumentException();
            case 1:
                result = writer.extract(readers.get(0), outputPath, sdf.parse(startDate).getTime(), sdf.parse(endDate).getTime());
                break;
            default:
                result = writer.join(outputPath, sdf.parse(startDate).getTime(), sdf.parse(endDate).getTime(), readers.toArray(new BinaryDataReader[0]));
                break;
        }
        System.out.println(result.getPath());
    }

    static class Finder extends SimpleFileVisitor<Path> {

        private final PathMatcher matcher;
        private final List<Path> matches = new ArrayList<>();
        private final int fromYearDay;
        private final int toYearDay;

        Finder(String instrument, String datatype, String quality, String modifier, String startDate, String endDate) {
            // The glob needs a five-digit directory, then "processed", then a file name that
            // starts with five digits followed by "_mrdcd_" and the given fields, ending in
            // ".ffd".
            String pattern = String.format("**/[0-9][0-9][0-9][0-9][0-9]/processed/[0-9][0-9][0-9][0-9][0-9]_mrdcd_%s%s*_%s%s.ffd", instrument, datatype, quality, (modifier.isEmpty() ? "" : "_" + modifier));
            matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
            // The leading digit picks the century: "9..." gets "19" and anything else gets "20".
            // So "99001" becomes 1999001 and "04123" becomes 2004123, which keeps dates ordered
            // across the century change.
            fromYearDay = Integer.parseInt((startDate.charAt(0) == '9' ? "19" : "20") + startDate.split("T")[0]);
            toYearDay = Integer.parseInt((endDate.charAt(0) == '9' ? "19" : "20") + endDate.split("T")[0]);
        }

        List<Path> getMatches() {
            return matches;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            Path name = file.getFileName();
            if (name != null && matcher.matches(file)) {
                // The same century rule is applied to the file name's digits before the first
                // underscore. The range check below includes both ends.
                int yearDay = Integer.parseInt((name.toString().charAt(0) == '9' ? "19" : "20") + name.toString().split("_")[0]);
                if (yearDay >= fromYearDay && yearDay <= toYearDay) {
                    matches.add(file);
                }
            }
            // Visiting continues after every file, so the whole tree is searched.
            return FileVisitResult.CONTINUE;
        }

    }

}
