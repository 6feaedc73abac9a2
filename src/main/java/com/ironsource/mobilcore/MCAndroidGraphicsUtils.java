package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.TextView;

class MCAndroidGraphicsUtils {

	static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	static void setTVTextSizeInSP(TextView textView, int sizeInSP) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeInSP);
	}

	/**
	 * Scales an icon drawn for a medium density screen to this screen's density.
	 */
	static Bitmap fitIconToDensity(Context context, Bitmap icon) {
		float density = context.getResources().getDisplayMetrics().density;
		int width = Math.max(1, Math.round(icon.getWidth() * density));
		int height = Math.max(1, Math.round(icon.getHeight() * density));
		return Bitmap.createScaledBitmap(icon, width, height, true);
	}

	/**
	 * @return the image of a base64 string, fitted to the screen's density, or null if it is none
	 */
	static Bitmap base64IconStrToScaledBitmap(Context context, String base64IconStr) {
		byte[] bytes = Base64.decode(base64IconStr, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap == null ? null : fitIconToDensity(context, bitmap);
	}
}
