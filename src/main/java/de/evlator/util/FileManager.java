/*
 * Manages a per-process scratch directory and offers static file helpers. prepareInstance picks a
 * base directory from a Context and creates a "tmp" subdirectory in it as the root of the shared
 * singleton. The candidates are tried in order: external downloads, internal files, external
 * cache, internal cache. If getInstance is called without that preparation, the root is created
 * lazily in the system temp directory. The instance's temp-file and temp-directory methods place
 * their results under that root, which cleanup, destroy, finalize and a shutdown hook delete
 * recursively. Static helpers read, write, copy, move and unzip files, create directories with
 * rollback and write .nomedia markers; the stream writer reuses one cached 64 KiB buffer handed
 * out by take.
 */
package de.evlator.util;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility-Klasse für einfache File-Operationen und temporäre Directories.
 * <p/>
 * Für jedes Exemplar von FileManager wird ein tmp-Verzeichnis auf dem
 * Filesystem verwendet. Dies Verzeichnis wird mit {@link #cleanup() }
 * und bei Beendigung der VM rekursiv wieder gelöscht. Die übrigen
 * Datei-Operationen sind statisch verfügbar.
 */
public final class FileManager {
    
    private static final String TAG = "FileManager";
    
    /**
     * 64 * 1024 = 65536 bytes, the size of each array take allocates when no cached buffer is
     * available.
     */
    private static final int BUFFERSIZE = 64 * 1024; /* KiB */
    
    /**
     * Parent of every temp file and directory this instance creates; null until prepared or lazily
     * created, and reset to null by cleanup.
     */
    private File root;
    /**
     * The shared instance; it is read and replaced only inside static synchronized methods, so all
     * of them use the class lock.
     */
    private static FileManager instance;
    /**
     * A single cached copy buffer: take removes it from the slot, so two writers never hold the
     * same array, and putContent puts it back only when the slot is empty.
     */
    private static byte[] mBuffer;
    
    /**
     * Erstellt eine neue Instanz von FileManager, deren tmp-Verzeichnis
     * bei Beendigung der VM wieder gelöscht wird.
     */
    private FileManager() {
        // Each constructed instance registers its own hook, so its root is deleted when the VM
        // exits normally.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                cleanup();
            }
        }));
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Calling cleanup again after the shutdown hook or destroy does nothing, because cleanup
        // clears root after deleting it.
        cleanup();
        super.finalize();
    }
    
    
    /**
     * Legt das tmp-Verzeichnis der statischen Instanz an, falls noch nicht vorhanden.
     * Versucht nacheinander externes Download-Verzeichnis, internes Files-Verzeichnis,
     * externen Cache und internen Cache.
     */
    public static synchronized void prepareInstance(Context context) {
        // Only the first successful preparation chooses root; later calls, or calls after
        // getInstance has already built an instance, leave it unchanged.
        if(instance == null) {
            boolean success = false;
            try {
                // External storage is used only when it is mounted or not removable and an
                // external cache dir exists; any exception is logged and the next candidate is
                // tried.
                if((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                    && (context.getExternalCacheDir() != null)) {
                    success = prepareInstance(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
                }
            } catch(Throwable e) {
                Log.e(FileManager.class, e);
            }
            // Each fallback runs only if no earlier candidate produced a usable tmp directory.
            if(!success) {
                try {
                    success = prepareInstance(context.getFilesDir());
                } catch (Throwable e) {
                    Log.e(FileManager.class, e);
                }
            }
            if(!success) {
                try {
                    if((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                        && (context.getExternalCacheDir() != null)) {
                        success = prepareInstance(context.getExternalCacheDir());
                    }
                } catch (Throwable e) {
                    Log.e(FileManager.class, e);
                }
            }
            if(!success) {
                try {
                    success = prepareInstance(context.getCacheDir());
                } catch (Throwable e) {
                    Log.e(FileManager.class, e);
                }
            }
            if(!success) {
                new RuntimeException("failed to prepare root tmp directory");
            }
        }
    }
    
    /**
     * Creates dir/tmp and installs a new instance with it as root; for example getFilesDir()
     * ".../files" gives root ".../files/tmp". It returns true when an instance already exists,
     * which ends the caller's chain of candidates.
     */
    private static synchronized boolean prepareInstance(File dir) {
        if(instance == null) {
            final File newRoot = new File(dir, "tmp");
    
            // An existing tmp directory is reused as is; its leftover contents remain until
            // cleanup deletes the whole directory.
            if(newRoot.exists()) {
                Log.d(FileManager.class, "root tmp directory already exists, hold this");
            }
            // mkdir also reports success when the path already exists, so a reused directory
            // passes this check.
            if(!mkdir(newRoot)) {
                Log.w(FileManager.class, "failed to prepare root tmp directory");
                return false;
            }
            // The constructor registers the shutdown hook, so this prepared root is also removed
            // at VM exit.
            instance = new FileManager();
            instance.root = newRoot;
        }
        return true;
    }
    
    // exemplar verfügbar machen
    public static synchronized FileManager getInstance() {
        // An instance created here has no root, so getRoot falls back to a new directory in the
        // system temp directory.
        if(instance == null) {
            instance = new FileManager();
        }
        return instance;
    }
    
    /**
     * After this, the next prepareInstance or getInstance call builds a fresh instance with a new
     * root.
     */
    public static synchronized void destroy() {
        if(instance != null) {
            instance.cleanup();
            instance = null;
        }
    }
    
    /**
     * Löscht das tmp-Verzeichnis rekursiv.
     */
    public synchronized void cleanup() {
        if(root != null) {
            deleteRecursive(root);
            // After cleanup, the next getRoot call falls back to a new directory in the system
            // temp directory.
            root = null;
        }
    }
    
    /**
     * Liefert das tmp-Verzeichnis.
     * Falls der Ordner nicht angelegt werden kann, ist das Ergebnis <code>null</code>.
     *
     * @return das tmp-Verzeichnis
     */
    public synchronized File getRoot() {
        if(root == null) {
            try {
                // Ohne vorbereitetes Verzeichnis wird ein im System-tmp angelegtes
                // Verzeichnis verwendet.
                File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());
                // Creating a temp file and turning it into a directory yields a new directory
                // inside the system temp directory, which becomes root.
                final File temp = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());
                // If delete or mkdir fails, the IOException is caught below and logged, root stays
                // null, null is returned, and the next call tries again.
                if(temp.delete() && temp.mkdir()) {
                    root = temp;
                } else {
                    throw new IOException("failed to prepare root tmp directory");
                }
            } catch(IOException e) {
                Log.e(this, e);
            }
        }
        return root;
    }
    
    ////////////////////////////////////////////////////////////////////////////////

    
    /**
     * Erzeugt eine temporäre Datei in dem tmp-Verzeichnis von FileManager.
     * Analog zu {@link #createTempFile(String, String)} mit Prefix "tmp_" und leerem Suffix.
     * @return Datei oder <code>null</code>,
     * 		   falls ein Exception vorkommt
     */
    public File createTempFile() {
        return createTempFile("tmp_", "");
    }
    
    /**
     * Überladung verwenden, wenn das Prefix anders als "tmp_" sein soll.
     */
    public File createTempFile(String prefix) {
        return createTempFile(prefix, "");
    }
    
    /**
     * An empty suffix is used as given, whereas a null suffix would make File.createTempFile
     * append ".tmp". A prefix shorter than three characters makes File.createTempFile throw
     * IllegalArgumentException, which is not caught here.
     */
    public synchronized File createTempFile(String prefix, String suffix) {
        File tmp = getRoot();
        File data = null;
        
        // mkdir recreates the root if it was removed from disk while root was still set, because
        // getRoot only creates a root when the field is null.
        if((tmp != null) && mkdir(tmp)) {
            try {
                data = File.createTempFile(prefix, suffix, tmp);
            } catch(IOException e) {
                Log.e(this, e);
            }
        }
        
        return data;
    }
    
    /**
     * Legt ein temporäres Verzeichnis im tmp-Verzeichnis von FileManager an.
     */
    public File createTempDirectory() {
        return createTempDirectory("tmp_", "");
    }
    
    /**
     * Siehe {@link #createTempDirectory()}, mit ggf. anderem prefix.
     */
    public File createTempDirectory(String prefix) {
        return createTempDirectory(prefix, "");
    }
    
    /**
     * There is no mkdir step here as in createTempFile, so a root removed from disk makes
     * File.createTempFile fail and the result is null.
     */
    public synchronized File createTempDirectory(String prefix, String suffix) {
        File tmp = getRoot();
        File data = null;
        if(tmp != null) {
            try {
                data = File.createTempFile(prefix, suffix, tmp);
                // The temp file only reserves a unique name, which is then replaced by a directory
                // of the same name.
                if(!data.delete() || !data.mkdir()) {
                    throw new IOException("failed to prepare root tmp directory");
                }
            } catch(IOException e) {
                Log.e(FileManager.class, e);
                data = null;
            }
        }
        
        return data;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    

    public static boolean deleteRecursive(File dir) {
        // A null argument yields false, while a path that doesn't exist counts as already deleted.
        // Children are deleted before their directory, and the first child that can't be deleted
        // stops the walk with false, leaving the remaining entries in place.
        if(dir == null) {
            return false;
        }
        if(!dir.exists()) {
            return true;
        }
        // listFiles returns null on an I/O error; the delete below is then attempted directly and
        // fails for a non-empty directory.
        if(dir.isDirectory() && dir.listFiles() != null) {
            for(File child : dir.listFiles()) {
                if(!deleteRecursive(child)) {
                    return false;
                }
            }
        }
    
        return dir.delete();
    }
    
    /**
     * Legt ein Verzeichnis auf einem Filesystem an (evtl. mit fehlenden Eltern-Verzeichnissen).
     * Schlägt das fehl, werden evtl. schon angelegte Verzeichnisse wieder entfernt.
     *
     * @return true, gdw. neu angelegt oder schon vorhanden, false sonst
     */
    public synchronized static boolean mkdir(File dir) {
        // A null directory, such as the parent of a bare relative file name, is reported as
        // failure.
        if(dir == null) {
            return false;
        }
    
        if(!dir.exists()) {
            // oberstes noch nicht vorhandenes Verzeichnis merken
            File dirSanitizer = dir;
            File firstCreated = null;
            while(dirSanitizer != null && !dirSanitizer.exists()) {
                firstCreated = dirSanitizer;
                dirSanitizer = dirSanitizer.getParentFile();
            }
            if(!dir.mkdirs()) {
                Log.e(FileManager.class, "failed to create path " + dir);
                if(firstCreated != null) {
                    deleteRecursive(firstCreated);
                }
            
                return false;
            }
        }
    
        return true;
    }
    
    /**
     * Uses the same name reservation as createTempDirectory but in any directory, which is created
     * first if needed; every failure, including an IOException, yields null.
     */
    public static File createRandomDirectory(final String prefix, final String suffix, final File dir) {
        if(mkdir(dir)) {
            try {
                final File temp = File.createTempFile(prefix, suffix, dir);
                final File rand = new File(temp.getPath());
    
                temp.delete();
                if(rand.mkdir()) {
                    return rand;
                }
            } catch(IOException e) {
                ;
            }
        }
        return null;
    }
    
    /**
     * Liefert eine zufällige Datei in einem Directory.
     */
    public static File createRandomFile(final String prefix, final String suffix, final File dir) {
        if(mkdir(dir)) {
            // Eindeutigen Namen über eine temporäre Datei ermitteln, diese löschen und neu anlegen.
            try {
                final File temp = File.createTempFile(prefix, suffix, dir);
                final File rand = new File(temp.getPath());
    
                temp.delete();
                // createNewFile returns false if the path already exists again at this point,
                // which also yields null.
                if(rand.createNewFile()) {
                    return rand;
                }
            } catch(IOException e) {
                ;
            }
        }
        return null;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    
    public static CharSequence getContent(File _source) throws IOException {
        // Decodes with the platform default charset.
        return getContent(_source, Charset.defaultCharset());
    }
    
    /**
     * Reads the whole file into one direct buffer sized to the file length and decodes it in one
     * step. Files longer than Integer.MAX_VALUE bytes are rejected: for 3,000,000,000 bytes the
     * int cast gives a different value, so the comparison fails and an IOException is thrown.
     */
    public static CharSequence getContent(File _source, Charset _cs) throws IOException {
        final FileInputStream in = new FileInputStream(_source);
        CharBuffer cb;
        
        try {
            final FileChannel ch = in.getChannel();
            
            try {
                final long size;
                {
                    final long channelSize = ch.size();
                    final int intSize = (int)channelSize;
                    
                    if(channelSize != intSize) {
                        throw new IOException("file is too large");
                    }
                    
                    size = intSize;
                }
                
                final ByteBuffer bb = ByteBuffer.allocateDirect((int)size);
                
                // Subtracts the bytes returned by each read until the expected size is consumed;
                // for 100 bytes read as 64 then 36, len goes 100, 36, 0. An empty file skips the
                // loop and decodes to an empty buffer.
                for(int len = (int)size; len > 0; len -= ch.read(bb))
                    ;
                
                ((Buffer)bb).flip();
                cb = _cs.decode(bb);
            } finally {
                // The nested finally blocks close the channel and the stream even when reading or
                // decoding throws.
                ch.close();
            }
        } finally {
            in.close();
        }
        
        return cb;
    }
    
    /**
     * Creates missing parent directories, then overwrites the target with the string encoded in
     * the default charset. A target without a parent directory, or any IOException, gives false.
     */
    public static boolean putContent(File _target, String _src) {
        if(mkdir(_target.getParentFile())) {
            try {
                final FileOutputStream out = new FileOutputStream(_target);
                out.write(_src.getBytes());
                out.close();
                return true;
            } catch(IOException e) {
                Log.e(FileManager.class, e);
            }
        }
        return false;
    }
    
    
    /**
     * Copies until read returns 0 or -1. On any error the partial target is deleted; IOExceptions
     * are logged and give false, while unchecked exceptions and errors propagate. The input stream
     * is left open for the caller to close.
     */
    public static boolean putContent(File _target, InputStream _src) {
        if(mkdir(_target.getParentFile())) {
            try {
                final FileOutputStream out = new FileOutputStream(_target);
                
                try {
                    final byte[] bb;
                    
                    try {
                        // Taking the buffer gives this call exclusive use of it while it copies.
                        bb = take();
                        try {
                            int len;
                            
                            while((len = _src.read(bb)) > 0) {
                                out.write(bb, 0, len);
                            }
                        } finally {
                            // Puffer zur Wiederverwendung zurückgeben
                            if(FileManager.mBuffer == null) {
                                FileManager.mBuffer = bb;
                            }
                        }
                    } finally {
                        out.close();
                    }
                } catch(final Throwable e) {
                    _target.delete();
                    // The try block throws only IOException or unchecked throwables, so this
                    // rethrow reaches the IOException handler below or leaves the method
                    // unchecked.
                    throw e;
                }
                
                return true;
            } catch(IOException e) {
                Log.e(FileManager.class, e);
            }
        }
        return false;
    }
    
    /**
     * Copies the whole file through FileChannel.transferTo, truncating an existing target. Parent
     * directories are created only when the target doesn't exist yet, and a missing source gives
     * false without touching the target.
     */
    public static boolean copy(File _src, File _target) {
        if(!_src.exists()) {
            return false;
        }
        
        if(!_target.exists()) {
            if(!mkdir(_target.getParentFile())) {
                return false;
            }
        }
        
        try {
            final FileInputStream in = new FileInputStream(_src);
            final FileChannel fin = in.getChannel();
            
            try {
                final FileOutputStream out = new FileOutputStream(_target);
                final FileChannel fout = out.getChannel();
                
                try {
                    try {
                        fin.transferTo(0, fin.size(), fout);
                    } catch(IOException e) {
                        Log.e(FileManager.class, e);
                        
                        // The stream is closed before the partial target is deleted; the finally
                        // below closes it again, which has no further effect on a closed stream.
                        out.close();
                        
                        _target.delete();
                        return false;
                    }
                } finally {
                    out.close();
                }
            } catch(IOException e) {
                Log.e(FileManager.class, e);
                return false;
            } finally {
                in.close();
            }
        } catch(IOException e) {
            Log.e(FileManager.class, e);
            return false;
        }
        return true;
    }

    /**
     * Returns the bare names, not paths, of the immediate subdirectories; an empty path, a missing
     * path or a regular file gives an empty array.
     */
    private String[] getSubDirs(String path){
        if(TextUtils.isEmpty(path)){
            return new String[0];
        }else {
            File file = new File(path);
            if(file.exists() && file.isDirectory()) {
                return file.list(new FolderFilter());
            }
        }
        return new String[0];
    }

    /**
     * Keeps only the entries that are existing directories, so list returns subdirectory names
     * only.
     */
    private static class FolderFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            File sel = new File(dir, filename);
            return sel.exists() && sel.isDirectory();
        }
    }

    /**
     * Depth-first walk adding the absolute path of every subdirectory below folder but not folder
     * itself; for root/a/b the result is [root/a, root/a/b]. A path already in result is neither
     * added nor walked again.
     */
    private static void addSubDirsRecursive(ArrayList<String> result, String folder){
        if(!TextUtils.isEmpty(folder)){
            File dir = new File(folder);
            if(dir.exists() && dir.isDirectory()){
                String[] temp = dir.list(new FolderFilter());
                for(String entry : temp) {
                    File newDir = new File(folder, entry);
                    if(!result.contains(newDir.getAbsolutePath())) {
                        result.add(newDir.getAbsolutePath());
                        addSubDirsRecursive(result, newDir.getAbsolutePath());
                    }
                }
            }
        }
    }
    /**
     * The starting directory is excluded from the result; an empty, missing or non-directory path
     * gives an empty array.
     */
    private static String[] getSubDirsRecursive(String path){
        if(TextUtils.isEmpty(path)){
            return new String[0];
        }else {
            File file = new File(path);
            if(file.exists() && file.isDirectory()) {
                ArrayList<String> result = new ArrayList<String>();
                addSubDirsRecursive(result, path);
                return result.toArray(new String[0]);
            }
        }
        return new String[0];
    }

    /**
     * Going through getInstance may create a lazily made root in the system temp directory. A
     * .nomedia file is written into every subdirectory of root but not into root itself; a failure
     * for one directory is ignored and the rest are still processed.
     */
    public static void createNoMediaFiles(){
        FileManager fileManager = FileManager.getInstance();
        File dir = fileManager.getRoot();
        if(dir != null){
            try {
                String[] dirs = FileManager.getSubDirsRecursive(dir.getAbsolutePath());
                for(String curDirPath : dirs){
                    File nomediaFile = new File(curDirPath, ".nomedia");
                    if(!nomediaFile.exists()) {
                        try {
                            nomediaFile.createNewFile();
                        } catch (Throwable t) {
                        }
                    }
                }
            }catch(Throwable e){
                Log.e("FileManager", "Error creating .nomedia files");
                e.printStackTrace();
            }
        }
    }

    /**
     * The marker goes into the parent directory of the given file; errors are printed and not
     * thrown.
     */
    public static void addNoMediaFileIfMissing(File file){
        try {
            File noMediaFile = new File(file.getParentFile(), ".nomedia");
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile();
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Checks the source, handles an existing target, creates the parent directory, then renames,
     * falling back to copy and delete. An existing non-empty target directory can't be deleted and
     * gives false. The fallback goes through copy, so it works for regular files only.
     */
    public static boolean move(File source, File target, boolean overwrite) {

        if(!source.exists()) {
            Log.d("FileManager", ".move(" + source + ", " + target + ") - source does not exist");
            return false;
        }
        if(target.exists()) {
            if(!overwrite) {
                Log.d("FileManager", ".move(" + source + ", " + target + ") - target already exists");
                return false;
            }
            if(!target.delete()) {
                Log.d("FileManager", ".move(" + source + ", " + target + ") - couldn't remove old target");
                return false;
            }
        }
        if(!mkdir(target.getParentFile())) {
            Log.d("FileManager", ".move(" + source + ", " + target + ") - failed to create target parent directory");
            return false;
        }
        if(!source.renameTo(target)){
            // try copy/paste
            if(copy(source, target)){
                // The source is deleted only after a complete copy, and the result of that
                // deletion is not checked.
                deleteRecursive(source);
                return true;
            }
            Log.d("FileManager", ".move(" + source + ", " + target + ") - move to copy fallback failed");
            return false;
        }

        Log.d("FileManager", ".move(" + source + ", " + target + ") - was successful");
        return true;
    }

    /**
     * Unzips every entry below outputDirectory, except entries whose full path contains
     * "/images/", which go below the FileManager root. Any exception deletes both the archive and
     * the whole output directory and gives false. On success the archive is deleted and a
     * lastDownload JSON file is written to the output directory.
     */
    public static boolean extract(File archive, File outputDirectory){
        try {
            FileInputStream fis = new FileInputStream(archive);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;
    
            while((ze = zis.getNextEntry()) != null) {
                String basePath = outputDirectory.getCanonicalPath();
                String filename = basePath + File.separator + ze.getName();
                Log.v("Decompress", "Unzipping: " + filename);

                // Example: entry pack/images/a.png with output /x gives /x/pack/images/a.png,
                // which contains "/images/", so it is written to root/pack/images/a.png and
                // checked against the root. If the output path itself contains "/images/", every
                // entry is redirected.
                if (filename.contains("/images/")){
                    basePath = FileManager.getInstance().getRoot().getCanonicalPath();
                    filename = FileManager.getInstance().getRoot().getAbsolutePath() + File.separator + ze.getName();
                }

                // Einträge außerhalb des Zielverzeichnisses ablehnen
                if(!new File(filename).getCanonicalPath().startsWith(basePath + File.separator)) {
                    // Appending the separator also rejects sibling paths such as /x2 for base /x.
                    // An entry like ../a.txt resolves outside the base and aborts the whole
                    // extraction.
                    throw new IOException("invalid zip entry: " + ze.getName());
                }

                // The result of mkdirs is not checked; a directory that can't be created shows up
                // when a file is later written into it.
                if(ze.isDirectory()) {
                    File entryDir = new File(filename);

                    if (!entryDir.isDirectory()) {
                        entryDir.mkdirs();
                    }
                } else {
                    String parentDirFilename = new File(filename).getParent();
                    if(parentDirFilename != null) {
                        File parentDirFile = new File(parentDirFilename);
                        if (!parentDirFile.isDirectory()) {
                            parentDirFile.mkdirs();
                        }
                    }
                    FileOutputStream fos = new FileOutputStream(filename);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);
                    byte data[] = new byte[2048];
                    int count;
                    // zis.read returns -1 at the end of the current entry, not the end of the
                    // archive.
                    while ((count = zis.read(data, 0, 2048)) != -1) {
                        bos.write(data, 0, count);
                    }
                    bos.flush();
                    bos.close();
                }
                // Closing the entry moves the stream to the start of the next one for
                // getNextEntry.
                zis.closeEntry();

            }
            zis.close();
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
            // Cleanup on failure removes the entire output directory, including anything that was
            // in it before the extraction.
            deleteRecursive(archive);
            deleteRecursive(outputDirectory);
            return false;
        }

        // Try to remove the file after successfully extraction
        deleteRecursive(archive);

        // Seconds since the epoch, stored as an int.
        int curTime =  (int) (System.currentTimeMillis() / 1000);
        JSONObject jobj = new JSONObject();
        String jobjStr = "";
        File file = null;
        try {
            jobj.put("lastDownload", curTime);
            jobjStr = jobj.toString();

            file = new File((outputDirectory.getCanonicalPath() + File.separator + "lastDownload"));
        } catch (JSONException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }
        // The file is written only when both the JSON and the path were built; the putContent
        // result is ignored, so the method still returns true.
        if(file != null){
            if(jobj.has("lastDownload")) {
                FileManager.putContent(file, jobjStr);
            }
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////

    private synchronized static byte[] take(){
        // The class lock makes handing out the cached buffer atomic: the first caller gets it and
        // empties the slot, and a concurrent caller gets a newly allocated array.
        final byte[] buffer;
        if(FileManager.mBuffer != null) {
            buffer = FileManager.mBuffer;
            FileManager.mBuffer = null;
        } else {
            buffer = new byte[FileManager.BUFFERSIZE];
        }
        return buffer;
    }

}
