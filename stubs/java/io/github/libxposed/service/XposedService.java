/*
 * Stand-in for the LSPosed data service of io.github.libxposed:service, which no registry here
 * serves. Only the members ZetaCard calls. It keeps the remote preferences and files in a folder
 * on this machine (system property zetacard.lsposed.dir), where the module side reads them back;
 * the module scope is the list of package names in the file "scope" there.
 */
package io.github.libxposed.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class XposedService {
    private final Context context;
    private final File folder;

    XposedService(Context context, File folder) {
        this.context = context;
        this.folder = folder;
    }

    public String getFrameworkName() {
        return "LSPosed (stand-in)";
    }

    public String getFrameworkVersion() {
        return "stand-in";
    }

    public int getApiVersion() {
        return 100;
    }

    public List<String> getScope() {
        List<String> scope = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(new File(folder, "scope").toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) scope.add(line.trim());
            }
        } catch (IOException ignored) {
            // No scope file: no app in scope.
        }
        return scope;
    }

    /** Preferences of one group, kept as shared preferences of the app. */
    public SharedPreferences getRemotePreferences(String group) {
        return context.getSharedPreferences("lsposed_remote_" + group, Context.MODE_PRIVATE);
    }

    public ParcelFileDescriptor openRemoteFile(String name) throws FileNotFoundException {
        folder.mkdirs();
        return ParcelFileDescriptor.open(new File(files(), name), ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    public boolean deleteRemoteFile(String name) {
        return new File(files(), name).delete();
    }

    public String[] listRemoteFiles() {
        String[] names = files().list();
        return names == null ? new String[0] : names;
    }

    File files() {
        File files = new File(folder, "files");
        files.mkdirs();
        return files;
    }
}
