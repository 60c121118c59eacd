/*
 * Keeps the user's PIN and unlock session in the "milo" account's user data through AuthUtil, and
 * uses MiloAccountStore for clearing and resetting. PINs are stretched with PBKDF2 and a random
 * salt into a stored hash, and verification re-derives the hash and compares it in constant time.
 * A session is a SystemClock.elapsedRealtime timestamp that is valid for 15 minutes, and only when
 * the per-app pin_activated flag is set. After a reboot it is rejected until updateSession runs
 * again, which is coordinated through BootBroadcastReceiver's pinSessionEverUpdated flag.
 */
package com.galneto.healthcare.milo.auth.helpers.pin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication;
import com.galneto.healthcare.milo.auth.account.MiloAccountStore;
import com.galneto.healthcare.milo.auth.exceptions.NoMoreAttemptsException;
import com.galneto.healthcare.milo.auth.helpers.AuthUtil;
import com.galneto.healthcare.milo.auth.receivers.BootBroadcastReceiver;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import kotlin.Unit;

import timber.log.Timber;

public final class PinUtil {

    /**
     * The derived key length in bits.
     */
    private static final int KEY_LENGTH = 128;

    /**
     * Number of PBKDF2 iterations.
     */
    private static final int ITERATION_COUNT = 1024;

    private static final String TAG = "PinUtil";
    /**
     * 1000 * 60 * 15 = 900,000 milliseconds.
     */
    private static final long SESSION_TIMEOUT = 1000 * 60 * 15; // 15 minutes


    private static final String PREFS_PIN_ACTIVATED = "pin_activated";

    private final Context context;
    private final MiloAccountStore accountStore;

    public PinUtil(Context context) {
        this.context = context;
        // Events raised by the account store are forwarded to the application's analytics helper.
        // The callback must return Unit because the store expects a Kotlin function.
        accountStore = new MiloAccountStore(context, eventName -> {
            MiloAuthBaseApplication.instance.getAnalyticsHelper().logEvent(eventName);
            return Unit.INSTANCE;
        });
    }

    /**
     * Re-derives the key from pin and salt and compares its bytes with expectedHash. A missing
     * algorithm or an invalid key spec is logged and counts as a wrong PIN.
     */
    public synchronized static boolean verifyPin(final char[] pin, final byte[] salt, final byte[] expectedHash) {
        try {
            return constantTimeCompare(createFromPin(pin, salt).getEncoded(), expectedHash);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "PBKDF2 algorithm not found");
            return false;
        } catch (InvalidKeySpecException e) {
            Timber.e(e,"Invalid keyspec");
            return false;
        }
    }

    /**
     * Derives a 128-bit key from 1024 iterations of PBKDF2WithHmacSHA1, so getEncoded gives 16
     * bytes. The same pin and salt always give the same bytes.
     */
    public synchronized static SecretKey createFromPin(final char[] pin, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return factory.generateSecret(new PBEKeySpec(pin, salt, ITERATION_COUNT, KEY_LENGTH));
    }

    /**
     * Salt size must be positive, for example 16 gives 16 random bytes; zero or a negative size
     * throws.
     */
    public synchronized static byte[] generateSalt(final int sizeBytes) {
        if (sizeBytes <= 0)
            throw new IllegalArgumentException("Invalid salt size");

        final SecureRandom random = new SecureRandom();
        final byte[] salt = new byte[sizeBytes];

        random.nextBytes(salt);

        return salt;
    }

    /**
     * Loops over a's length and reads b at the same indexes, so b must be at least as long as a.
     * ORing every XOR means the loop never exits early on the first differing byte.
     */
    private static boolean constantTimeCompare(final byte[] a, final byte[] b) {
        byte result = 0;
        for (int i = 0; i < a.length; i++) {
            result |= a[i] ^ b[i];
        }
        return result == 0;
    }

    /**
     * Both values must be present; a missing key decodes to an empty array and counts as no PIN.
     */
    public boolean isPinSet() {
        // TODO: Test for expected length?
        return getPinSalt().length != 0 && getPinHash().length != 0;
    }

    /**
     * A missing entry returns an empty array rather than null, which isPinSet relies on.
     */
    public byte[] getPinSalt() {
        String b64Salt = AuthUtil.Companion.getUserData(context, "pin_salt");
        if (b64Salt == null) {
            return new byte[0];
        } else {
            return Base64.decode(b64Salt, Base64.DEFAULT);
        }
    }

    public byte[] getPinHash() {
        String b64Hash = AuthUtil.Companion.getUserData(context, "pin_hash");
        if (b64Hash == null) {
            return new byte[0];
        } else {
            return Base64.decode(b64Hash, Base64.DEFAULT);
        }
    }

    /**
     * Encodes with NO_WRAP, which the Base64.DEFAULT decoding in getPinSalt and getPinHash reads
     * back unchanged.
     */
    public void setPin(byte[] salt, byte[] hash) {
        final AccountManager manager = AccountManager.get(context);
        final Account account = AuthUtil.Companion.getAccount(manager, "milo");
        manager.setUserData(account, "pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        manager.setUserData(account, "pin_hash", Base64.encodeToString(hash, Base64.NO_WRAP));
    }

    /**
     * Clears the pin from the private storage of the app we were called from.
     */
    public void clearPin() { accountStore.clearPin(); }

    /**
     * The flag is set even when clearing, so checkValidSession's post-boot check no longer applies
     * for the rest of this process.
     */
    public void clearPinSession() {
        accountStore.clearPinSession();
        // Indicate to the BootBroadcastReceiver that the pinSession was updated or cleared.
        BootBroadcastReceiver.Companion.setPinSessionEverUpdated(true);
    }

    /**
     * Decrements the remaining-attempt counter before checking it. A stored 3 becomes 2, which is
     * saved and returned, while a stored 1 becomes 0 and throws without saving. The counter starts
     * at DEFAULT_PIN_ATTEMPTS when nothing is stored yet.
     */
    public int makeVerifyAttempt() throws NoMoreAttemptsException {

        final int defaultValue = MiloAccountStore.DEFAULT_PIN_ATTEMPTS;
        final String key = "pin_attempts";

        int attempts = AuthUtil.getUserDataAsInt(context, key, defaultValue);
        attempts--;

        if (attempts <= 0) {
            throw new NoMoreAttemptsException();
        }

        AuthUtil.setUserData(context, key, attempts);

        return attempts;
    }

    public void resetAttempts() {
        accountStore.resetPinAttempts();
    }

    /**
     * The timestamp is elapsedRealtime, which counts from boot, so it only means something within
     * the same boot.
     */
    public void updateSession() {
        AuthUtil.Companion.setUserData(context, "prefs_is_session_ever_unlocked", Boolean.toString(true));

        // Indicate to the BootBroadcastReceiver that the pinSession was updated.
        BootBroadcastReceiver.Companion.setPinSessionEverUpdated(true);

        AuthUtil.Companion.setUserData(context, "pin_session", SystemClock.elapsedRealtime());
    }

    /**
     * Any invalid result also clears the stored session, so one failed check ends the session for
     * later calls.
     */
    public boolean hasValidSession() {
        final boolean valid = checkValidSession();

        if (!valid) {
            clearPinSession();
        }

        return valid;
    }

    private boolean checkValidSession() {
        if (!isPinActivatedForApp()) return false;

        final String key = "pin_session";
        final long now = SystemClock.elapsedRealtime();
        final boolean isPinSessionSet = Boolean.parseBoolean(AuthUtil.Companion.getUserData(context, "prefs_is_session_ever_unlocked"));

        // The config value is in seconds; for example 300 gives 300,000 ms, the window after boot
        // during which an earlier unlock is not trusted.
        final long bootSessionInvalidMillis = MiloAuthBaseApplication.instance.getConfig().requireLong("boot_session_invalid_seconds") * 1000;
        final boolean pinSessionEverUpdated = BootBroadcastReceiver.Companion.isPinSessionEverUpdated();
        // now is time since boot, so this rejects a session first unlocked before a reboot when
        // fewer than bootSessionInvalidMillis have passed since boot and this process has not
        // updated it.
        if (isPinSessionSet && !pinSessionEverUpdated && now <= bootSessionInvalidMillis) {
            // Session was unlocked before, but not updated since a recent boot: consider it invalid.
            return false;
        }

        if (!isPinSessionSet && !pinSessionEverUpdated) {
            // Never unlocked and not updated during this process.
            return false;
        }

        // 0 marks a missing timestamp, because updateSession only ever stores elapsedRealtime
        // values.
        final long activeSince = AuthUtil.getUserDataAsLong(context, key, 0);
        if (activeSince == 0) {
            return false;
        }
        final long durationSinceLastUse = now - activeSince;
        // Example: a session stored at 1,000,000 and checked at 1,900,000 gives 900,000, which
        // reaches the timeout and is rejected. A negative duration means the stored time is later
        // than now, as happens after a reboot, and is also rejected.
        if (durationSinceLastUse < 0 || durationSinceLastUse >= SESSION_TIMEOUT) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the pin_activated setting specific to this app.
     */
    private boolean isPinActivatedForApp() {
        // Reads app data rather than the shared account user data, so each app has its own flag,
        // and a missing value parses as false.
        return Boolean.parseBoolean(AuthUtil.getAppData(context, PREFS_PIN_ACTIVATED));
    }

    /**
     * Only ever sets the flag to true; no method here turns it back off.
     */
    public void setPrefsPinActivatedForApp() {
        AuthUtil.setAppData(context, PREFS_PIN_ACTIVATED, String.valueOf(true));
    }

}
