/*
 * Shows the version title and HTML notes passed in as extras by CfUpdateAgent. Cancel just closes
 * the screen. OK starts a background download into the app's private directory under a temporary
 * name, renames it, makes it world-readable and hands its path to CfUpdateAgent.cancelNotify,
 * which checks and installs it.
 */
package com.cf.update;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.gallano.djlm.R;
import com.cf.update.util.HttpUtilC;
import com.cf.update.util.Md5UtilC;

import java.io.File;

/**
 * 自定义可显示html版本更新界面
 */
public class UpdateDialogAct extends Activity{

    private Context context;
    private String url = "";
    private String title = "";
    private String content = "";
    private String version = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_update_dialog);
        context = this;
        initControls();
    }

    private void initControls() {
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        content = getIntent().getStringExtra("content");
        if(content != null) {
            // Turns two-character backslash-n sequences from the server text into HTML line breaks
            // before Html.fromHtml renders them.
            content = content.replace("\\n", "<br/>");
        }
        version = getIntent().getStringExtra("version");
        ((TextView)findViewById(R.id.cf_update_title)).setText(title);
        ((TextView)findViewById(R.id.umeng_update_content)).setText(Html.fromHtml(content == null ? "" : content));
        findViewById(R.id.umeng_update_id_ok).setOnClickListener(clickListener);
        findViewById(R.id.umeng_update_id_cancel).setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.umeng_update_id_ok) {//更新
                update();
            }else if(v.getId() == R.id.umeng_update_id_cancel) {//取消
                finish();
            }
        }
    };

    /**
     * 后台下载新版本 apk 到应用私有目录，完成后由 CfUpdateAgent 校验签名再安装
     */
    private void update() {
        // The name is an MD5 of the four extras, so the same version data always maps to the same
        // file and a repeat download overwrites it.
        final String fileName = Md5UtilC.getMd5(url+title+content+version)+".apk";
        new Thread(new Runnable() {
            @Override
            public void run() {
                CfUpdateAgent.notifyC(context, "新版本下载中...", true);
                finish();
                String dir = getDir(CfUpdateAgent.APP_DIR, MODE_PRIVATE) + "/";
                // Downloading under ".tmp" and renaming afterwards means the final name only
                // appears once downloadFile has returned.
                HttpUtilC.downloadFile(context, url, dir, fileName + ".tmp");
                File asFile = new File(dir, fileName+".tmp");
                asFile.renameTo(new File(dir, fileName));
                new File(dir, fileName).setReadable(true, false);//安装程序要能读取
                // Passes the full path, which install checks before handing it to the installer.
                CfUpdateAgent.cancelNotify(context, dir+fileName);
            }
        }).start();
    }

}
