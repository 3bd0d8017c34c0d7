/*
 * Copies a library resource into a fresh temporary file, limits that file to its owner, and loads
 * it into the JVM. The instance holds no state, so the shared one from getInstance behaves the
 * same as any other.
 */
package com.alibaba.alicrypto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library shipped at the root of the jar, and creates files that only the current
 * user can access.
 */
public class NativeLibraryLoader {
    private static final NativeLibraryLoader instance = new NativeLibraryLoader();

    public static NativeLibraryLoader getInstance() {
        return instance;
    }

    /**
     * Copies the classpath resource of that name to a file under java.io.tmpdir and loads it.
     *
     * @param name - the file name of the library at the root of the jar
     * @throws IOException when the resource is not there or can't be copied
     */
    public void loadLibraryFromJar(String name) throws IOException {
        // The name becomes the suffix, so the temporary file ends with the library's own file
        // name. The random middle part keeps concurrent processes from colliding.
        File temp = File.createTempFile("native", name);
        temp.deleteOnExit();
        try (InputStream in = NativeLibraryLoader.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                // The empty temporary file is removed at once rather than left until the JVM
                // exits.
                temp.delete();
                throw new FileNotFoundException("Native library " + name + " is not in the jar");
            }
            // Permissions are narrowed before any bytes are written, so the library is never
            // readable by others while it is being copied.
            initializeFile(temp);
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // System.load takes an absolute path, unlike System.loadLibrary, which takes a bare name.
        System.load(temp.getAbsolutePath());
    }

    /**
     * Creates the file, if it is not there, so that only the current user can read and write it.
     *
     * @param file - the file to create
     * @throws IOException
     */
    public void initializeFile(File file) throws IOException {
        file.createNewFile();
        // Calls with ownerOnly false clear each permission for every user; the two calls with true
        // then give read and write back to the owner alone, and execute stays cleared.
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
    }
}
