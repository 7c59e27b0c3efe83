package com.solnetro.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads the native libraries. A path such as "lib/audio/rnn_filters" names the library by its last
 * part, which is looked up on java.library.path.
 */
public class LibraryLoader {

    private static String libraryName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void loadLibrary(String path) {
        System.loadLibrary(libraryName(path));
    }

    /**
     * Loads the library from directory when it lies there, else from java.library.path.
     */
    public static void loadDependentLibrary(String path, String directory) {
        File library = new File(directory, System.mapLibraryName(libraryName(path)));
        if (library.isFile())
            System.load(library.getAbsolutePath());
        else
            loadLibrary(path);
    }

    /**
     * The directory on java.library.path that holds the library, where its model files lie, or
     * null when none does.
     */
    public static String getModelPath(String path) {
        String fileName = System.mapLibraryName(libraryName(path));
        for (String directory : System.getProperty("java.library.path").split(File.pathSeparator)) {
            if (new File(directory, fileName).isFile())
                return new File(directory).getAbsolutePath();
        }
        return null;
    }

    /**
     * A new temporary directory for libraries that load one another.
     */
    public static Path createCommonDirectory() {
        try {
            return Files.createTempDirectory("solnetro-native");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
