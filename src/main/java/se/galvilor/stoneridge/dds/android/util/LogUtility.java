/*
 * Packs every file ending in .log from the app's internal files directory into one timestamped zip
 * in its external files directory. It then opens a chooser for sending that zip as an email
 * attachment. The zip is written and closed before the intent is built. An IO error ends the
 * method with a toast, so nothing is shared. The attachment goes out as a FileProvider content URI
 * rather than a raw path.
 */
package se.galvilor.stoneridge.dds.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.R;

public final class LogUtility {

    public static void sendApplicationLog(Context context) {
        String state = Environment.getExternalStorageState();

        // The zip goes to external storage, so if that storage is not mounted the user gets a
        // toast and nothing is read or written.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, "Cannot access external storage.", Toast.LENGTH_LONG).show();
            return;
        }

        final File dir = context.getFilesDir();
        String[] files = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".log");
            }
        });

        // The millisecond timestamp gives each export its own file name.
        File zipFile = new File(context.getExternalFilesDir(null), "duo_mobile_log_" + System.currentTimeMillis() + ".zip");
        byte[] buffer = new byte[Constants.DEFAULT_BUFFER_SIZE];

        try {

            ZipOutputStream os = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

            for (String logFile : files) {

                InputStream is = new BufferedInputStream(new FileInputStream(new File(dir, logFile)));
                os.putNextEntry(new ZipEntry(logFile));
                int len;

                // Copies in buffer-sized chunks until read returns no more bytes.
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }

                // Each entry is closed before the next putNextEntry so that its data stays
                // separate.
                os.closeEntry();
                is.close();

            }

            os.close();

        } catch (IOException ex) {
            Toast.makeText(context, "Error creating log file.", Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(context, "Log file saved on SD card: " + zipFile.getName(), Toast.LENGTH_LONG).show();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // The authority is the package name plus .fileprovider. It must match a FileProvider
        // declared with that authority, or the URI cannot be built.
        Uri zipUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", zipFile);

        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "noreply@logs.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DUO Mobile App debug log [" + Build.MODEL + "]");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "See DUO Mobile App log attached.");
        emailIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email_choser_title)));

    }

}
