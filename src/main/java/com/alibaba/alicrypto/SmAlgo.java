/*
 * Lazily builds one shared object that loads the JNI library, copies the bundled whitebox resource
 * files into a private temporary directory, and hands that directory to the native layer through
 * SetKeyDir. Public wrappers then forward SM2, SM3, SM4, HMAC and random-number requests to the
 * native methods, adding only fixed arguments such as the HMAC algorithm code. Setup can run again
 * through alicryptoSetup or alicryptoInit, and each rerun empties and refills the same directory.
 * The native methods and setupWhiteBox all lock the instance, so a rerun and a native call never
 * overlap.
 */
package com.alibaba.alicrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmAlgo {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built object.
     */
    private static volatile SmAlgo instance = null;
    private static final String WHITEBOX_PATH = "/whitebox/";
    /**
     * Fixed names of the resources under /whitebox/ that setupWhiteBox copies; getResourceFiles
     * returns exactly these.
     */
    private static final String[] WHITEBOX_NAME = new String[]{
            "0e872869430ff8673bf6fcafea828de6c053e8f0",
            "6f8caa0aaefe065f80b50fdb81be54ee8ea184b7",
            "80aef0619e31b172b9926880de61ffe9c8b00294",
            "804e88828d522afb26b3dfb6b1de71081b9287c5",
            "80789d0a21a0837db1ff139404a95dca2af95971",
            "b14e17d80d8554ef0866ae63441a741572d60d45",
            "b8920111e0777ed9b8a62a880b21d8c37d2d7e5a",
    };
    /**
     * Null until the first successful copy; later setups reuse this directory while it still
     * exists.
     */
    private String whiteBoxPath = null;

    public static SmAlgo getInstance() {
        if (instance == null) {
            synchronized (SmAlgo.class) {
                if (instance == null) {
                    // Creating the instance loads the native library. Setup must follow, because
                    // the native calls rely on the key directory it sets.
                    // It is published only after setup, so no other thread sees it before.
                    SmAlgo created = new SmAlgo();

                    int ret = created.alicryptoSetup();
                    instance = created;
                    // The object is stored before this check, so a failed setup returns null only
                    // to this caller; later calls get the stored object without another setup.
                    if (ret != 1) {
                        return null;
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Loads the .dylib build on macOS and the .so build elsewhere; an IOException is printed and
     * swallowed, so construction succeeds even if the library did not load.
     */
    private SmAlgo() {

        try {
            EPlatform epf = OSinfo.getOSname();

            if (epf == EPlatform.Mac_OS || epf == EPlatform.Mac_OS_X) {
                NativeLibraryLoader.getInstance().loadLibraryFromJar("libcryptographyjni.dylib");
            } else {
                NativeLibraryLoader.getInstance().loadLibraryFromJar("libcryptographyjni.so");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Find the corresponding InputStream according to the file name.
     *
     * @param resource - the file name
     * @return InputStream of the resource
     */
    private InputStream getResourceAsStream(String resource) {
        final InputStream in
                = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);

        // Class.getResourceAsStream treats the leading slash in /whitebox/... as the classpath
        // root, so this fallback resolves these absolute names when the context class loader
        // returns null.
        return in == null ? getClass().getResourceAsStream(resource) : in;
    }

    /**
     * Return the names of the whitebox files.
     *
     * @param path - the directory
     * @return name list of the whitebox files
     * @throws IOException
     */
    private List<String> getResourceFiles(String path) throws IOException {

        // The path argument is ignored; each call returns a new mutable copy of the fixed name
        // list.
        return new ArrayList<>(Arrays.asList(WHITEBOX_NAME));
    }

    /**
     * Copy all the whitebox files under /whitebox/ in the resources into
     * a whitebox directory under java.io.tmpdir that only the current user can access,
     * deleting the files already there.
     *
     * @throws IOException
     */
    private synchronized void setupWhiteBox() throws IOException {

        // Set the putRootPath
        File whiteBoxDir = this.whiteBoxPath == null ? null : new File(this.whiteBoxPath);
        // A missing or vanished directory is replaced by a fresh temporary one; an existing one
        // has its files deleted before the copies below refill it.
        if (whiteBoxDir == null || !whiteBoxDir.isDirectory()) {
            whiteBoxDir = Files.createTempDirectory("whitebox").toFile();
        } else {
            File[] list_file = whiteBoxDir.listFiles();
            for (int i = 0; i < list_file.length; i++) {
                list_file[i].delete();
            }
        }
        // The trailing separator lets each resource name be appended directly.
        String path = whiteBoxDir.getAbsolutePath() + File.separator;

        // Load all the whitebox files under /whitebox/
        List<String> files = getResourceFiles(WHITEBOX_PATH);
        // Each named resource becomes a file of the same name directly inside the directory.
        for (String f : files) {
            String whiteboxPathInput = WHITEBOX_PATH + f;

            InputStream inputStream = getResourceAsStream(whiteboxPathInput);

            String whiteboxPathOutput = path + f;

            File fout = new File(whiteboxPathOutput);
            NativeLibraryLoader.getInstance().initializeFile(fout);
            OutputStream outputStream = new FileOutputStream(fout);

            // Streams the resource into the file in 1024-byte chunks until read returns -1.
            final byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            outputStream.close();
        }
        // Recorded only after every file is copied; if a copy throws, the field keeps its previous
        // value, which is null on the very first run.
        this.whiteBoxPath = whiteBoxDir.getAbsolutePath();
    }

    // The native calls and setupWhiteBox lock this instance, so no native call runs while a
    // setup deletes and rewrites the whitebox files.
    private synchronized native int SetKeyDir(String path);

    private synchronized native byte[] SM2KeyGen(byte[] name);

    private synchronized native int SM2KeyDelete(byte[] name);

    private synchronized native byte[] SM2PKExport(byte[] keyId);

    public synchronized native byte[] SM2Encrypt(byte[] PK, byte[] plaindata);

    private synchronized native byte[] SM2Decrypt(byte[] name, byte[] cipher);

    private synchronized native byte[] SM2DecryptEx(byte[] Prikey, byte[] cipher);

    public synchronized native int SM2Verify(byte[] PK, byte[] message, byte[] sign);

    private synchronized native byte[] SM2Sign(byte[] name, byte[] message);

    private synchronized native byte[] SM2SignEx(byte[] Prikey, byte[] PK, byte[] message);

    private synchronized native int SM4KeyImport(byte[] name, byte[] cipherData);

    private synchronized native int SM4KeyDelete(int keyhandle);

    private synchronized native byte[] SM4EncryptGCM(int keyhandle, byte[] iv, byte[] additional, byte[] plainData);

    private synchronized native byte[] SM4DecryptGCM(int keyhandle, byte[] iv, byte[] additional, byte[] cipher);

    private synchronized native byte[] SM4EncryptCBC(int keyhandle, byte[] iv, byte[] plainData);

    private synchronized native byte[] SM4DecryptCBC(int keyhandle, byte[] iv, byte[] cipher);

    private synchronized native byte[] SM4EncryptCTR(int keyhandle, byte[] iv, int offset, byte[] plainData);

    private synchronized native byte[] SM4DecryptCTR(int keyhandle, byte[] iv, int offset, byte[] cipher);

    private synchronized native byte[] SM4EncryptECB(int keyhandle, byte[] plainData);

    private synchronized native byte[] SM4DecryptECB(int keyhandle, byte[] cipher);

    private synchronized native int HmacKeyImport(byte[] name, byte[] cipherData);

    private synchronized native int HmacKeyDelete(int keyhandle);

    private synchronized native byte[] SM3Hash(byte[] plainData);

    private synchronized native byte[] HmacEx(byte[] key, int algorithm, byte[] plainData);

    private synchronized native byte[] Hmac(int keyHandle, int algorithm, byte[] plainData);

    private synchronized native byte[] GetRandom(int randomlen);

    public int sm4KeyImport(byte[] name, byte[] cipherData) {
        return SM4KeyImport(name, cipherData);
    }

    public int sm4KeyDelete(int keyhandle) {
        return SM4KeyDelete(keyhandle);
    }

    public byte[] sm4EncryptECB(int keyhandle, byte[] plainData) {
        return SM4EncryptECB(keyhandle, plainData);
    }

    public byte[] sm4DecryptECB(int keyhandle, byte[] cipher) {
        return SM4DecryptECB(keyhandle, cipher);
    }

    public byte[] sm4EncryptCBC(int keyhandle, byte[] iv, byte[] plainData) {
        return SM4EncryptCBC(keyhandle, iv, plainData);
    }

    public byte[] sm4DecryptCBC(int keyhandle, byte[] iv, byte[] cipher) {
        return SM4DecryptCBC(keyhandle, iv, cipher);
    }

    public byte[] sm4EncryptCTR(int keyhandle, byte[] iv, int offset, byte[] plainData) {
        return SM4EncryptCTR(keyhandle, iv, offset, plainData);
    }

    public byte[] sm4DecryptCTR(int keyhandle, byte[] iv, int offset, byte[] cipher) {
        return SM4DecryptCTR(keyhandle, iv, offset, cipher);
    }

    public byte[] sm4EncryptGCM(int keyhandle, byte[] iv, byte[] additional, byte[] plainData) {
        return SM4EncryptGCM(keyhandle, iv, additional, plainData);
    }

    public byte[] sm4DecryptGCM(int keyhandle, byte[] iv, byte[] additional, byte[] cipher) {
        return SM4DecryptGCM(keyhandle, iv, additional, cipher);
    }

    public int hmacKeyImport(byte[] name, byte[] cipherData) {
        return HmacKeyImport(name, cipherData);
    }

    public int hmacKeyDelete(int keyhandle) {
        return HmacKeyDelete(keyhandle);
    }

    /**
     * Called by SM3DigestAlicrypto.doFinal only for non-empty input.
     */
    public byte[] sm3Hash(byte[] plainData) {
        return SM3Hash(plainData);
    }

    public byte[] hmacEx(byte[] key, byte[] plainData) {
        // Both HMAC wrappers pass the fixed algorithm code 1, held in sm3_type, so callers cannot
        // choose another.
        int sm3_type = 1;
        return HmacEx(key, sm3_type, plainData);
    }

    public byte[] hmac(int keyHandle, byte[] plainData) {
        int sm3_type = 1;
        return Hmac(keyHandle, sm3_type, plainData);
    }

    /**
     * Public, so a caller can point the native key directory elsewhere; the next setup sets it
     * back to whiteBoxPath.
     */
    public int setKeyDir(String path) {
        return SetKeyDir(path);
    }

    public byte[] sm2KeyGen(byte[] name) {
        return SM2KeyGen(name);
    }

    public byte[] sm2PKExport(byte[] keyId) {
        return SM2PKExport(keyId);
    }

    public int sm2KeyDelete(byte[] name) {
        return SM2KeyDelete(name);
    }

    /**
     * SM2EngineAlicrypto calls this with a 64-byte x‖y public key.
     */
    public byte[] sm2Encrypt(byte[] PK, byte[] plaindata) {
        return SM2Encrypt(PK, plaindata);
    }

    public byte[] sm2Decrypt(byte[] name, byte[] cipher) {
        return SM2Decrypt(name, cipher);
    }

    public byte[] sm2DecryptEx(byte[] Prikey, byte[] cipher) {
        return SM2DecryptEx(Prikey, cipher);
    }

    public int sm2Verify(byte[] PK, byte[] message, byte[] sign) {
        return SM2Verify(PK, message, sign);
    }

    public byte[] sm2Sign(byte[] name, byte[] message) {
        return SM2Sign(name, message);
    }

    public byte[] sm2SignEx(byte[] Prikey, byte[] PK, byte[] message) {
        return SM2SignEx(Prikey, PK, message);
    }

    public byte[] getRandom(int randomlen) {
        return GetRandom(randomlen);
    }

    /**
     * Runs the same setup as alicryptoSetup and then generates an SM2 key under keyId. Returns 1
     * on success, or 0 if SetKeyDir does not return 1 or key generation returns null; an
     * IOException while copying is only printed, so setup carries on with the old path.
     */
    public int alicryptoInit(byte[] keyId) {
        int ret = 1;
        try {
            setupWhiteBox();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Prints the whitebox directory to standard output on every call.
        System.out.println(this.whiteBoxPath);

        // Set the putRootPath of whitebox files
        ret = setKeyDir(this.whiteBoxPath);
        if (ret != 1) {
            return 0;
        }

        // Generate sm2 key
        byte[] pk = sm2KeyGen(keyId);
        if (pk == null) {
            return 0;
        }
        return ret;
    }

    /**
     * Returns 1 only when SetKeyDir returns 1, and 0 otherwise; copying failures are printed and
     * swallowed, leaving whiteBoxPath as it was.
     */
    public int alicryptoSetup() {
        int ret = 1;
        // Load all whitebox files
        try {
            setupWhiteBox();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Set the putRootPath of whitebox files
        ret = setKeyDir(this.whiteBoxPath);
        if (ret != 1) {
            return 0;
        }
        return ret;
    }
}
