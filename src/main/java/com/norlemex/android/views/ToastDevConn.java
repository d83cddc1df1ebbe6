/*
 * Shows a centered custom toast saying the device is connected or disconnected, reusing one static
 * Toast and view built by init. init must run before either show method, since the view fields are
 * null until then. Each show rewrites the text and icon of the shared view and shows it again.
 */
package com.norlemex.android.views;

import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlemex.android.swiper.R;

public class ToastDevConn {
    private static Toast toast;
    private static View view;
    private static TextView textView;
    private static ImageView img_dev;
    private static Application context;
    public static void init( Application c ){
        context = c;
        view = View.inflate( context, R.layout.toast_dev_conn, null );
        toast = new Toast( context );
        textView = (TextView) view.findViewById( R.id.tv_toast_dev_conn );
        img_dev = (ImageView) view.findViewById( R.id.iv_toast_dev_conn );
        
        toast.setGravity( Gravity.CENTER, 0, 0 );
        toast.setView( view );
    }
    
    public static void showDevConnected(){
        textView.setText( "设备已连接" );
        img_dev.setBackgroundResource( R.drawable.toast_dev_connected );
        // The same Toast is reused, so a newer message updates the one view instead of building a
        // new toast.
        toast.show();
    }
    
    public static void showDevDisconn(){
        textView.setText( "设备已断开" );
        img_dev.setBackgroundResource( R.drawable.toast_dev_disconn );
        toast.show();
    }
    
}
