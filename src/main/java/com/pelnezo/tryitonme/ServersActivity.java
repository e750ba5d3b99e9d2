/*
 * Hidden settings screen with three jobs: choose a backend server, toggle recommendation mode, and
 * delete the current user. Tapping a server stores it in the core and returns to StartActivity.
 * The switch writes the mode to the core and saves it at once. Delete runs in a background task
 * behind a modal progress dialog, shows the result and then also returns to the start screen.
 */
package com.pelnezo.tryitonme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnezo.tryitonme.views.CustomToast;

public class ServersActivity extends Activity  {
	private static final String SCREEN_NAME = "Backdoor servers screen";
    private static final String TAG = StartActivity.class.getName();
    
    private ProgressDialog _progressDialog;	
	private TryItOnCore _core;
	/**
	 * Kept so onDestroy can cancel a delete that is still running.
	 */
	private DeleteUserTask _deleteUserTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_servers);
        
		_core = TryItOnCore.getInstance(this);

		_core.App.sendScreen(SCREEN_NAME);
		

		findViewById(R.id.btnDeleteUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_deleteUserTask = new DeleteUserTask();
				// The thread pool executor lets this task run in parallel with other AsyncTasks
				// instead of queuing behind them on the serial executor.
				_deleteUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		});		
		
		Switch switchRecommendationMode = findViewById(R.id.switchRecommendationMode);
		// The initial state is set before the listener is attached, so loading the screen does not
		// trigger a save.
		switchRecommendationMode.setChecked(_core.RecommendationModeEnabled);
		switchRecommendationMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_core.RecommendationModeEnabled = isChecked;
				_core.saveRecommendationModeEnabled(ServersActivity.this);
			}
		});		
		
		ListView lstServers = findViewById(R.id.lstServers);

		// Application ids are parsed from string resources, so a non-numeric resource throws
		// NumberFormatException here. Prod1 reuses the production id but has its own host and
		// URLs.
		final ServerInfo[] servers = new ServerInfo[]
		{
			new ServerInfo(
				"Production", 
				Integer.valueOf(getString(R.string.application_id_production)), 
				getString(R.string.server_host_production),
				getString(R.string.url_user_srv_production),
				getString(R.string.url_vendor_srv_production),
				getString(R.string.url_img_process_srv_production), 
				getString(R.string.url_image_provider_production)
			),
			new ServerInfo(
				"Prod1", 
				Integer.valueOf(getString(R.string.application_id_production)), 
				getString(R.string.server_host_prod1),
				getString(R.string.url_user_srv_prod1),
				getString(R.string.url_vendor_srv_prod1),
				getString(R.string.url_img_process_srv_prod1), 
				getString(R.string.url_image_provider_prod1)
			),
			new ServerInfo(
				"Prod2", 
				Integer.valueOf(getString(R.string.application_id_prod2)), 
				getString(R.string.server_host_prod2),
				getString(R.string.url_user_srv_prod2),
				getString(R.string.url_vendor_srv_prod2),
				getString(R.string.url_img_process_srv_prod2), 
				getString(R.string.url_image_provider_prod2)
			),
			new ServerInfo(
				"Staging", 
				Integer.valueOf(getString(R.string.application_id_staging)), 
				getString(R.string.server_host_staging),
				getString(R.string.url_user_srv_staging),
				getString(R.string.url_vendor_srv_staging),
				getString(R.string.url_img_process_srv_staging), 
				getString(R.string.url_image_provider_staging)
			),
			new ServerInfo(
				"China Lancom", 
				Integer.valueOf(getString(R.string.application_id_china_lancom)), 
				getString(R.string.server_host_china_lancom),
				getString(R.string.url_user_srv_china_lancom),
				getString(R.string.url_vendor_srv_china_lancom),
				getString(R.string.url_img_process_srv_china_lancom), 
				getString(R.string.url_image_provider_china_lancom)
			),
			new ServerInfo(
				"China Loreal", 
				Integer.valueOf(getString(R.string.application_id_china_loreal)), 
				getString(R.string.server_host_china_loreal),
				getString(R.string.url_user_srv_china_loreal),
				getString(R.string.url_vendor_srv_china_loreal),
				getString(R.string.url_img_process_srv_china_loreal), 
				getString(R.string.url_image_provider_china_loreal)
			)				
		};
		// List adapter over the fixed server array; an item's id is its position.
		lstServers.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return servers.length;
			}

			@Override
			public Object getItem(int position) {
				return servers[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// A new row is inflated only when no recycled view is given. Its holder is kept in
				// the tag, so a recycled row skips findViewById.
				if(view == null) {
					view = getLayoutInflater().inflate(R.layout.server_list_item, null);
					ViewHolder holder = new ViewHolder(view);
					view.setTag(holder);
				}
				
				ViewHolder holder = (ViewHolder)view.getTag();
				ServerInfo item = (ServerInfo)getItem(position);

				holder.txtName.setText(item.name);
				
				return view;
			}
			
			class ViewHolder {
				TextView txtName;
				
				public ViewHolder(View view) {
					txtName = view.findViewById(R.id.txtName);
				}
			}
		});

		lstServers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				ServerInfo server = (ServerInfo)parent.getAdapter().getItem(position);

				// The server is set before leaving, so StartActivity starts with the chosen
				// backend.
				_core.setServer(server);
				
				showStart();
			}
		});		
		
		// The dialog cannot be cancelled or dismissed by touch, which blocks the screen while a
		// delete runs.
		_progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
		_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progressDialog.setCanceledOnTouchOutside(false);
		_progressDialog.setCancelable(false);		
	}
	
	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so it is not left attached to a destroyed activity.
		if (_progressDialog.isShowing()) {
			_progressDialog.dismiss();
		}
		if (_deleteUserTask != null) {
			// After cancel, AsyncTask skips onPostExecute, so showStart is not called from a
			// destroyed activity.
			_deleteUserTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back goes to a new StartActivity instead of simply closing this screen.
		showStart();
	}
	
	public void showStart()
	{
		Intent intent = new Intent(this,StartActivity.class);
		startActivity(intent);
		finish(); 

		overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
	}
	
	/**
	 * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the UI thread
	 * and can touch the dialog.
	 */
	class DeleteUserTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			_progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			if (success)
			{
				CustomToast.show(ServersActivity.this, "User deleted successfully", false);
			}
			else
			{
				CustomToast.show(ServersActivity.this, "User could not be deleted", false);
			}
			
			_progressDialog.dismiss();
			// Returns to the start screen whether or not the delete succeeded.
			showStart();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = _core.deleteUser(ServersActivity.this);
			return Boolean.valueOf(success);
		}
	}
}
