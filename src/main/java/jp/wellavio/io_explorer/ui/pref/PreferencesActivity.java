/*
 * Hosts the settings screens as a list of headers loaded from pref_header, with an up arrow in the
 * action bar. Pressing up sets RESULT_OK and finishes; other menu items go to the superclass.
 */
package jp.wellavio.io_explorer.ui.pref;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.util.List;

import jp.wellavio.io_explorer.R;

public class PreferencesActivity extends PreferenceActivity {
	/**
	 * ヘッダ表示
	 */
	@Override
	public void onBuildHeaders(List<Header> target) {

		super.onBuildHeaders(target);

		loadHeadersFromResource(R.xml.pref_header, target);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("設定");
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean action = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The result is set before finish so that the caller receives RESULT_OK when returning
            // from the up arrow.
            setResult(Activity.RESULT_OK);
            finish();
            action = true;
            break;
        default:
        	action = super.onOptionsItemSelected(item);
            break;
        }
        
        return action;
    }
}
