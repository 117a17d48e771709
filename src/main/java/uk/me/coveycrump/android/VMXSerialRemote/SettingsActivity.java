/*
 * Settings screen that shows the app's preferences and can export or import them as a QR code
 * through the ZXing intent integrator. Export builds a header followed by ";key=value" entries
 * read from the default SharedPreferences and hands that text to ZXing for display. Import takes
 * the scanned text in onActivityResult, checks the header and writes each pair back with the type
 * picked by the isKey lookups. It then restarts the activity so the preference screen shows the
 * new values.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class SettingsActivity extends Activity {
    private static final String TAG = "SettingsActivity";
    private static final boolean D = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        
        setTitle("Settings");
        // The fragment fills the whole content area and inflates its screen from
        // R.xml.preferences, which PreferenceFragment binds to the default SharedPreferences that
        // the export and import code also use.
        getFragmentManager().beginTransaction()
                      .replace(android.R.id.content, new SettingsFragment())
                .commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.display_version_option:
        	try {
    			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	        String version = pInfo.versionName;
    	        Toast.makeText(getApplicationContext(), "Version " + version, Toast.LENGTH_LONG).show();
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
        	break;
        case R.id.scan_settings_qr:
            // Starts the scanner; its answer comes back later through onActivityResult.
            new IntentIntegrator(this).initiateScan();
        	break;
        case R.id.show_settings_qr:
            String smCode = getEncodedSettings();
            // Shows the settings string as a QR code so another device can scan it with the scan
            // option.
            new IntentIntegrator(this).shareText(smCode);
        	break;
        default:
            break;
        }

        // Every handled case breaks to here, so the method always returns the superclass result
        // rather than true.
        return super.onOptionsItemSelected(item);
    }
    
    public static class SettingsFragment extends PreferenceFragment
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Yields null for results that do not belong to the integrator's scan request, so
        // unrelated results fall through untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            String scanFormat = scanResult.getFormatName();
            // A null format, as from a scan with no result, or any barcode format other than
            // QR_CODE leaves the settings alone.
            if (scanFormat != null && scanFormat.equals("QR_CODE")) {
                String scanData = scanResult.getContents();
                if (setEncodedSettings(scanData)) {
                    Toast.makeText(getApplicationContext(), "Successfully imported settings", Toast.LENGTH_LONG).show();
                }
                // recreate the activity
                finish();
                // Restarting with the same intent makes a fresh SettingsFragment load the values
                // just written; this also happens when the import failed or the header did not
                // match.
                startActivity(getIntent());
            }
        }
    }
    
    private String getEncodedSettings() {
        final String headerString = "VMXSR:Settings:";
        final String versionString = "0";
        // For example, a stored true autoConnectPref and SelectedAux 2 give
        // "VMXSR:Settings:0;autoConnectPref=1;SelectedAux=2". Keys that were never stored add
        // nothing.
        String result = headerString + versionString;
        
        result += getKeyValueString("autoConnectPref");
        result += getKeyValueString("autoUpdateEnablePref");
        result += getKeyValueString("vmixerModelPref");
        result += getKeyValueString("vmixerConnectionModePref");
        result += getKeyValueString("searchForServerPref");
        result += getKeyValueString("serverAddressPref");
        result += getKeyValueString("serverPortPref");
        result += getKeyValueString("serverUsesPasscodePref");
        result += getKeyValueString("serverPasscodePref");
        result += getKeyValueString("suppressInputAdjustmentActivity");
        result += getKeyValueString("channelVisibility");
        result += getKeyValueString("startWithMainPref");
        result += getKeyValueString("faderLock");
        result += getKeyValueString("SelectedAux");

        return result;
    }
    
    private String getKeyValueString(final String key) {
        String result = "";
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // An unstored key, or one in none of the three type lists, contributes an empty string.
        if (mSharedPreferences.contains(key)) {
            String simpleValue;
            if (isKeyBool(key)) {
                if (mSharedPreferences.getBoolean(key, false)) {
                    simpleValue = "1";
                } else {
                    simpleValue = "0";
                }
                result = ";" + key + "=" + simpleValue;
            } else if (isKeyInt(key)) {
                result = ";" + key + "=" + mSharedPreferences.getInt(key, 0);
            } else if (isKeyString(key)) {
                result = ";" + key + "=" + mSharedPreferences.getString(key, "");
            }
        }
        return result;
    }
    
    private boolean setEncodedSettings(final String settingsString) {
        boolean result = false;
        // Element 0 is the header because every entry starts with ';'. Trailing empty pieces are
        // dropped by split.
        String[] settingsArray = settingsString.split(";");
        // The whole first piece must match exactly, so any other version number is rejected.
        if (settingsArray[0].equals("VMXSR:Settings:0")) {
            result = true;
            // The header has no '=', so it counts as valid. Using &= instead of a short-circuit
            // keeps writing the remaining entries after an invalid one.
            for (final String keyValueString : settingsArray) {
                result &= setKeyValueString(keyValueString);
            }
            if (!result) Toast.makeText(this.getApplicationContext(), "Invalid Setting(s) in QR code", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this.getApplicationContext(), "Not a VMX Serial Remote Settings QR code", Toast.LENGTH_LONG).show();
        }
        return result;
    }
    
    // Entries that are not a key=value pair (such as the header) are skipped and count as valid
    private boolean setKeyValueString(final String keyValueString) {
        boolean result = true;
        // "faderLock=1" splits into 2 parts. "serverPasscodePref=" gives 1 part because split
        // drops the trailing empty string, and a value containing '=' gives 3 parts; both are
        // skipped and still count as valid.
        String[] pairArray = keyValueString.split("=");
        if (pairArray.length == 2) {
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            if (isKeyBool(pairArray[0])) {
                // Only "0" stores false; any other text, such as "1", stores true.
                if (pairArray[1].equals("0")) {
                    editor.putBoolean(pairArray[0], false);
                    editor.apply();
                } else {
                    editor.putBoolean(pairArray[0], true);
                    editor.apply();
                }
            } else if (isKeyString(pairArray[0])) {
                editor.putString(pairArray[0], pairArray[1]);
                editor.apply();
            } else if (isKeyInt(pairArray[0])) {
                try {
                    // "SelectedAux=3" stores 3. "SelectedAux=x" writes nothing and makes the whole
                    // import report invalid settings.
                    editor.putInt(pairArray[0], Integer.parseInt(pairArray[1]));
                    editor.apply();
                } catch (NumberFormatException e) {
                    result = false;
                }
            } else {
                // An unknown key marks the import invalid but does not stop the other entries from
                // being written.
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Together the three lookups pick which typed getter is used on export and which typed setter
     * on import. A key in none of them is neither exported nor imported.
     */
    private boolean isKeyBool(final String keyString) {
        switch (keyString) {
        case "autoConnectPref":
        case "autoUpdateEnablePref":
        case "searchForServerPref":
        case "serverUsesPasscodePref":
        case "suppressInputAdjustmentActivity":
        case "showCommandTextBoxPref":
        case "startWithMainPref":
        case "faderLock":
            return true;
        default:
            return false;
        }
    }
    
    private boolean isKeyString(final String keyString) {
        switch (keyString) {
        case "vmixerModelPref":
        case "vmixerConnectionModePref":
        case "serverAddressPref":
        case "serverPortPref":
        case "serverPasscodePref":
        case "channelVisibility":
            return true;
        default:
            return false;
        }
    }

    private boolean isKeyInt(final String keyString) {
        switch (keyString) {
        case "SelectedAux":
            return true;
        default:
            return false;
        }
    }
}
