/*
 * Toolbar fragment that inflates toolbar_bottom_fragment and then builds the volume buttons
 * through the inherited createVolumeButtons.
 */
package jp.wellavio.io_explorer.ui.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.wellavio.io_explorer.R;

// 下部のツールバー（ボリュームボタン付き）
public class ToolbarFragment_Bottom extends ToolbarFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.toolbar_bottom_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Called only once the hosting activity has been created, not while the view is being
		// inflated.
		createVolumeButtons();
	}
}
