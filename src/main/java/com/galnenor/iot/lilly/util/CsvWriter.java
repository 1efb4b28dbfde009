/*
 * Writes comma-separated rows to a file in a fixed folder on external storage. A caller builds it
 * with a name, calls open to create the folder and the file, calls writeRow as often as needed and
 * calls close at the end. writeRow does nothing until open has succeeded.
 */
package com.galnenor.iot.lilly.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class CsvWriter {
    private static String FILE_EXTENSION = ".csv";
    private OutputStreamWriter writer;
    private String fileName;
    private String directory;
    private boolean append = true;
    private File file;

    public CsvWriter(String fileName) {
        this(fileName, false);
    }

    public CsvWriter(String fileName, boolean append) {
        this.fileName = AppUtils.toFileName(fileName);
        this.append = append;
        directory = "mmc_iot_lilly/csv/";
    }

    public File open() {
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + directory;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        file = new File(path, fileName + FILE_EXTENSION);
        try {
            file.setExecutable(true);
            file.setReadable(true);
            file.setWritable(true);
            FileOutputStream outputStream = new FileOutputStream(file, append);
            // A UTF-8 byte order mark starts the output; with append true, each open adds another
            // one at the current end of the file.
            outputStream.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            writer = new OutputStreamWriter(outputStream, "UTF-8");
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null means the stream could not be opened; writer then stays null and writeRow silently
        // skips.
        return null;
    }

    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void writeRow(final String[] rows) throws IOException {
        if (writer != null) {
            // Each value is followed by a comma, including the last, and nothing is quoted, so
            // {"a", null} becomes "a,,\n".
            for (String row : rows) {
                if (row == null) row = "";
                writer.write(row);
                writer.write(",");
            }
            writer.write("\n");
            writer.flush();
        }
    }
}
