package com.galneto.healthcare.milo.auth.account

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import timber.log.Timber

/**
 * Keeps everything as AccountManager user data; reads never create accounts, while most writes
 * create the "milo" account if absent.
 */
class MiloAccountStore(context: Context, private val logEvent: (String) -> Unit = {}) {
    companion object {
        const val PREFS_TOKEN_TYPE = "auth_token_type"
        const val PREFS_ACCESS_TOKEN = "auth_access_token"
        const val PREFS_PIN_ATTEMPTS = "pin_attempts"
        const val PREFS_PIN_SALT = "pin_salt"
        const val PREFS_PIN_HASH = "pin_hash"
        const val PREFS_PIN_SESSION = "pin_session"
        const val PREFS_COUPLED_DEVICE_CODE = "device_code"
        const val PREFS_BASE_URL = "base_url"
        const val PREFS_EMPLOYEE_ID = "auth_employee_id"
        const val PREFS_EMPLOYEE_NAME = "auth_employee_name"
        const val PREFS_EMPLOYEE_PHOTO = "auth_employee_photo"
        const val PREFS_LAST_REVOKE_REASON = "last_revoke_reason"
        const val PREFS_APP_TOKEN_EXPIRE_DATE = "app_token_expire_date"
        const val DEFAULT_PIN_ATTEMPTS = 3
        private const val KEY_MILO_ACCOUNT_CREATOR_APP_NAME = "key_milo_account_creator_app_name"
        /**
         * Password of the default "milo" account; accounts named after an app get an empty
         * password.
         */
        private const val MILO_ACCOUNT_PASSWORD = "milo-sync"

        /**
         * Determines whether the given employee id is valid.
         *
         * @return Boolean value is provided employee id valid or not.
         */
        fun isValidEmployeeId(maybeValid: Long) = maybeValid > 0
    }

    // The application context is kept so no Activity context outlives its screen.
    private val applicationContext = context.applicationContext

    private val accountManager: AccountManager by lazy {
        AccountManager.get(applicationContext);
    }

    // Must match the type used by createAccount, or created accounts are not found.
    private fun getMiloAccounts(manager: AccountManager) = manager.getAccountsByType("com.galneto.healthcare.milo")

    // Reads the account named after the package, where setAppToken writes; null when type or access token is missing.
    fun getAppToken(): AppToken? {
        return getAccountOrNull(accountManager, applicationContext.packageName)?.let { account ->
            val tokenType = accountManager.getUserData(account, PREFS_TOKEN_TYPE) ?: return null
            val accessToken = accountManager.getUserData(account, PREFS_ACCESS_TOKEN) ?: return null
            val expiresAtRaw = accountManager.getUserData(account, PREFS_APP_TOKEN_EXPIRE_DATE)
            // "1700000000" gives 1700000000L; a missing or non-numeric value such as "abc" gives
            // 0L.
            val expiresAt = if (expiresAtRaw != null && expiresAtRaw.toLongOrNull() != null) expiresAtRaw.toLongOrNull()!! else 0L
            return AppToken(tokenType, accessToken, expiresAt)
        }
    }

    // A null token leaves stored values untouched; clearing goes through
    // clearCredentialsWithReason.
    fun setAppToken(appToken: AppToken?) {
        if (appToken != null) {
            val account = getOrAddAccount(accountManager, applicationContext.packageName)
            accountManager.setUserData(account, PREFS_ACCESS_TOKEN, appToken.accessToken)
            accountManager.setUserData(account, PREFS_TOKEN_TYPE, appToken.tokenType)
            // User data holds only strings, so the Long is written in decimal.
            accountManager.setUserData(account, PREFS_APP_TOKEN_EXPIRE_DATE, appToken.expiresAt.toString())
        }
    }

    /**
     * Provides employee id stored in accounts manager, or null when none is stored or the stored id is invalid.
     *
     * @return Long employee id
     */
    private val employeeId: Long?
        get() = getAccountOrNull(accountManager)?.let {
            // A non-numeric stored id yields null instead of throwing.
            val maybeValid = try {
                accountManager.getUserData(it, PREFS_EMPLOYEE_ID)?.toLong()
            } catch (e: NumberFormatException) {
                null
            }
            // Zero or negative ids count as no employee.
            maybeValid?.takeIf { isValidEmployeeId(it) }
        }


    // The same keys as getAppToken, on the "milo" account, where AuthUtil.storeDeviceToken writes.
    val deviceToken: DeviceToken?
        get() {
            return getAccountOrNull(accountManager)?.let { account ->
                val accessToken = accountManager.getUserData(account, PREFS_ACCESS_TOKEN) ?: return null
                val tokenType = accountManager.getUserData(account, PREFS_TOKEN_TYPE) ?: return null
                return DeviceToken(tokenType, accessToken)
            }
        }


    // True only with both a stored token and a positive employee id.
    val hasCredentials: Boolean
        get() = deviceToken != null && employeeId != null

    /**
     * Clears credentials with optional reason.
     */
    fun clearCredentialsWithReason(revokeIdentifier: String?) {
        // Covers every account of this type, not just "milo"; PIN, device code and base URL are
        // kept.
        getMiloAccounts(accountManager).forEach { account ->
            accountManager.setUserData(account, PREFS_ACCESS_TOKEN, null)
            accountManager.setUserData(account, PREFS_TOKEN_TYPE, null)
            accountManager.setUserData(account, PREFS_EMPLOYEE_ID, null)
            accountManager.setUserData(account, PREFS_APP_TOKEN_EXPIRE_DATE, null)

            // A null reason keeps any previously stored reason.
            revokeIdentifier?.let {
                accountManager.setUserData(account, PREFS_LAST_REVOKE_REASON, it)
            }
        }
    }

    /**
     * Fully resets pin.
     *
     * Resets the attempts and removes the stored pin salt and hash along with any currently active session.
     */
    fun clearPin() {
        resetPinAttempts()

        // Creates the "milo" account first if it does not exist.
        getOrAddAccount(accountManager).also { account ->
            accountManager.setUserData(account, PREFS_PIN_SALT, null)
            accountManager.setUserData(account, PREFS_PIN_HASH, null)
        }
        clearPinSession()
    }

    /**
     * Resets amount of attempts to try pin again.
     *
     * Function sets default amount of attempts.
     */
    fun resetPinAttempts() {
        // The attempts count is stored as a string.
        getOrAddAccount(accountManager).also { account ->
            accountManager.setUserData(account, PREFS_PIN_ATTEMPTS, DEFAULT_PIN_ATTEMPTS.toString())
        }
    }

    /**
     * Clears pin session.
     */
    fun clearPinSession() {
        getOrAddAccount(accountManager).also { account ->
            accountManager.setUserData(account, PREFS_PIN_SESSION, null)
        }
    }

    /**
     * Clears the given preference key from all Milo accounts.
     */
    fun clearFromAccountsByPreferenceKey(preferenceKey: String) {
        getMiloAccounts(accountManager).forEach { account ->
            accountManager.setUserData(account, preferenceKey, null)
        }
    }

    /**
     * Create our account if we need it, or retrieve the existing account if it
     * already exists. Returns the account.
     */
    @Synchronized
    fun getOrAddAccount(manager: AccountManager, appName: String = "milo"): Account {
        // If the default Milo account doesn't exist yet, create it first.
        if (!getMiloAccounts(manager).contains(createAccount())) {
            // The "milo" account always exists before any app-named account is looked up or added.
            addNewAccount(manager, createAccount().name, MILO_ACCOUNT_PASSWORD)

        }

        // Get an account for our app. It might already be created, but might not be, so try
        // to create it as well.
        return getAccountOrNull(manager, appName) ?: addNewAccount(manager, appName, "")
    }

    /**
     * Adds an account explicitly
     *
     * @param manager Account manager to be used for operation
     *
     */
    @Synchronized
    fun addNewAccount(manager: AccountManager, name: String, password: String): Account {
        // Replaced by the existing account when adding reports it already exists.
        var newAccount = createAccount(name)
        try {
            // Returns false instead of throwing when the account cannot be added.
            if (manager.addAccountExplicitly(newAccount, password, null)) {
                logEvent("account_add_success")
            } else {
                // Couldn't create the account; check whether it already exists and use that one if so.
                val maybeExisting = getMiloAccounts(manager).firstOrNull { name == it.name }

                if (maybeExisting != null) {
                    Timber.d("Failed to create account because it already exists, name=$name")
                    Timber.e(RuntimeException("addAccountExplicitly called for already existing account, name=$name"))
                    logEvent("account_add_failure_already_exists")
                    newAccount = maybeExisting
                } else {
                    // Still returns the Account object even though it was not added.
                    Timber.e("Failed to create account for name=$name")
                    Timber.e(RuntimeException("addAccountExplicitly returned false for name=$name"))
                    logEvent("account_add_failure_cannot_add")
                }
            }
        } catch (e: RuntimeException) {
            // Logged, then rethrown so the caller sees the failure.
            logEvent("account_add_failure_exception")
            Timber.e(e, "Error while creating account")
            throw e
        }
        // Also runs for a reused existing "milo" account, overwriting its creator with this
        // package name.
        if (newAccount.name == "milo") {
            setMiloAccountCreator(manager, newAccount)
        }
        return newAccount
    }

    /**
     * Stores the package name of the app that created the Milo account.
     * Uses the given account, or our own account when none is given.
     */
    fun setMiloAccountCreator(manager: AccountManager, account: Account? = null) {
        // With no account given, the "milo" account is used, created if needed.
        manager.setUserData(
            account ?: getOrAddAccount(manager),
            KEY_MILO_ACCOUNT_CREATOR_APP_NAME,
            applicationContext.packageName
        )
    }

    /**
     * Retrieve the created account if present and return it, or return null if it
     * does not exist.
     */
    fun getAccountOrNull(manager: AccountManager, appName: String = "milo"): Account? {
        // Returns the first account of this type whose name matches exactly.
        getMiloAccounts(manager).forEach {
            if (it.name == appName) {
                return it
            }
        }
        return null
    }

    /**
     * Create instance of our default account.
     */
    private fun createAccount(
        name: String = "milo",
        type: String = "com.galneto.healthcare.milo"
    ) = Account(
        name,
        type
    )

    var deviceCode: String?
        /**
         * Returns the device code which is associated with this device when coupled, or null when not.
         *
         * @return Device coupling code string or null if not present.
         */
        get() {
            // Null when no "milo" account exists; the getter never creates one.
            return getAccountOrNull(accountManager)?.let { account ->
                accountManager.getUserData(account, PREFS_COUPLED_DEVICE_CODE)
            }
        }
        /**
         * Sets device code to be used for onboarding.
         */
        set(deviceCode) {
            // Setting null removes the stored code.
            getOrAddAccount(accountManager).also { account ->
                accountManager.setUserData(account, PREFS_COUPLED_DEVICE_CODE, deviceCode)
            }
        }

    // Null when no "milo" account exists or no URL is stored.
    fun getBaseUrl(): String? {
        return getAccountOrNull(accountManager)
            ?.let { account -> accountManager.getUserData(account, PREFS_BASE_URL) }
    }

    // Creates the "milo" account if needed; null removes the stored URL.
    fun setBaseUrl(baseUrl: String?) {
        getOrAddAccount(accountManager).also { account ->
            accountManager.setUserData(account, PREFS_BASE_URL, baseUrl)
        }
    }
}
