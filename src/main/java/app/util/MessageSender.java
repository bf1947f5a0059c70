package app.util;

import android.content.Context;

import com.torvetor.client.utils.SmsUtil;

/** Sends text messages (SMS) from the phone. */
public class MessageSender {

    /** Sends text to phone as an SMS. */
    public static void send(Context context, String phone, String text) {
        SmsUtil.sendSms(context, phone, text);
    }
}
