/*
 * Lists UPnP media renderers found on the network, with a local-player entry first, and returns
 * the user's choice to the caller. UpnpBrowser reports devices through DeviceChangeHandler
 * callbacks, which are moved onto the UI thread before the adapter changes. onServiceConnected
 * clears the list and adds the local entry. Tapping row 0 returns "local"; any other row returns
 * one record per service of that device in the "services" extra. The static mCurrentPlayer
 * remembers the last choice, so the matching row is marked selected when devices appear again.
 */
package com.quavevel.mhswatcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavevel.mhswatcher.R;
import com.quavevel.mhswatcher.UpnpBrowser;
import com.quavevel.mhswatcher.adapters.UpnpBrowserListAdapter;

import java.net.URL;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.apache.commons.lang3.StringEscapeUtils;

public class MyMediaUpnpBrowserActivity extends AppCompatActivity
		implements UpnpBrowser.DeviceChangeHandler {

    /**
     * Built together with the activity, started by InitUpnp in onCreate, and released and set to
     * null in onDestroy.
     */
    private UpnpBrowser upnpBrowser = new UpnpBrowser(this);
	private UpnpBrowserListAdapter listAdapter;

	/**
	 * Static, so it outlives any one instance. "" means nothing has been chosen yet, "local" means
	 * the local player, and any other value is a device's descriptor URL, the same forms that
	 * getDeviceUrl returns.
	 */
	private static String mCurrentPlayer = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mymedia_upnp_browser);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Show home button in action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView listView = (ListView) findViewById(R.id.device_list);
		listAdapter = new UpnpBrowserListAdapter(this, R.layout.item_upnp_browser_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String data = "";

				final Intent resultIntent = new Intent();
				// Row 0 is taken to be the local entry, which onServiceConnected adds right after
				// clearing the list.
				if (position == 0) {
					// local device selected
					data = "local";
					mCurrentPlayer = "local";
				} else {
					DeviceDisplay deviceDisplay = listAdapter.getItem(position);
					Device device = deviceDisplay.getDevice();
					// Any row other than 0 is cast to RemoteDevice.
					URL baseUrl = ((RemoteDevice) device).getIdentity().getDescriptorURL();
					Service[] services = device.getServices();
					String friendName = device.getDetails().getFriendlyName();
					// udn holds the device's UDN ("uuid:..."), so ids differ from device to device.
					String udn = ((RemoteDevice) device).getIdentity().getUdn().toString();
					mCurrentPlayer = baseUrl.toString();

					if (udn == null) {
						udn = "";
					}

					// Every service of the device is written out, not only AVTransport.
					for(int i = 0; i < services.length; i++) {
						ServiceType serviceType = services[i].getServiceType();
						String controlUri = ((RemoteService)services[i]).getControlURI().toString();

						String url;
						try {
							url = (new URL(baseUrl, controlUri)).toString();
						} catch(Exception e) {
							url = baseUrl.getProtocol() + "://" + baseUrl.getAuthority() + "/" + controlUri;
						}

						// Builds a comma-separated list of single-quoted records, one per service.
						// The device's own values are escaped for the page's script. A local choice
						// sends just "local".
						data += (data.isEmpty() ? "" : ",");
						data += "{'id': '" + StringEscapeUtils.escapeEcmaScript(udn) + "::" + serviceType + "', " +
								"'deviceId': '" + StringEscapeUtils.escapeEcmaScript(udn) + "', " +
								"'name': '" + services[i].getServiceId() + "', " +
								"'type': 'upnp:" + serviceType + "', " +
								"'url': '" + StringEscapeUtils.escapeEcmaScript(url) + "', " +
								"'friendlyName': '" + StringEscapeUtils.escapeEcmaScript(friendName) + "', " +
								"'config': ''" +
								"}";
					}
				}

				// Holds "local", or the record list, which is an empty string for a device with no
				// services.
				resultIntent.putExtra("services", data);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
		listView.setAdapter(listAdapter);
		// register observers in upnp browser
		upnpBrowser.setDeviceChangeHandler(this);
        upnpBrowser.InitUpnp();

		initToolbar();
	}

	/**
	 * Replaces the plain title with the centered custom view from actionbar_mymedia_title.
	 */
	protected void initToolbar() {
		// Set up the toolbar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar abar = getSupportActionBar();
		View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar_mymedia_title, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		abar.setCustomView(viewActionBar, params);
		abar.setDisplayShowCustomEnabled(true);
		abar.setDisplayShowTitleEnabled(false);
		abar.setDisplayHomeAsUpEnabled(true);
		abar.setHomeButtonEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Release the Android UPnP service
        upnpBrowser.deinitUpnp();
        upnpBrowser = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mymedia_upnp_refresh, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                finish();
                break;
            case R.id.action_upnp_refresh :
                // Runs only while the UPnP service exists. It forgets every known remote device
                // and then sends a new search, so devices come back through onDeviceAdded.
                if (upnpBrowser.getUpnpService() != null) {
					Toast.makeText(this, R.string.mymedia_search, Toast.LENGTH_SHORT).show();
					upnpBrowser.getUpnpService().getRegistry().removeAllRemoteDevices();
					upnpBrowser.getUpnpService().getControlPoint().search();
				}
                break;
        }
        // False is returned for every item, including the ones handled above.
        return false;
    }

    /**
     * A device is listed only if one of its services has type "AVTransport"; the break adds it at
     * most once. Because DeviceDisplay equality follows the device, a device that is already
     * listed is found by getPosition. It is then replaced in the same row with its selection state
     * recomputed, for example staying at row 2 instead of moving to the end.
     */
    @Override
    public void onDeviceAdded(final Device device) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Service[] services = device.getServices();
				for(int i = 0; i < services.length; i++) {
					ServiceType serviceType = services[i].getServiceType();
					if (!(serviceType.getType().toString().equalsIgnoreCase("AVTransport"))) {
						continue;
					}
					DeviceDisplay d = new DeviceDisplay(device);
					d.setSelected(d.getDeviceUrl().equalsIgnoreCase(mCurrentPlayer));
					int position = listAdapter.getPosition(d);
					if (position >= 0) {
						// Device already in the list, re-set new value at same position
						listAdapter.remove(d);
						listAdapter.insert(d, position);
					} else {
						listAdapter.add(d);
					}
					break;
				}
			}
		});
    }

    @Override
    public void onDeviceRemoved(final Device device) {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A fresh wrapper finds the listed entry because equals compares the wrapped
				// devices.
				listAdapter.remove(new DeviceDisplay(device));
			}
		});
    }

    /**
     * Clears the list and adds a LocalDevice with UDN "local" as the local-player row, marked
     * selected when "local" was the last choice. If building it throws ValidationException, the
     * list stays empty and no local row is added.
     */
    public void onServiceConnected() {
        // Reset the list
        listAdapter.clear();

		try {
			UDN udn = new UDN("local");
			DeviceType type = new DeviceType("local", "local", 1);
			DeviceDetails details = new DeviceDetails(getString(R.string.mymedia_upnp_local_player));
			LocalService localService = null;
			DeviceIdentity identity = new DeviceIdentity(udn);

			LocalDevice mobile = new LocalDevice(identity, type, details, localService);

			// Add a fake local device for ourselves
			DeviceDisplay d = new DeviceDisplay(mobile);
			d.setSelected(mCurrentPlayer.equals("local"));
			listAdapter.add(d);
		} catch (ValidationException e) {
		}
    }

	/**
	 * List item wrapping a Device plus a selected flag; equals and hashCode follow the wrapped
	 * device, so two wrappers of one device are interchangeable in the adapter.
	 */
	public class DeviceDisplay {

		Device device;
		boolean selected = false;

		/**
		 * deviceName is not stored; a wrapper built this way holds no device, while equals,
		 * hashCode, toString and getDeviceUrl all read one.
		 */
		public DeviceDisplay(String deviceName) {
			this.device = null;
			this.selected = false;
		}

		public DeviceDisplay(Device device) {
			this.device = device;
			this.selected = false;
		}

		public Device getDevice() {
			return device;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * A LocalDevice gives "local" and any other device is cast to RemoteDevice for its
		 * descriptor URL, which is the form compared with mCurrentPlayer.
		 */
		public String getDeviceUrl() {
			if (device instanceof LocalDevice) {
				return "local";
			}
			return ((RemoteDevice)device).getIdentity().getDescriptorURL().toString();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			DeviceDisplay that = (DeviceDisplay) o;
			return device.equals(that.device);
		}

		@Override
		public int hashCode() {
			return device.hashCode();
		}

		@Override
		public String toString() {
			// Uses the friendly name when details and a name are present, and otherwise the
			// device's display string.
			String name;
			if (getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null)
				name = getDevice().getDetails().getFriendlyName();
			else
				name = getDevice().getDisplayString();
			// Display a little star while a remote device is being loaded
			if (!device.isFullyHydrated() && !(device instanceof LocalDevice))
				name = name + " *";
			return name;
		}
	}
}
