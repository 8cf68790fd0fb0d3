package com.cf.mediachooser;

/**
 * 图片选择的参数，由发起选择的界面在打开 BucketHomeFragmentActivity 前设置
 */
public class MediaChooserConstants {

    /** 最多可选的图片数 */
    public static int MAX_MEDIA_LIMIT = 1;

    /** 已选的图片数 */
    public static int SELECTED_MEDIA_COUNT = 0;
}
