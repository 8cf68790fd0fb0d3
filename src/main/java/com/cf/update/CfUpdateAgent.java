/*
 * Checks the server for a newer app version, offers it in a dialog and installs the downloaded
 * package. update() starts a VersionChecker thread that asks CoreLayer for version data. Its
 * listener compares the server's dotted version with the installed versionName through
 * toVersionCode, reports to the static updateListenerC (1 when already latest, 2 otherwise) and
 * starts UpdateDialogAct. notifyC and cancelNotify share NOTIFY_ID, and cancelNotify hands the
 * file to install, which refuses packages whose name or signatures differ from the running app.
 */
package com.cf.update;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.Toast;

import com.gartetia.taxi.core.CoreLayer;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.djentity.CEDJDataBox;
import com.gartetia.taxi.core.djentity.CEVersionC;
import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.act.MainAct;

import java.util.Arrays;
import java.util.HashMap;

public class CfUpdateAgent {

    /** 安装包的私有目录名 (Context.getDir)，别的应用写不进去 */
    public static final String APP_DIR = "lmapk";
    /**
     * One id for the download notification, so the later cancel removes the same one notifyC
     * posted.
     */
    public static final int NOTIFY_ID = 53918328;
    /**
     * Static and read by the checker's listener; must be set before update() to get a result, and
     * null means no callback.
     */
    public static UpdateListenerC updateListenerC;

    /**
     * 执行版本检查
     */
    public static void update(Context mContext, boolean checkUpdate){
        // checkUpdate true forces a check; with false the check is skipped once isUpdateDlgShow
        // has been set by a shown dialog or an "already latest" result.
        if(checkUpdate || !UpdateConfig.isUpdateDlgShow) {
            new Thread(new VersionChecker(mContext)).start();
        }
    }

    /**
     * 设置版本检查结果回调
     */
    public static void setUpdateListenerC(UpdateListenerC updateListener) {
        updateListenerC = updateListener;
    }

    /**
     * 版本号转换为 code
     * 只能兼容 a.b.c的版本，
     */
    public static int toVersionCode(String version) {
        // Each part takes two decimal places, e.g. "2.3.15" gives 2*10000+3*100+15 = 20315. Parts
        // past the third are ignored, a part of 100 or more spills into the next place ("1.0.100"
        // equals "1.1.0"), and a non-numeric part throws NumberFormatException.
        int versionCode = 0;
        String[] versionArr = version.split("\\.");
        if(versionArr.length > 0) {
            versionCode += Integer.parseInt(versionArr[0])*10000;
        }
        if(versionArr.length > 1) {
            versionCode += Integer.parseInt(versionArr[1])*100;
        }
        if(versionArr.length > 2) {
            versionCode += Integer.parseInt(versionArr[2]);
        }
        return versionCode;
    }

    /**
     * 显示版本更新通知栏提醒
     */
    public static void notifyC(final Context context, final String msg, final boolean showTickerText) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // Runs on the UI thread posted through the Activity cast, so context must be an
                // Activity; notifyC is called from the download worker thread.
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int icon = R.drawable.ic_launcher;
                Notification notification = new Notification();
                notification.icon = icon;
                if(showTickerText) {
                    notification.tickerText = msg;
                }
                Intent intent = new Intent();
                intent.setClass(context, MainAct.class);
                // Tapping the notification opens MainAct.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(context, msg, "", pIntent);
                // Posting with the same id replaces any earlier update notification instead of
                // stacking a new one.
                nm.notify(NOTIFY_ID, notification);
            }
        });
    }

    public static void cancelNotify(final Context context, final String path) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFY_ID);
                // install runs on the UI thread here, which its Toast needs.
                install(path, context);
            }
        });
    }

    /**
     * 只安装本应用、且与已安装版本签名相同的安装包；下载不全、改过或别家的包都不装
     */
    private static void install(String path, Context context) {
        PackageManager pm = context.getPackageManager();
        // Returns null when the file is missing or cannot be parsed as a package, e.g. a partial
        // download, which the check below rejects.
        PackageInfo apk = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        Signature[] own = null;
        try {
            // If this lookup fails, own stays null and the package is rejected.
            own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Arrays.equals needs both signature arrays to have the same length and equal entries in
        // the same order.
        if (apk == null || !context.getPackageName().equals(apk.packageName) || own == null || own.length == 0
                || !Arrays.equals(own, apk.signatures)) {
            Toast.makeText(context, "新版本下载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The file lies in the app's private directory; UpdateDialogAct marks it world-readable so
        // the installer can open it.
        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Worker started by update(); it only sends the request, and coreMsgListener handles the
     * reply.
     */
    static class VersionChecker implements Runnable {

        Context context;
        public VersionChecker(Context mContext) {
            this.context = mContext;
        }
        @Override
        public void run() {
            // Non-Activity contexts send no request and never trigger a listener callback.
            if(context instanceof Activity) {
                MainApp mMainApp = (MainApp) ((Activity)context).getApplication();
                HashMap<String, String> params = new HashMap<String,String>();
                params.put("uid", mMainApp.mAppData.mCurrentUser.mToken);
                // The reply arrives later through coreMsgListener.
                CoreLayer.getInstance().doDJUpdateVersion(coreMsgListener, mMainApp.mCoreData, params);
            }

        }

        CoreMsgListener coreMsgListener = new CoreMsgListener() {

            @Override
            public void onCoreMsg(CoreMsg msg) {
                // Only event code 200 counts as success; any other code reports result 2.
                if(msg.mEventCode == 200) {
                    try{
                        CEDJDataBox resp = (CEDJDataBox)msg.mEventObject;
                        // A missing field anywhere in this chain throws and lands in the catch,
                        // reporting 2.
                        CEVersionC versionC = resp.mPartnerConfig.versionC;
                        if(checkVersion(context, versionC.version)) {
                            if(updateListenerC != null) {
                                // Result 2 is also what failures report, so the listener cannot
                                // tell an offered update from an error by code alone.
                                updateListenerC.onUpdateReturned(2, new UpdateResponseC());
                            }
                            doShowUpdateDlg(context, versionC);//显示更新对话框
                        }else{
                            if(updateListenerC != null) {
                                UpdateResponseC updateResponseC = new UpdateResponseC();
                                updateResponseC.info = "当前已经是最新版本";
                                updateListenerC.onUpdateReturned(1, updateResponseC);
                            }
                            // The flag is set only on success (here or after the dialog), so a
                            // failed check leaves it false and the next update(..., false) tries
                            // again.
                            UpdateConfig.isUpdateDlgShow = true;//不再重复检查
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        if(updateListenerC != null) {
                            updateListenerC.onUpdateReturned(2, new UpdateResponseC());
                        }
                    }
                }else{
                    if(updateListenerC != null) {
                        updateListenerC.onUpdateReturned(2, new UpdateResponseC());
                    }
                }
            }

        };

        /**
         * These four extras are the keys UpdateDialogAct.initControls reads back.
         */
        private void doShowUpdateDlg(Context context, CEVersionC versionC) {
            Intent intent = new Intent(context, UpdateDialogAct.class);
            intent.putExtra("url", versionC.url);
            intent.putExtra("title", versionC.title);
            intent.putExtra("content", versionC.content);
            intent.putExtra("version", versionC.version);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            UpdateConfig.isUpdateDlgShow = true;//不再重复检查
        }

        /**
         * Example: installed "1.2.3" gives 10203 and server "1.3.0" gives 10300, so true; an equal
         * or lower server code, or any exception, returns false.
         */
        private boolean checkVersion(Context context, String version) {
            boolean ifUpdateVersion = false;
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                String curVersionStr = info.versionName;
                int curVersionCode = toVersionCode(curVersionStr);
                int serverVersionCode = toVersionCode(version);
                if(serverVersionCode > curVersionCode){
                    ifUpdateVersion = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ifUpdateVersion;
        }

    }
}
