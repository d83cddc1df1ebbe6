/*
 * Manual test screen that drives one FtpUtils instance through buttons for connect, disconnect,
 * login, logout and upload, showing each result in a text box. Every click starts a new background
 * thread for the blocking FTP call, and the result travels back through writeLog, which wraps it
 * in a Message for a handler on the main thread that appends it to et_show. Server details,
 * credentials and the local file are fixed fields, and nothing here enforces an order between the
 * buttons. onDestroy disconnects on a worker thread.
 */
package com.landicorp.fileload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norlemex.android.swiper.R;
import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;

public class FtpSimpleTestActivity  extends Activity
{
    /**
     * Also used as the Bundle key that carries log text from writeLog to the handler.
     */
    private static final String TAG = "landi_tag_test_andcomlib_FtpSimpleTestActivity";

    private String ip = "172.21.88.19";
    private int    port = 8989;
    private String user = "readCharacteristicNotification";
    private String password = "readCharacteristicNotification";
    /**
     * Local file that the upload button sends.
     */
    private String fileName = "/mnt/sdcard/tt.exe";
    Button btn_connect,btn_disconnect;
    Button btn_download,btn_upload;
    Button btn_login,btn_logout;
    FtpUtils    ftpUtils;
    EditText    et_show;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ftp_simple_test_layout);
        // One instance shared by every button thread, so quick successive clicks can run two
        // operations on it at once.
        ftpUtils = new FtpUtils(true);
        initView();
        setListener();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Close the connection off the UI thread once the activity is gone.
        new Thread(){
            @Override
            public void run() {
                super.run();
                ftpUtils.__ftpDisconnect();
            }
        }.start();
    }

    private void initView()
    {
        btn_connect = (Button) findViewById(R.id.btn_ftp_simple_test_connect);
        btn_disconnect = (Button) findViewById(R.id.btn_ftp_simple_test_disconnect);
        btn_login = (Button) findViewById(R.id.btn_ftp_simple_test_login);
        btn_logout = (Button) findViewById(R.id.btn_ftp_simple_test_logout);
        btn_upload = (Button) findViewById(R.id.btn_ftp_simple_test_upload);
        btn_download = (Button) findViewById(R.id.btn_ftp_simple_test_download);
        et_show = (EditText) findViewById(R.id.et_ftp_simple_test_show);
    }

    private void setListener()
    {
        btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each FTP call blocks on the network, so it runs on a fresh thread instead of the
                // UI thread.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // The integer result is logged as it comes back; its meaning is set inside
                        // FtpUtils.
                        int iRet = ftpUtils.__ftpConnect(ip,port,10000);
                        writeLog("connect:"+iRet);
                    }
                }.start();
            }
        });

        btn_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        boolean isTrue = ftpUtils.__ftpDisconnect();
                        writeLog("disconnect:"+isTrue);
                    }
                }.start();
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        boolean isTrue = ftpUtils.__ftpLogin(user,password);
                        writeLog("Login:"+isTrue);
                    }
                }.start();
            }
        });

        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        boolean isTrue = ftpUtils.__ftpLogOut();
                        writeLog("Logout:"+isTrue);
                    }
                }.start();
            }
        });

        btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // The remote path is built from the device model: model X gives
                        // /X/readCharacteristicNotification.exe; the integer result is logged
                        // unchanged.
                        int isTrue = ftpUtils.upLoadFile(fileName,"/"+ ProductInfo.getModel()+"/readCharacteristicNotification.exe");
                        writeLog("upload:"+isTrue);
                    }
                }.start();
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and handleMessage runs where views may be changed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String messageStr = msg.getData().getString(TAG)+"\r\n";
            // Moves the cursor to the current end of the text before the new line is appended.
            FtpSimpleTestActivity.this.et_show.setSelection(FtpSimpleTestActivity.this.et_show
                    .length());
            Log.i(TAG,messageStr);
            FtpSimpleTestActivity.this.et_show.append(messageStr);
            FtpSimpleTestActivity.this.et_show.invalidate();
        }
    };

    /**
     * Can be called from any thread because it only posts a Message; the handler does the view
     * work later on the main thread.
     */
    public void writeLog(String log)
    {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString(TAG, log);
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
