package com.cf.update;

/**
 * 版本检查结果回调
 */
public interface UpdateListenerC {

    /**
     * @param status 1 已是最新版本，2 有新版本或检查失败
     */
    void onUpdateReturned(int status, UpdateResponseC updateResponse);
}
