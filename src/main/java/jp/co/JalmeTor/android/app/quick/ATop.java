/*
 * Top screen that routes its three buttons to other screens: the camera button opens ACamera, the
 * gallery button opens ImageGridActivity, and the info button opens AInfo for a result under
 * REQUEST_INFO.
 */
package jp.co.JalmeTor.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Top screen: camera, gallery and info.
 */
public class ATop extends Activity implements View.OnClickListener {

	private final int REQUEST_INFO = 444;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_atop);
		findViewById(R.id.top_camera).setOnClickListener(this);
		findViewById(R.id.top_gallery).setOnClickListener(this);
		findViewById(R.id.top_info).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_camera:
			startActivity(new Intent(this, ACamera.class));
			break;
		case R.id.top_gallery:
			Intent intent = new Intent(this, ImageGridActivity.class);
			// The picker is started with 1 under this key; EditorTest finds 2 under the same key
			// when the editor opens the picker.
			intent.putExtra(getString(R.string.intent_key_to_Activity), 1);
			startActivity(intent);
			break;
		case R.id.top_info:
			startActivityForResult(new Intent(this, AInfo.class), REQUEST_INFO);
			break;
		}
	}
}
