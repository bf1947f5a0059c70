/*
 * Shows a device's QR code as an image, drawn from the "watch_qr_code" extra. Also shows the IMEI
 * and machine serial of the current user's focus watch, and each row is hidden when its value is
 * null or empty. If a non-empty "title" extra is given, it replaces the screen title and the
 * bind-device description is shown.
 */
package com.torvetor.client.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.client.R;

import app.util.ImageLoader;

public class DeviceQrActivity extends NormalActivity implements View.OnClickListener
{ 
    ImageView qrImage;

    private ImageButton backButton;

    private String title;

    @Override
    public void onClick(View view)
    {
        if (backButton == view)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_qr);

        backButton = (ImageButton) findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        qrImage = (ImageView) findViewById(R.id.iv_device_qr);
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.device_qr);
        // The IMEI comes from the focus watch, not from an extra, so it belongs to whichever watch
        // is focused.
        String imei = app.getCurUser().getFocusWatch().getImei();
        if(imei!=null&&imei.length()>0){
        	((TextView)findViewById(R.id.tv_imei)).setText(getString(R.string.device_imei)+imei);
        }else{
        	((TextView)findViewById(R.id.tv_imei)).setVisibility(View.GONE);
        }
        String machsn = app.getCurUser().getFocusWatch().getMachSn();
        if(machsn!=null&&machsn.length()>0){
        	((TextView)findViewById(R.id.tv_machsn)).setText(getString(R.string.device_sn)+machsn);
        }else{
        	((TextView)findViewById(R.id.tv_machsn)).setVisibility(View.GONE);
        }
        
        String deviceId = getIntent().getExtras().getString("watch_id");
        String qrCode = getIntent().getExtras().getString("watch_qr_code");

        title = getIntent().getExtras().getString("title");

        // Set QR code image
        qrImage.setImageBitmap(ImageLoader.createQrBitmap(qrCode));

        // Only a non-empty title switches the screen to the bind-device layout. Without one, the
        // default "device QR" title stays.
        if (title != null && title.length() > 0)
        {
            TextView INFO = (TextView) findViewById(R.id.tv_title);
            INFO.setText(title);
            findViewById(R.id.layout_binddevice_desc).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
