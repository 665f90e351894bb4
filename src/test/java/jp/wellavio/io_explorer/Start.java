/*
 * Runs MainActivity under Robolectric's native graphics and prints what its path bar, file list
 * and drawer show. It then saves a PNG screenshot of the whole window. Storage defaults to
 * target/storage, and a USB stick is attached only when -Dusb.dir is set. Rows are printed from
 * the views each adapter builds, so the output follows what is drawn rather than the data behind
 * it.
 */
package jp.wellavio.io_explorer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity on a phone whose storage is -Dstorage.dir (and, with -Dusb.dir, a
 * USB stick holding that folder), prints the main window and saves its screenshot to
 * -Dscreenshot (target/start.png).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.start(new File(System.getProperty("storage.dir", "target/storage")));
		if (System.getProperty("usb.dir") != null) {
			Host.attachUsbStick(0x04BB);
		}
		// visible() lays out the window, so the decor view has a size for the bitmap below;
		// createBitmap rejects a zero width or height.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		TextView path = (TextView) activity.findViewById(R.id.textView_Path);
		// The path bar is filled after start, so the output waits until it holds text.
		AppTest.await(() -> path.getText().length() > 0);

		System.out.println("パス: " + path.getText());
		View space = activity.findViewById(R.id.fsitem_view_space);
		print("一覧", AppTest.findList(space));
		print("ドロワー", (AbsListView) activity.findViewById(R.id.left_drawer));

		View decor = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so the screenshot covers the whole window,
		// title area included.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/start.png"));
		// try-with-resources closes the file even when compress throws.
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("画面: " + png.getAbsolutePath());
	}

	/** Each row as it is drawn: its texts joined by " | ". */
	private static void print(String title, AbsListView list) {
		System.out.println(title + ":");
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			System.out.println("  " + texts(adapter.getView(i, null, list)));
		}
	}

	/**
	 * A TextView leaf gives its own text, and a group joins the non-empty texts of its children in
	 * child order. CompoundButtons are TextViews too, so they are left out. For example, a row
	 * holding an icon, a name "a" and a size "1 KB" prints as "a | 1 KB".
	 */
	private static String texts(View v) {
		if (v instanceof TextView && !(v instanceof android.widget.CompoundButton)) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = texts(g.getChildAt(i));
				if (t.length() > 0) {
					s.append(s.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return s.toString();
	}
}
