/*
 * Logs the outcome of the rating call started by LikeAnimationEndListener and changes no state. A
 * failure is logged as an error and a success logs the returned map at debug level.
 */
package com.jalbeza.lw.parallax_wallpaper;

import com.tellato.android.common.tools.CMLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctionsException;

import java.util.Map;

class RateCompleteListener implements OnCompleteListener<Map> {

    final LikeAnimationEndListener endListener;

    RateCompleteListener(LikeAnimationEndListener endListener) {
        this.endListener = endListener;
    }

    @Override
    public void onComplete(Task<Map> task) {
        if (!task.isSuccessful()) {
            Exception e = task.getException();
            // Only the Functions exception type carries an error code and details, so any other
            // failure is logged with just the exception.
            if (e instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();
                CMLog.e("mFunctions", "mFunctions error: " + code + "; " + details, e);
            } else {
                CMLog.e("mFunctions", "mFunctions error: ", e);
            }
        } else {
            Map map = task.getResult();
            CMLog.d("mFunctions", "mFunctions OK: " + map);
        }

    }
}
