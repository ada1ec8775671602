/*
 * Opens the main tab activity, with an extra asking it to show the conference list, when a
 * conference creation result is 10 or 11; any other result or a null context does nothing.
 */
package com.dorvonor.mmeeting.util;

import android.content.Context;
import android.content.Intent;

import com.dorvonor.mmeeting.MainTabActivity;

/**
 * 跳转会议列表页.
 */
public final class GotoConferencenListTabUtils {
    /**
     * 
     * 创建会议后直接显示互动会议列表页.
     * @param context  当前上下文
     * @param result 创建结果 
     */
    public static void afterCreateConference(Context context, int result) {
        if (context != null && (result == 10 || result == 11)) {
            Intent i = new Intent(context, MainTabActivity.class);
            i.putExtra("extra_for_create_conference", 1);
            context.startActivity(i);
        }
    }
}
