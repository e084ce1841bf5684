/*
 * A CustomTextView that reports each finished draw to an optional DownloadManager.Callback, so
 * other code can react whenever the text is rendered.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ru.fensazo.android.api.download.DownloadManager;

public class RerenderCustomTextView extends CustomTextView {
    private DownloadManager.Callback callback;
    public RerenderCustomTextView(Context context) {
        super(context);
    }


    public RerenderCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RerenderCustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(DownloadManager.Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onSuccess is called with null after every draw pass, not just once, and only when a
        // callback has been set.
        if (callback!=null)
            callback.onSuccess(null);
    }
}
