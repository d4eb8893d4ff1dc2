/*
 * Shows a title-less tip dialog that closes when its layout area is tapped, then tells an optional
 * listener.
 */
package com.solvito.tiku.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.solvito.twojian.R;

public class HintDialog5 extends Dialog implements View.OnClickListener {
	private RelativeLayout mLin;
	private Listener mListener;

	public HintDialog5(Context context, int theme) {
		super(context, theme);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// it once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_display_papers_tip5);
		setCanceledOnTouchOutside(false);
		findViewById();

	}

	/**
	 * Here cancelable decides whether the back key can close the dialog; that path never reaches
	 * onClick, so the listener is not told.
	 */
	public HintDialog5(Context context, int theme, boolean cancelable) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_display_papers_tip5);
		setCanceledOnTouchOutside(false);
		setCancelable(cancelable);
		findViewById();

	}

	/**
	 * Must run after setContentView, or the view lookup finds nothing.
	 */
	private void findViewById() {
		mLin = findViewById(R.id.display_papers_lin);
		mLin.setOnClickListener(this);
	}

	public interface Listener {
		public void onDismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.display_papers_lin:
			dismiss();
			// The listener is called after dismiss(), so it runs while the dialog is already
			// closing.
			if (mListener != null) {
				mListener.onDismiss();
			}
			break;

		default:
			break;
		}
	}

	public void setmListener(Listener mListener) {
		this.mListener = mListener;
	}

}
