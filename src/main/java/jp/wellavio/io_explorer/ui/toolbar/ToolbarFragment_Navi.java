/*
 * Toolbar fragment whose only own step is inflating toolbar_navi_fragment without attaching it to
 * the container. The rest is inherited from ToolbarFragment.
 */
package jp.wellavio.io_explorer.ui.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.wellavio.io_explorer.R;

// パス表示のツールバー
public class ToolbarFragment_Navi extends ToolbarFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.toolbar_navi_fragment, container, false);
	}
}
