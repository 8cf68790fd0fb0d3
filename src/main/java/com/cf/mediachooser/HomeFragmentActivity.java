package com.cf.mediachooser;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 图片选择第二步：显示一个文件夹（extra "bucket_id"）里的图片，
 * 点击一张就把它的路径放进 pathL（最多 MediaChooserConstants.MAX_MEDIA_LIMIT 张）并关闭选择界面。
 */
public class HomeFragmentActivity extends FragmentActivity {

    /** 选中的图片路径，发起选择的界面读取后上传 */
    public static ArrayList<String> pathL = new ArrayList<String>();

    private ArrayList<String> images = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mediachooser_home);
        ((TextView) findViewById(R.id.mediachooser_home_title)).setText(getIntent().getStringExtra("bucket_name"));
        loadImages(getIntent().getStringExtra("bucket_id"));
        GridView gridView = (GridView) findViewById(R.id.mediachooser_home_grid);
        gridView.setAdapter(new ImageAdapter(this));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pathL.size() < MediaChooserConstants.MAX_MEDIA_LIMIT) {
                    pathL.add(images.get(position));
                    MediaChooserConstants.SELECTED_MEDIA_COUNT = pathL.size();
                }
                ((MainApp) getApplication()).mAppData.needFinishBucketImgChoose = true;
                finish();
            }
        });
    }

    private void loadImages(String bucketId) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{bucketId},
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
            cursor.close();
        }
    }

    class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mediachooser_home_item, parent, false);
            }
            String path = images.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.mediachooser_home_img);
            ImageLoader.getInstance().displayImage("file://" + path, imageView);
            ((TextView) convertView.findViewById(R.id.mediachooser_home_path)).setText(path);
            return convertView;
        }
    }
}
