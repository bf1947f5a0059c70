/*
 * Sends an SMS text. When slot 0 and slot 1 both report a ready SIM, it opens the system messaging
 * screen with number and body filled in. Otherwise it splits the text and sends each part through
 * SmsManager, then shows a success toast one second later. SIM state is read by reflection on the
 * TelephonyManager instance, trying getSimStateGemini first and then getSimState. A failed lookup
 * or call surfaces as GeminiMethodNotFoundException.
 */
package com.torvetor.client.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import app.util.ToastHelper;

public class SmsUtil {
    /**
     * @des 发送短信
     */
    public static void sendSms(final Context context, String phoneNumber, String strSms) {
        LogUtil.debug("QTX sms:" + strSms);
        try {
            if (areSimsReady(context)) {
                //双卡都就绪时交给系统短信界面发送
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("address", phoneNumber);
                intent.putExtra("sms_body", strSms);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("vnd.android-dir/mms-sms");
                context.startActivity(intent);
            } else {
                SmsManager smsManager = SmsManager.getDefault();
                // divideMessage splits text longer than one SMS into parts. Each part goes out as
                // its own message with no sent or delivery intents, so the later toast does not
                // confirm delivery.
                List<String> divideContents = smsManager.divideMessage(strSms);
                for (String text : divideContents) {
                    smsManager.sendTextMessage(phoneNumber, null, text, null, null);
                }
                // new Handler() binds to the calling thread's Looper, so sendSms must run on a
                // thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showTextToast(context.getApplicationContext(), "APN配置短信发送成功");
                    }
                }, 1000);
            }
        } catch (RuntimeException e) {
            ToastHelper.show(context, "发送短信失败，请检查是否开启允许发送短信权限", Toast.LENGTH_SHORT);
        }
    }


    public static class GeminiMethodNotFoundException extends Exception {
        private static final long serialVersionUID = 20170103521L;

        public GeminiMethodNotFoundException(String info) {
            super(info);
        }
    }

    /**
     * Returns true only when one method name was read successfully for both slots and both report
     * SIM_STATE_READY. For example, if getSimStateGemini works for slot 0 but throws for slot 1,
     * both slots are read again with getSimState. If that also throws, isSIM2Ready stays false and
     * the result is false.
     */
    public static boolean areSimsReady(Context context) {
        boolean ret = false;
        boolean isSIM1Ready = false;
        boolean isSIM2Ready = false;
        try {
            isSIM1Ready = isSimStateReady(context, "getSimStateGemini", 0);
            isSIM2Ready = isSimStateReady(context, "getSimStateGemini", 1);
        } catch (GeminiMethodNotFoundException e) {
            e.printStackTrace();
            try {
                isSIM1Ready = isSimStateReady(context, "getSimState", 0);
                isSIM2Ready = isSimStateReady(context, "getSimState", 1);
            } catch (GeminiMethodNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        LogUtil.debug("QTX    isSIM1Ready:" + isSIM1Ready + "   isSIM2Ready:" + isSIM2Ready);
        if (isSIM1Ready && isSIM2Ready) {
            ret = true;
        }
        return ret;
    }

    /**
     * Finds a public method with the given name that takes an int, and calls it on
     * telephonyManager with the slot. A null result gives false. Any exception inside the try is
     * rethrown as GeminiMethodNotFoundException carrying the method name. This includes a missing
     * method, a failing call, a null manager or a non-numeric result.
     */
    private static boolean isSimStateReady(Context context, String predictedMethodName, int slotID) throws GeminiMethodNotFoundException {

        boolean result = false;

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        try {

            // Resolves the object's runtime class, which may be a subclass of TelephonyManager, so
            // getMethod also sees public methods declared only there.
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());

            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimStateGemini = telephonyClass.getMethod(predictedMethodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slotID;
            Object ob_phone = getSimStateGemini.invoke(telephonyManager, obParameter);

            if (ob_phone != null) {
                // The returned value is read through its string form, so any boxed integer works,
                // whatever the method's declared return type.
                int simState = Integer.parseInt(ob_phone.toString());
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    result = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new GeminiMethodNotFoundException(predictedMethodName);
        }

        return result;
    }
}
