/*
 * Stand-in for com.landicorp.fileload.FtpUtils of Landi's closed communication library
 * (andcomlib): a small FTP client (control connection, passive data connection, binary upload).
 * The test servers its screens name are not reachable here: it connects to the host in the
 * system property landi.test.host (default 127.0.0.1) on the port given.
 */
package com.landicorp.fileload;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FtpUtils {
    private static final String TAG = "landi_tag_FtpUtils";
    private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
    private final boolean passive;
    private Socket control;
    private BufferedReader in;
    private OutputStream out;
    private int timeout = 10000;

    public FtpUtils(boolean passive) {
        this.passive = passive;
    }

    /**
     * 0 when the server greets (220), -1 when it cannot be reached, -2 on another greeting.
     */
    public synchronized int __ftpConnect(String ip, int port, int timeout) {
        this.timeout = timeout;
        try {
            control = new Socket();
            control.connect(new InetSocketAddress(host(), port), timeout);
            control.setSoTimeout(timeout);
            in = new BufferedReader(new InputStreamReader(control.getInputStream(), Charset.forName("UTF-8")));
            out = control.getOutputStream();
            return reply() == 220 ? 0 : -2;
        } catch (IOException e) {
            Log.e(TAG, "connect " + ip + ":" + port, e);
            return -1;
        }
    }

    public synchronized boolean __ftpLogin(String user, String password) {
        try {
            int code = command("USER " + user);
            if (code == 331) {
                code = command("PASS " + password);
            }
            return code == 230;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    public synchronized boolean __ftpLogOut() {
        try {
            return command("QUIT") == 221;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    public synchronized boolean __ftpDisconnect() {
        if (control == null) {
            return false;
        }
        try {
            control.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            control = null;
        }
    }

    /**
     * Stores the local file at remotePath in binary mode: 0 done, -1 link or file error, -2 the
     * server refused.
     */
    public synchronized int upLoadFile(String localPath, String remotePath) {
        if (!passive) {
            return -2;
        }
        try {
            if (command("TYPE I") != 200) {
                return -2;
            }
            out.write("PASV\r\n".getBytes(Charset.forName("UTF-8")));
            String line = replyLine();
            Matcher m = PASV.matcher(line);
            if (!line.startsWith("227") || !m.find()) {
                return -2;
            }
            int port = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
            Socket data = new Socket();
            data.connect(new InetSocketAddress(host(), port), timeout);
            int code = command("STOR " + remotePath);
            if (code != 150 && code != 125) {
                data.close();
                return -2;
            }
            InputStream file = new FileInputStream(localPath);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = file.read(buf)) > 0) {
                    data.getOutputStream().write(buf, 0, n);
                }
            } finally {
                file.close();
                data.close();
            }
            return reply() == 226 ? 0 : -2;
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "upload " + localPath, e);
            return -1;
        }
    }

    private static String host() {
        return System.getProperty("landi.test.host", "127.0.0.1");
    }

    private int command(String line) throws IOException {
        out.write((line + "\r\n").getBytes(Charset.forName("UTF-8")));
        out.flush();
        return reply();
    }

    private int reply() throws IOException {
        return Integer.parseInt(replyLine().substring(0, 3));
    }

    /**
     * The last line of a (possibly multi-line) reply: "ddd text".
     */
    private String replyLine() throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("connection closed");
            }
        } while (line.length() < 4 || !Character.isDigit(line.charAt(0)) || line.charAt(3) != ' ');
        return line;
    }
}
