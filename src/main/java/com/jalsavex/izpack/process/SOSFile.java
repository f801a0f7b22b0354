/*
 * Static path helpers that copy, delete, list and normalise files for the process steps. Copying
 * and deleting walk the tree with visitors: copyFolder creates each directory before copying files
 * into it, and deleteFolder removes files before their directory. The listing methods keep only
 * regular files whose names match the regex. The path helpers turn strings into absolute
 * normalised paths or strip the working directory from them.
 */
package com.jalsavex.izpack.process;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers of the process jobs. A regex is found in the file name, and flag is a Pattern flag
 * such as Pattern.CASE_INSENSITIVE.
 */
public class SOSFile {

    public static void copyFile(Path source, Path target) throws IOException {
        // REPLACE_EXISTING overwrites an existing target file; without it Files.copy throws
        // FileAlreadyExistsException.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyFolder(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // The relative part is resolved as a string so target may lie on another file
                // system than source; for the root itself the relative path is empty, so target is
                // created.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files are copied only after preVisitDirectory has created their parent under
                // target.
                copyFile(file, target.resolve(source.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void deleteFolder(Path folder) throws IOException {
        deleteFolder(folder, false);
    }

    /**
     * A missing folder is no error. With keepRoot only the content of the folder is deleted.
     */
    public static void deleteFolder(Path folder, boolean keepRoot) throws IOException {
        if (folder == null || !Files.exists(folder)) {
            return;
        }
        Files.walkFileTree(folder, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Files are deleted as they are visited, so each directory is empty when
                // postVisitDirectory runs.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // A failure while listing the directory is rethrown, which stops the walk instead
                // of deleting a directory that may still hold entries.
                if (exc != null) {
                    throw exc;
                }
                // With keepRoot only the start folder survives; its subfolders are still removed.
                if (!keepRoot || !dir.equals(folder)) {
                    Files.delete(dir);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void deleteFiles(Path dir, String regex, int flag) throws IOException {
        // Deletion stops at the first file that fails, leaving later matches in place.
        for (Path file : getFilesStream(dir, regex, flag).collect(Collectors.toList())) {
            Files.delete(file);
        }
    }

    /**
     * The matching regular files of the folder, not of its subfolders; empty when the folder is
     * missing.
     */
    public static Stream<Path> getFilesStream(Path dir, String regex, int flag) throws IOException {
        // A missing path or a plain file gives an empty stream instead of an exception from
        // Files.list.
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        Pattern pattern = Pattern.compile(regex, flag);
        try (Stream<Path> files = Files.list(dir)) {
            // find() matches anywhere, so "log" matches "a.log.bak"; use ^ and $ for whole names.
            // Collecting into a list keeps the stream usable after the try closes the listing.
            return files.filter(Files::isRegularFile).filter(file -> pattern.matcher(file.getFileName().toString()).find())
                    .collect(Collectors.toList()).stream();
        }
    }

    public static DirectoryStream<Path> getFileListStream(Path dir, String regex, int flag) throws IOException {
        // Unlike getFilesStream, a missing folder throws, and the caller must close the returned
        // stream, which filters lazily while iterating.
        Pattern pattern = Pattern.compile(regex, flag);
        return Files.newDirectoryStream(dir, file -> Files.isRegularFile(file) && pattern.matcher(file.getFileName().toString()).find());
    }

    public static Iterable<Path> getSubDirsStream(Path dir) throws IOException {
        // A missing folder gives an empty list; only direct subfolders are returned.
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isDirectory).collect(Collectors.toList());
        }
    }

    /**
     * Null or empty gives null; otherwise the absolute, normalised path.
     */
    public static Path normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return normalizePath(Paths.get(path));
    }

    public static Path normalizePath(Path path) {
        // An empty Path also gives null rather than the working directory.
        if (path == null || path.toString().isEmpty()) {
            return null;
        }
        // normalize removes "." and ".." lexically without resolving links, so "/a/b/../c" becomes
        // "/a/c".
        return path.toAbsolutePath().normalize();
    }

    /**
     * Strips the working directory in front of a %-placeholder, ignoring case, and gives "" for the
     * working directory itself, as SetLogPidFileAndWorkDirectory does.
     */
    public static String cutWorkingDir(Path path) {
        if (path == null) {
            return null;
        }
        String value = path.toString();
        String workDir = Paths.get("").toAbsolutePath().toString();
        if (workDir.equalsIgnoreCase(value)) {
            return "";
        }
        // With working directory "/opt/w", "/opt/w/%LOG%/x" becomes "%LOG%/x".
        if (value.toLowerCase().startsWith(workDir.toLowerCase() + File.separator + "%")) {
            value = value.substring(workDir.length() + 1);
        }
        // A placeholder joined directly, as in "/opt/w%LOG%", gives "%LOG%"; paths without a
        // placeholder are returned unchanged.
        if (value.toLowerCase().startsWith(workDir.toLowerCase() + "%")) {
            value = value.substring(workDir.length());
        }
        return value;
    }
}
