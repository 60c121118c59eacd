package com.galneto.healthcare.milo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.R;
import com.galneto.healthcare.milo.auth.helpers.analytics.AnalyticsHelper;

import java.util.concurrent.TimeUnit;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import timber.log.Timber;

/**
 * Helper class used to check for app updates and display the "What's New" dialog.
 * There are four situations to consider:
 *
 *   1. App version is lower than minimum supported version and the required-at date has passed or is missing entirely
 *      -> Update is Required. The user cannot dismiss the dialog.
 *   2. An update is available but not required, and a required-at date is configured.
 *      -> Update is Recommended. Dialog is displayed at the configured recommended popup interval.
 *   3. An update is available but not required, and no required-at date is configured.
 *      -> Update is Available. Dialog is displayed after the configured delay following the release date of
 *         the new version, and after that at the configured interval.
 *   4. There is no new version available and the current version is launched for the first time.
 *      -> The release notes of the current version are displayed once.
 */

public class UpdateDialogHelper {

	// Shared Preferences keys, used to store the last launched version and the last time a dialog has been shown.
	private static final String PREFS_LAST_LAUNCHED_VERSION = "last_launched_version";
	private static final String PREFS_POPUP_TIMESTAMP = "popup_timestamp";

	/**
	 * MiloAuthBaseApplication.instance must already be set when this helper is constructed,
	 * because the next field dereferences it.
	 */
	private final MiloAuthBaseApplication app = MiloAuthBaseApplication.instance;
	private final AnalyticsHelper analyticsHelper = app.getAnalyticsHelper();
	private AlertDialog alertDialog;
	private SharedPreferences sharedPreferences;
	private Context context;

	public UpdateDialogHelper(final Context context) {
		this.context = context;
	}

	/**
	 * Fetched lazily and then cached for the lifetime of this helper.
	 */
	private SharedPreferences getSharedPreferences() {
		if (sharedPreferences == null) {
			sharedPreferences = MiloAuthBaseApplication.instance.getSharedPreferences();
		}
		return sharedPreferences;
	}

	private String getAppName() {
		return context.getString(R.string.app_name);
	}

	/**
	 * Returns -1 when the lookup fails. Any configured latest version above -1 then counts as an
	 * update. Because the stored version also defaults to -1, a failed lookup never counts as a
	 * first launch.
	 */
	private long getCurrentVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final NumberFormatException | PackageManager.NameNotFoundException e) {
			Timber.e(e, "Failed to retrieve version code");
			return -1;
		}
	}

	private String getLatestVersionReleaseNotes() {
		return app.getConfig().getString("milo_auth_update_latest_version_release_notes");
	}

	/**
	 * The override can only move "today" forward. Once the real date passes the override, the real
	 * date is used again.
	 */
	private LocalDate getCurrentDate() {
		final LocalDate overrideDate = stringToDate(app.getConfig().getString("milo_auth_update_current_date_manual_check"));
		final LocalDate now = LocalDate.now();
		if(overrideDate == null || now.isAfter(overrideDate)) {
			return now;
		} else {
			return overrideDate;
		}
	}

	/**
	 * Returns null for null, empty or unparseable input; only the unparseable case is logged.
	 */
	private LocalDate stringToDate(String dateString) {
		if(!TextUtils.isEmpty(dateString)) {
			try {
				return new LocalDate(dateString);
			} catch (IllegalArgumentException e) {
				Timber.e(e,"Failed to convert given value to LocalDate: %s", dateString);
			}
		}

		return null;
	}

	public boolean isUpdateAvailable() {
		return app.getConfig().requireLong("milo_auth_update_latest_version") > getCurrentVersion();
	}

	/**
	 * Without a usable required-at date, being below the minimum version is enough. With one, the
	 * update becomes required from that day on, including the day itself.
	 */
	private boolean isUpdateRequired() {
		final long minimumRequiredVersion = app.getConfig().requireLong("milo_auth_update_min_supported_version");
		final String requiredAtString = app.getConfig().getString("milo_auth_update_required_at");
		final LocalDate requiredAt = stringToDate(requiredAtString);
		if(requiredAt != null) {
			return minimumRequiredVersion > getCurrentVersion() && !getCurrentDate().isBefore(requiredAt);
		} else {
			return minimumRequiredVersion > getCurrentVersion();
		}
	}

	/**
	 * Any non-empty value counts, even one that cannot be parsed. In that case the recommended
	 * dialog falls back to its no-date message.
	 */
	private boolean isUpdateRecommended() {
		final String requiredAt = app.getConfig().getString("milo_auth_update_required_at");
		return !TextUtils.isEmpty(requiredAt);
	}

	/**
	 * Retrieve a value in seconds from config and return it in milliseconds. If the given config value
	 * is lower than the minimum, the minimum value is returned instead.
	 * @param configKey the config key to retrieve a value for
	 * @param minimum the minimum to return, in milliseconds
	 */
	private long getTimeValueInMillis(final String configKey, final long minimum) {
		// Example: a config value of 3600 seconds gives 3,600,000 ms, which is raised to the
		// one-day minimum of 86,400,000 ms. A product large enough to overflow turns negative and
		// also yields the minimum.
		return Math.max(app.getConfig().requireLong(configKey)*1000, minimum);
	}

	private boolean isSufficientTimeSinceLastUpdateAvailablePopup() {
		// Returns true when a new update dialog may be displayed to the user.
		// Before any dialog has been shown, the configured delay must have passed since the release date of the new version.
		// Otherwise the configured interval must have passed since the last dialog was shown.

		final long delayInMilliseconds = getTimeValueInMillis("milo_auth_update_available_popup_delay", TimeUnit.DAYS.toMillis(1));
		final long intervalInMilliseconds = getTimeValueInMillis("milo_auth_update_available_popup_interval", TimeUnit.DAYS.toMillis(1));
		final String newVersionReleaseDateString = app.getConfig().getString("milo_auth_update_latest_version_release_date");
		final LocalDate newVersionReleaseDate = stringToDate(newVersionReleaseDateString);
		final long now = System.currentTimeMillis();
		final long lastPopupTime = getSharedPreferences().getLong(PREFS_POPUP_TIMESTAMP, 0);

		// A timestamp of 0 means no popup yet, or it was reset when a new version first launched.
		// The release date counts from the start of that day in the local zone. Without a release
		// date, the interval is measured from 0, which is always already met.
		if (lastPopupTime <= 0 && newVersionReleaseDate != null) {
			// No pop-up has been displayed yet, so count from the release date.
			return now > newVersionReleaseDate.toDate().getTime() + delayInMilliseconds;
		} else {
			return now > lastPopupTime + intervalInMilliseconds;
		}
	}

	/**
	 * Shares its timestamp with the update-available popup, so a popup from one scenario also
	 * throttles the other.
	 */
	private boolean isSufficientTimeSinceLastUpdateRecommendedPopup() {
		final long intervalInMilliseconds = getTimeValueInMillis("milo_auth_update_recommended_popup_interval", TimeUnit.DAYS.toMillis(1));
		final long now = System.currentTimeMillis();
		final long lastPopupTime = getSharedPreferences().getLong(PREFS_POPUP_TIMESTAMP, 0);
		return now > lastPopupTime + intervalInMilliseconds;
	}

	private void updatePopupTimestamp() {
		// apply() writes asynchronously; the in-memory value is visible immediately.
		getSharedPreferences().edit().putLong(PREFS_POPUP_TIMESTAMP, System.currentTimeMillis()).apply();
	}

	private boolean isFirstLaunch() {
		return getCurrentVersion() != getSharedPreferences().getLong(PREFS_LAST_LAUNCHED_VERSION, -1);
	}

	/**
	 * Resetting the timestamp makes the next update-available popup count its delay from the new
	 * release date.
	 */
	private void updateFirstLaunched() {
		getSharedPreferences()
				.edit()
				.putLong(PREFS_LAST_LAUNCHED_VERSION, getCurrentVersion())
				.putLong(PREFS_POPUP_TIMESTAMP, 0)
				.apply();
	}

	private boolean hasReleaseNotes() {
		return !TextUtils.isEmpty(context.getString(R.string.current_version_release_notes));
	}

	private void hideKeyboard(AlertDialog dialog){
		final Window window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	/**
	 * Not cancelable, and it is not throttled: it is shown on every check while the update is
	 * required.
	 */
	private void displayUpdateRequiredDialog() {

		analyticsHelper.logEvent("version_control_force_update");

		String updateRequiredMessage = context.getString(R.string.message_update_required, getAppName());

		final String releaseNotes = getLatestVersionReleaseNotes();
		if (!TextUtils.isEmpty(releaseNotes)) {
			// The whole message goes through Html.fromHtml, so the release notes are rendered as
			// HTML.
			updateRequiredMessage += "<br/><br/>" + releaseNotes;
		}

		alertDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.title_update_required)
				.setMessage(Html.fromHtml(updateRequiredMessage))
				.setCancelable(false)
				.setPositiveButton(R.string.update_now, newOpenPlayStoreHandler("UPDATE_REQUIRED"))
				.show();
		enableLinksInDialog(alertDialog);

		hideKeyboard(alertDialog);
	}

	private void displayUpdateRecommendedDialog() {

		analyticsHelper.logEvent("version_control_warning");

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final String requiredAt = app.getConfig().getString("milo_auth_update_required_at");
		final LocalDate requiredAtDate = stringToDate(requiredAt);

		if(requiredAtDate != null) {
			// Past dates clamp to 0, which shows the required wording while still in the
			// dismissible dialog. If the required-at date is 3 days after the current date, which
			// may be the override, the message says 3 days.
			int days = Days.daysBetween(getCurrentDate(), requiredAtDate).getDays();
			days = Math.max(days, 0);
			if (days == 0) {
				builder.setMessage(context.getString(R.string.message_update_required, getAppName()));
			} else if (days == 1) {
				builder.setMessage(Html.fromHtml(context.getString(R.string.message_update_recommended_one_day)));
			} else {
				builder.setMessage(Html.fromHtml(context.getString(R.string.message_update_recommended, getAppName(), days)));
			}
		} else {
			builder.setMessage(context.getString(R.string.message_update_recommended_no_date, getAppName()));
		}

		if (!TextUtils.isEmpty(getLatestVersionReleaseNotes())) {
			builder.setNeutralButton(R.string.what_is_new, newDisplayReleaseNotesHandler("UPDATE_RECOMMENDED"));
		}

		alertDialog = builder
				.setTitle(R.string.title_update_recommended)
				.setCancelable(true)
				.setOnCancelListener(newOnCancelListener("UPDATE_RECOMMENDED"))
				.setPositiveButton(R.string.update_now, newOpenPlayStoreHandler("UPDATE_RECOMMENDED"))
				.setNegativeButton(R.string.update_later, newCancelDialogHandler())
				.show();

		enableLinksInDialog(alertDialog);
		hideKeyboard(alertDialog);
	}

	// Shows the release notes of the latest version, opened from the "what's new" button of an update dialog.
	private void displayReleaseNotesDialog() {

		analyticsHelper.logEvent("version_control_new_version");

		final String releaseNotes = getLatestVersionReleaseNotes();
		final String shownReleaseNotes =
				TextUtils.isEmpty(releaseNotes)
				? context.getString(R.string.message_release_notes_default)
				: releaseNotes;

		alertDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.title_what_is_new)
				.setMessage(Html.fromHtml(shownReleaseNotes))
				.setCancelable(true)
				.setOnCancelListener(newOnCancelListener("RELEASE_NOTES"))
				.setPositiveButton(R.string.update_now, newOpenPlayStoreHandler("RELEASE_NOTES"))
				.setNegativeButton(R.string.update_later, newCancelDialogHandler())
				.show();

		enableLinksInDialog(alertDialog);
		hideKeyboard(alertDialog);
	}

	// Scenario 3: simply display a message telling the user an update is available.
	private void displayUpdateAvailableDialog() {
		final String message = context.getString(R.string.message_update_available, getAppName());
		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.title_update_available)
				.setMessage(message)
				.setCancelable(true)
				.setOnCancelListener(newOnCancelListener("UPDATE_AVAILABLE"))
				.setPositiveButton(R.string.update_now, newOpenPlayStoreHandler("UPDATE_AVAILABLE"))
				.setNegativeButton(R.string.update_later, newCancelDialogHandler());
		if (!TextUtils.isEmpty(getLatestVersionReleaseNotes())) {
			builder.setNeutralButton(R.string.what_is_new, newDisplayReleaseNotesHandler("UPDATE_AVAILABLE"));
		}

		alertDialog = builder.create();
		enableLinksInDialog(alertDialog);
		hideKeyboard(alertDialog);
		alertDialog.show();
	}

	// Scenario 4: current version is launched for the first time, so show a message telling user what's new.
	private void displayFirstLaunchDialog() {
		analyticsHelper.logEvent("version_control_first_run");

		alertDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.title_new_in_this_version)
				.setMessage(Html.fromHtml(context.getString(R.string.current_version_release_notes)))
				.setCancelable(true)
				.setOnCancelListener(newOnCancelListener("WHAT_IS_NEW"))
				.setPositiveButton(R.string.continue_button, newCancelDialogHandler())
				.show();

		enableLinksInDialog(alertDialog);
		hideKeyboard(alertDialog);
	}

	/**
	 * cancel() from the "later" and "continue" buttons also triggers this listener, so those
	 * presses are tracked as "cancel".
	 */
	private DialogInterface.OnCancelListener newOnCancelListener(final String source) {
		return dialogInterface -> trackButtonPress("cancel", source);
	}

	private void trackButtonPress(final String action, final String source) {
		analyticsHelper.trackContentSelection(action, source);
	}

	/**
	 * Checks if an update is necessary and displays the update dialog when necessary.
	 */
	public void checkForUpdateAndDisplayDialog() {
		// If update is not yet available to end user, we must not show update dialog (even if they're currently on outdated version according to config)
		if (isUpdateAvailable()) {
			// Updates are checked first, so the first-launch step is skipped while any update is
			// available.
			if (isUpdateRequired()) { // Scenario 1: Current version does not comply with minimum required version for long enough.
				displayUpdateRequiredDialog();
				return;
			} else if (isUpdateRecommended()) { // Scenario 2:  An update is recommended, but the current version is still supported.
				if (isSufficientTimeSinceLastUpdateRecommendedPopup()) {
					// The timestamp is written before the dialog is shown, so the popup counts as
					// shown even if showing it fails.
					updatePopupTimestamp();
					displayUpdateRecommendedDialog();
					return;
				}
			} else { // Scenario 3:  Current version is lower than most recent version
				if (isSufficientTimeSinceLastUpdateAvailablePopup()) {
					updatePopupTimestamp();
					displayUpdateAvailableDialog();
					return;
				}
			}
		} else if (isFirstLaunch()) {
			// Recorded before showing, so the notes appear only once for this version, even if no
			// dialog is shown because there are no notes.
			updateFirstLaunched();
			if (hasReleaseNotes()) {
				displayFirstLaunchDialog();
			}
		}
	}

	/**
	 * Displays an update dialog regardless of timing.
	 */
	public void displayUpdateDialog() {
		// Ignores the popup timestamps and does not update them.
		if (isUpdateAvailable()) {
			if (isUpdateRequired()) {
				displayUpdateRequiredDialog();
				return;
			} else if (isUpdateRecommended()) { // Scenario 2:  An update is recommended, but the current version is still supported.
				displayUpdateRecommendedDialog();
				return;
			} else { // Scenario 3:  Current version is lower than most recent version
				displayUpdateAvailableDialog();
				return;
			}
		} else if (hasReleaseNotes()) {
			displayFirstLaunchDialog();
		}
	}

	/**
	 * Checks if a "required" update is available and displays the "UPDATE_REQUIRED" dialog when necessary.
	 */
	public void checkForRequiredUpdateAndDisplayDialog() {
		// If update is not yet available to end user, we must not show update dialog (even if they're currently on outdated version according to config)
		if (isUpdateAvailable() && isUpdateRequired()) { // Scenario 1: Current version does not comply with minimum required version for long enough.
			displayUpdateRequiredDialog();
		}
	}

	private DialogInterface.OnClickListener newDisplayReleaseNotesHandler(final String source) {
		return (dialog, which) -> {
			trackButtonPress("show_release_notes", source);
			// Uses dismiss() rather than cancel() so that opening the release notes is not also
			// tracked as a cancel.
			dialog.dismiss();
			displayReleaseNotesDialog();
		};
	}

	private DialogInterface.OnClickListener newCancelDialogHandler() {
		return (dialogInterface, i) -> dialogInterface.cancel();
	}

	private DialogInterface.OnClickListener newOpenPlayStoreHandler(final String source) {
		return (dialog, which) -> {
			trackButtonPress("open_play_store", source);
			PlayStoreUtil.openPlayStore(context, context.getPackageName());
		};
	}

	// Make the links in the dialog clickable
	private void enableLinksInDialog(final AlertDialog alertDialog) {
		// The standard android rendering does not make links clickable automatically.
		final TextView alertTextView = alertDialog.findViewById(android.R.id.message);
		// The message view may be absent, for example before the dialog content exists.
		if(alertTextView != null) {
			alertTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	public void onDestroy() {
		if(alertDialog != null && alertDialog.isShowing()) {
			// cancel() triggers the dialog's cancel listener, so this is tracked as a user cancel.
			alertDialog.cancel();
		}
	}
}
