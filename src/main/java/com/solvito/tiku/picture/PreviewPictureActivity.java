/*
 * Shows one picture full screen from the URL in the launching intent's "previewURL" extra, loaded
 * through the application's shared image loader. Only when that load completes does a
 * PhotoViewAttacher wrap the image view, adding zoom and pan and routing taps and matrix changes
 * to the inner listener classes. A view tap closes the activity with a slide-out animation, and
 * each matrix change writes the displayed rectangle into a text view. If the attacher was created,
 * onDestroy cleans it up.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.solvito.twojian.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity {

    private ImageView mImageView;
    private TextView mCurrMatrixTv;
    private PhotoViewAttacher mAttacher;

    private TextView mBack;

    static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

    private Toast mCurrentToast;

    public PreviewPictureActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // setContentView; requesting later throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSPARENT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);
        // Views are looked up right after setContentView and before initData, because the load
        // listener uses mImageView and the matrix listener writes to mCurrMatrixTv.
        findViewById();
        initData();
    }

    private void findViewById() {
        mImageView = findViewById(R.id.iv_photo);
        mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
    }

    private void initData() {
        // The launching intent must carry extras with a "previewURL" string, since getExtras() is
        // used without a check.
        String url= this.getIntent().getExtras().getString("previewURL");
        ExamApplication.imageLoader.displayImage(url, mImageView, Utils.options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }
            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                // The attacher is built only on a successful load, so after a failed or cancelled
                // load the picture has no zoom or tap handling and mAttacher stays null.
                mAttacher = new PhotoViewAttacher(mImageView);
                mAttacher.setOnViewTapListener(new ViewTapListener());
                mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
                mAttacher.setOnPhotoTapListener(new PhotoTapListener());
            }
            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the image never finished loading and no attacher
        // was made.
        if (null != mAttacher) {
            mAttacher.cleanup();
        }
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            if (mCurrentToast != null) {
                mCurrentToast.cancel();
            }
        }
    }

    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

        @Override
        public void onViewTap(View view, float x, float y) {
            PreviewPictureActivity.this.finish();
            // Called right after finish() so the closing activity uses these enter and exit
            // animations instead of the default transition.
            overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
        }
    }

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            // RectF.toString() gives the left, top, right and bottom of the drawable as currently
            // scaled and moved.
            mCurrMatrixTv.setText(rect.toString());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes the redelivered intent to the analytics helper so push-opened launches are also
        // recorded when the activity already exists.
        PushAutoTrackHelper.onNewIntent(this, intent);
    }
}
