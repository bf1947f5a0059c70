package app.util;

import android.content.Context;

import com.torvetor.client.utils.SmsUtil;

/** Sends text messages (SMS) from the phone. */
public class MessageSender {

    /** Sends text to phone as an SMS. */
    public static void send(Context context, String phone, String text) {
        SmsUtil.sendSms(context, phone, text);
    }

    /** Sub-action of the wake-up command a watch takes by SMS (the app's own command format "<sn,eid,E<n>,>"). */
    public static final int WAKE_UP_ACTION = 160;

    /** Wakes the watch eid whose SIM number is phone by sending it the wake-up command as an SMS. */
    public static void sendWakeUpSms(Context context, String eid, String phone) {
        int sn = Long.valueOf(TimeUtil.getSerial()).intValue();
        send(context, phone, "<" + sn + "," + eid + ",E" + WAKE_UP_ACTION + ",>");
    }
}
