/*
 * Sets text on a TextView and, for single-line use, shortens it with an ellipsis once a layout
 * exists and the width is known. The static entry points choose where the text is cut. Each
 * instance is a one-shot layout listener: on the first layout change it detaches itself and
 * replaces the text with the TextUtils.ellipsize result. For any other maxLines the text is set
 * unchanged.
 */
package jp.wellavio.io_explorer;

import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.widget.TextView;

public class TextViewEllipsizer implements OnLayoutChangeListener {
	private TextView tv;
	private TruncateAt where;
	private int maxLines = 1;

	private TextViewEllipsizer(TextView tv, int maxLines, TruncateAt where) {
		this.tv = tv;
		this.where = where;
		this.maxLines = maxLines;

	}

	public static void SetTextAsEllipsizeStart(TextView tv, String text, int maxLines) {
		SetTextAsEllipsize(tv, text, maxLines, TruncateAt.START);
	}
	public static void SetTextAsEllipsizeMiddle(TextView tv, String text, int maxLines) {
		SetTextAsEllipsize(tv, text, maxLines, TruncateAt.MIDDLE);
	}
	public static void SetTextAsEllipsizeEnd(TextView tv, String text, int maxLines) {
		SetTextAsEllipsize(tv, text, maxLines, TruncateAt.END);
	}
	
	public static void SetTextAsEllipsize(TextView tv, String text, int maxLines, TruncateAt where) {
		assert(tv != null);
		assert(maxLines != 0);
		// The asserts run only when assertions are enabled; this check guards at runtime. Any
		// maxLines other than 1, negative included, just sets the text.
		if ((tv == null) || (maxLines == 0)) {
			return;
		}
		tv.setText(text);
		if (1 == maxLines) {
			// ellipsize once the layout width is known
			tv.addOnLayoutChangeListener(new TextViewEllipsizer(tv, maxLines, where));
		}
	}
	
	@Override
	public void onLayoutChange(View v,
			int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Removed first so the listener runs once, even though the setText below may trigger
		// another layout pass.
		tv.removeOnLayoutChangeListener(this);
        ellipsize(tv, maxLines, where);
	}


	private static void ellipsize(TextView tv, int maxLines, TruncateAt where) {
        if (1 != maxLines) {
        	Log.d("TextViewEllipsizer", "Not support multi line ellipsize");
        	return;
        }
		
        // Width in pixels of the laid-out text; TextUtils.ellipsize trims the text to fit it.
        float avail = tv.getLayout().getWidth();
        CharSequence ellipsizedText = TextUtils.ellipsize(tv.getText(), tv.getPaint(), avail, where);
        tv.setText(ellipsizedText);
	}
}
