package com.cf.mediachooser;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 图片选择第一步：列出手机里的图片文件夹（bucket），每行显示文件夹名和图片数，
 * 点击进入 HomeFragmentActivity 选图；选好后 needFinishBucketImgChoose 为 true，本界面随之关闭。
 */
public class BucketHomeFragmentActivity extends FragmentActivity {

    private MainApp mMainApp;
    private ArrayList<HashMap<String, Object>> buckets = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediachooser_bucket);
        mMainApp = (MainApp) getApplication();
        loadBuckets();
        ListView listView = (ListView) findViewById(R.id.mediachooser_bucket_list);
        listView.setAdapter(new SimpleAdapter(this, buckets, R.layout.mediachooser_bucket_item,
                new String[]{"name", "count"},
                new int[]{R.id.mediachooser_bucket_name, R.id.mediachooser_bucket_count}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, Object> bucket = buckets.get(position);
                Intent intent = new Intent(BucketHomeFragmentActivity.this, HomeFragmentActivity.class);
                intent.putExtra("bucket_id", (String) bucket.get("id"));
                intent.putExtra("bucket_name", (String) bucket.get("name"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMainApp.mAppData.needFinishBucketImgChoose) {
            finish();
        }
    }

    /**
     * 按文件夹归并 MediaStore 里的图片，新拍的在前
     */
    private void loadBuckets() {
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        LinkedHashMap<String, HashMap<String, Object>> map = new LinkedHashMap<String, HashMap<String, Object>>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                HashMap<String, Object> bucket = map.get(id);
                if (bucket == null) {
                    bucket = new HashMap<String, Object>();
                    bucket.put("id", id);
                    bucket.put("name", cursor.getString(1));
                    bucket.put("num", 0);
                    map.put(id, bucket);
                }
                bucket.put("num", (Integer) bucket.get("num") + 1);
            }
            cursor.close();
        }
        for (HashMap<String, Object> bucket : map.values()) {
            bucket.put("count", bucket.get("num") + "张");
            buckets.add(bucket);
        }
    }
}
