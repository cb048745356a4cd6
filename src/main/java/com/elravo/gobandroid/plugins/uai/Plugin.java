/*
 * Waits up to a minute for a string to appear in private SharedPreferences and hands it to the
 * caller. getUserId opens the preferences file named by the key and reads the entry stored under
 * that same key on each timer tick. The first non-null read stops the timer and completes with the
 * value; otherwise the timer's own finish completes with an error.
 */
package com.elravo.gobandroid.plugins.uai;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;

import com.elravo.gobandroid.plugins.common.ITaskCompletor;
import com.elravo.gobandroid.plugins.common.TaskError;
import com.elravo.gobandroid.plugins.common.TaskResult;

public final class Plugin {
    /**
     * 60000 ms in all, polled every 1000 ms, so about 60 reads before giving up.
     */
    private static final long TimerLenght = 60000;
    private static final long TimerInterval = 1000;

    private Activity _context;

    public Plugin(final Activity activity) {
        _context = activity;
    }

    public void getUserId(final String key, final ITaskCompletor taskCompletor) {
        final SharedPreferences sharedPreferences = _context.getSharedPreferences(key, Context.MODE_PRIVATE);
        new CountDownTimer(TimerLenght, TimerInterval){
            private String uai;

            @Override
            public void onTick(long millisUntilFinished){
                uai = sharedPreferences.getString(key, null);
                if(uai != null){
                    // Once cancelled, the timer no longer calls onFinish, so it is called here by
                    // hand to deliver the value.
                    cancel();
                    onFinish();
                }
            }

            @Override
            public void onFinish(){
                if(uai != null){
                    taskCompletor.completeWithResult(new TaskResult<>(uai));
                }
                else{
                    taskCompletor.completeWithError(new TaskError("Fail get uai"));
                }
            }
        }.start();
    }
}
