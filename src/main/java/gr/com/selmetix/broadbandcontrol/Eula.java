package gr.com.selmetix.broadbandcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the EULA from assets until the user accepts it once.
 */
class Eula {

	/**
	 * Callback that indicates that the user has accepted the EULA.
	 */
	interface OnEulaAgreedTo {
		/**
		 * Called when the user has accepted the eula and the dialog closes.
		 */
		void onEulaAgreedTo();
	}

	/** The filename of the EULA in assets. */
	private static final String ASSET_EULA = "EULA.txt";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Displays the EULA if necessary.
	 * 
	 * @param activity
	 *            The Activity to finish if the user declines the EULA.
	 * @return Whether the user has agreed already.
	 */
	static boolean show(final Activity activity) {
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// The flag is stored as the string "true" by accept and read back through Utils.toBoolean.
		if (!Utils.toBoolean(preferences, PREFERENCE_EULA_ACCEPTED, false)) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			View layout = inflater.inflate(R.layout.eula, (ViewGroup) activity
					.findViewById(R.layout.main));
			TextView eulaTextView = (TextView) layout
					.findViewById(R.id.eula_text);

			eulaTextView.setText(readEula(activity));

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(layout);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							accept(preferences);
							if (activity instanceof OnEulaAgreedTo) {
								((OnEulaAgreedTo) activity).onEulaAgreedTo();
							}
						}
					});
			builder.setNegativeButton(R.string.eula_refuse,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refuse(activity);
						}
					});
			// Back or a tap outside counts as a refusal and finishes the activity.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});
			builder.create().show();
			// False means the dialog is showing. The caller learns of acceptance only through
			// OnEulaAgreedTo.
			return false;
		}
		return true;
	}

	private static void accept(SharedPreferences preferences) {
		preferences.edit().putString(PREFERENCE_EULA_ACCEPTED, "true").commit();
	}

	private static void refuse(Activity activity) {
		activity.finish();
	}

	/**
	 * Every line, including the last, gets a trailing newline. On IOException the text is empty,
	 * and the stream is closed in both cases.
	 */
	private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open(ASSET_EULA)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeStream(in);
		}
		return "";
	}

	/**
	 * Closes the specified stream.
	 * 
	 * @param stream
	 *            The stream to close.
	 */
	private static void closeStream(Closeable stream) {
		// Null when opening the asset failed before assignment.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
}
