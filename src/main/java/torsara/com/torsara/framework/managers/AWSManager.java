package torsara.com.torsara.framework.managers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import torsara.com.torsara.R;
import torsara.com.torsara.TorsaraApplication;

/**
 * Uploads pictures to the picture store, whose URL is a setting. Blocking: call it off the main
 * thread.
 */
public class AWSManager {

    public enum PicType {PROFILE_PIC, GROUP_PIC}

    /**
     * path is a local file, with or without file://. The file is posted as the raw body under a
     * new unique name; the store answers with the stored picture's URL, which is returned.
     */
    public String uploadPic(String path, PicType picType) throws AmazonException {
        File file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
        String name = file.getName();
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
        String uploadName = picType.name().toLowerCase(Locale.US) + "_" + UUID.randomUUID() + extension;

        HttpURLConnection connection = null;
        try {
            byte[] body = readAll(new FileInputStream(file));
            String storeUrl = TorsaraApplication.getContext().getString(R.string.picture_store_url);
            connection = (HttpURLConnection) new URL(storeUrl + "/" + uploadName).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new AmazonException("picture upload failed: HTTP " + status);
            }
            return new String(readAll(connection.getInputStream()), "UTF-8").trim();
        } catch (IOException e) {
            throw new AmazonException("picture upload failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
