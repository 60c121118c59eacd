/*
 * Keeps the session data of the Milo account (tokens, device code, employee fields, biometric
 * flag, base URL, TOTP secret) as Android AccountManager user data, and mirrors most of it into an
 * encrypted SharedPreferences backup. The store methods write to the account first and then call
 * backupAccount, so the backup follows each change. clearCredentialsWithReason wipes the backup
 * before the credentials. Without that, checkForUnexpectedAccountRemoval could bring back a
 * session that was ended on purpose. That check restores from the backup only when credentials are
 * gone, no revoke reason was recorded and a backup exists; it then queues an employee fetch. The
 * companion holds static accessors, and its app-token cache is shared by every AuthUtil instance.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.galneto.healthcare.milo.auth.MiloAuthBaseApplication
import com.galneto.healthcare.milo.auth.R
import com.galneto.healthcare.milo.auth.account.AppToken
import com.galneto.healthcare.milo.auth.account.DeviceToken
import com.galneto.healthcare.milo.auth.account.MiloAccountStore
import com.galneto.healthcare.milo.auth.helpers.pin.PinUtil
import com.galneto.healthcare.milo.auth.sync.EmployeeFetchWorker
import com.galneto.healthcare.milo.client.http.baseurl.BaseUrl
import com.galneto.healthcare.milo.client.model.Employee
import com.galneto.healthcare.milo.client.model.NameFields

import kotlinx.coroutines.runBlocking

import org.joda.time.LocalDate

import timber.log.Timber

/**
 * A helper for storing and retrieving session data.
 *
 * This enables retrieving
 *  *  app and device tokens
 *  *  device code
 *  *  device token retrieval count
 *  *  employee data
 *  *  app and user data stored in the Milo account
 */
class AuthUtil internal constructor(
    private val context: Context = MiloAuthBaseApplication.instance,
    private val employeeProvider: suspend () -> Employee
) {

    /**
     * Key creation failures are swallowed into null here. The failure only surfaces later, when
     * backupFile is first used.
     */
    private val masterKeyAlias: String? = runCatching { MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC) }.getOrNull()

    private val accountManager by lazy {
        getAccountManager(context)
    }

    /**
     * Each analytics event name that the store reports is forwarded to the application's analytics
     * helper.
     */
    internal val miloAccountStore: MiloAccountStore by lazy {
        MiloAccountStore(context) { MiloAuthBaseApplication.instance.analyticsHelper.logEvent(it) }
    }

    /*
    *  Contains data allowing to recover from unexpected Android account removals.
    */
    private val backupFile: SharedPreferences by lazy {
        // A null alias becomes an IllegalStateException on first access. Callers wrapped in
        // runCatching turn it into a logged failure, but restoreTotp lets it reach its caller.
        masterKeyAlias?.let { masterKeyAlias ->
            EncryptedSharedPreferences.create(
                "milo",
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } ?: throw IllegalStateException("Failed to init master key for backup")
    }

    /**
     * Uses the application-instance context and the default provider, which asks the authenticated
     * API for the current employee.
     */
    constructor() : this(employeeProvider = defaultEmployeeProvider)

    @Deprecated("Use AuthUtil() instead.", ReplaceWith("AuthUtil()"))
    constructor(context: Context) : this()

    /**
     * Whether credentials are stored for this device.
     */
    val hasCredentials: Boolean
        get() = miloAccountStore.hasCredentials

    /**
     * Returns the reason for clearing credentials.
     */
    val lastRevokeReasonIdentifier: String? get() {
        // Reads the first non-null value across every account of the Milo type, not only the
        // account the store resolves.
        return getFromAccountsByPreferenceKey("last_revoke_reason")
    }

    /**
     * Returns the user device code.
     */
    fun getLastRevokedDeviceCode(): String? {
        return miloAccountStore.deviceCode
    }

    /**
     * Return the device token.
     */
    val deviceToken: DeviceToken? get() {
        // Each read that finds a token builds a new DeviceToken and adds one to the retrieval
        // counter. backupAccount reads this property twice, so one backup adds two to the counter.
        miloAccountStore.deviceToken?.let {
            val token = DeviceToken(tokenType = it.tokenType, accessToken = it.accessToken)
            updateTokenRetrievalCount()
            return token
        }
        return null
    }

    /**
     * Worked example: a stored count of 4 becomes 5, and a missing key is read as 0 and becomes 1.
     * The counter lives in the application's shared preferences, not in the account, so clearing
     * credentials leaves it alone.
     */
    private fun updateTokenRetrievalCount() {
        // Increment the device token retrievals count in shared preferences
        val sharedPreferences = MiloAuthBaseApplication.instance.sharedPreferences
        sharedPreferences.edit {
            putLong(PREFS_DEVICE_TOKEN_RETRIEVALS, sharedPreferences.getLong(PREFS_DEVICE_TOKEN_RETRIEVALS, 0) + 1)
        }
    }

    /**
     * Goes through the store rather than setUserData, so the key is removed by whatever rule the
     * store applies across accounts.
     */
    fun clearLastRevokeReason() {
        miloAccountStore.clearFromAccountsByPreferenceKey("last_revoke_reason")
    }

    fun clearLastRevokedDeviceCode() {
        miloAccountStore.clearFromAccountsByPreferenceKey("device_code")
    }

    /**
     * Accounts are checked in the order AccountManager returns them. Accounts that lack the key
     * are skipped; with no match, or no accounts at all, the result is null.
     */
    fun getFromAccountsByPreferenceKey(preferenceKey: String): String? =
        getMiloAccounts(accountManager)
            .asSequence()
            .mapNotNull { accountManager.getUserData(it, preferenceKey) }
            .firstOrNull()

    /**
     * Returns stored AppToken for the Milo app.
     */
    val appToken: AppToken? get() {
        // The cache sits in the companion, so the first instance that reads the token fills it for
        // all instances. It is reset only by storeAppToken or clearCredentialsWithReason.
        if (cachedAppToken == null) {
            cachedAppToken = miloAccountStore.getAppToken()
        }
        return cachedAppToken
    }

    /**
     * Every field is written to the account the store returns or adds. Null fields are passed
     * straight to setUserData.
     */
    internal fun storeEmployee(employee: Employee) {
        val employeeId = employee.externalId
        val nameFields = employee.nameFields

        accountManager.also { manager ->
            val account = miloAccountStore.getOrAddAccount(manager)
            manager.setUserData(account, KEY_EMPLOYEE_NAME, employee.name)
            manager.setUserData(account, KEY_EMPLOYEE_USER_UUID_KEY, employee.userUUID)
            manager.setUserData(account, KEY_EMPLOYEE_PHOTO_URL, employee.photoUrl)
            manager.setUserData(account, KEY_EMPLOYEE_CUSTOMER_CODE, employee.customerCode)
            manager.setUserData(account, KEY_EMPLOYEE_DATE_OF_BIRTH, employee.dateOfBirth?.toString())
            // An id that isValidEmployeeId rejects is not written at all, so any id already stored
            // on the account stays in place.
            if (MiloAccountStore.isValidEmployeeId(employeeId)) {
                manager.setUserData(account, "auth_employee_id", employeeId.toString())
            }
            setNameFields(manager, nameFields, account)
            // Refreshes the backup after the employee fields are written, so its name and photo
            // copies match the account.
            backupAccount()
        }
    }

    private fun setNameFields(manager: AccountManager, nameFields: NameFields, account: Account) {
        manager.setUserData(account, KEY_EMPLOYEE_NAME_INITIALS, nameFields.initials)
        manager.setUserData(account, KEY_EMPLOYEE_NAME_FIRST, nameFields.firstName)
        manager.setUserData(account, KEY_EMPLOYEE_NAME_BIRTH_PREFIX, nameFields.birthNamePrefix)
        manager.setUserData(account, KEY_EMPLOYEE_NAME_BIRTH, nameFields.birthName)
        manager.setUserData(account, KEY_EMPLOYEE_NAME_PARTNER_PREFIX, nameFields.partnerNamePrefix)
        manager.setUserData(account, KEY_EMPLOYEE_NAME_PARTNER, nameFields.partnerName)
        manager.setUserData(account, KEY_EMPLOYEE_NAME_PREFERRED_TYPE, nameFields.preferredNameType)
    }

    /**
     * The reverse of setNameFields, using the same keys. Missing keys come back as null members.
     */
    private fun getNameFields(manager: AccountManager, account: Account): NameFields {
        return NameFields(
            initials = manager.getUserData(account, KEY_EMPLOYEE_NAME_INITIALS),
            firstName = manager.getUserData(account, KEY_EMPLOYEE_NAME_FIRST),
            birthNamePrefix = manager.getUserData(account, KEY_EMPLOYEE_NAME_BIRTH_PREFIX),
            birthName = manager.getUserData(account, KEY_EMPLOYEE_NAME_BIRTH),
            partnerNamePrefix = manager.getUserData(account, KEY_EMPLOYEE_NAME_PARTNER_PREFIX),
            partnerName = manager.getUserData(account, KEY_EMPLOYEE_NAME_PARTNER),
            preferredNameType = manager.getUserData(account, KEY_EMPLOYEE_NAME_PREFERRED_TYPE)
        )
    }

    /**
     * Return the employee this device is associated with.
     *
     * @return Employee or null if invalid.
     */
    fun employeeOrNull(): Employee? {
        // Returns null when the store finds no account, or when the stored id is missing, not a
        // number, or rejected by isValidEmployeeId. The other fields are read only after the id
        // passes.
        val manager = accountManager
        val account = miloAccountStore.getAccountOrNull(manager) ?: return null

        // A non-numeric id is also removed from the account by the private getUserDataAsLong, so
        // the next call reads it as missing.
        val employeeId: Long? =
            getUserDataAsLong(manager, account, "auth_employee_id")?.takeIf {
                MiloAccountStore.isValidEmployeeId(it)
            }

        return employeeId?.let { id ->
            val name = manager.getUserData(account, KEY_EMPLOYEE_NAME)
            val userUuid = manager.getUserData(account, KEY_EMPLOYEE_USER_UUID_KEY)
            val photoUrl = manager.getUserData(account, KEY_EMPLOYEE_PHOTO_URL)
            val customerCode = manager.getUserData(account, KEY_EMPLOYEE_CUSTOMER_CODE)
            // storeEmployee writes the date with LocalDate.toString, for example "1980-05-17",
            // which parses back here. An empty string, or text that does not parse, gives a null
            // date instead of an error.
            val dateOfBirth: LocalDate? = manager.getUserData(account, KEY_EMPLOYEE_DATE_OF_BIRTH)?.takeIf { it.isNotEmpty() }?.let {
                runCatching { LocalDate(it) }.getOrNull()
            }
            val nameFields = getNameFields(manager, account)
            Employee(
                name = name,
                nameFields = nameFields,
                externalId = id,
                dateOfBirth = dateOfBirth,
                photoUrl = photoUrl,
                userUUID = userUuid,
                customerCode = customerCode
            )
        }
    }

    /**
     * Return the employee this device is associated with.
     *
     * In case the employee is not found in the local storage, attempt to fetch it through the employee provider.
     *
     * @return Employee or null if invalid.
     */
    suspend fun asyncEmployeeOrNull(): Employee? {
        // The provider is called only when the local read gives null. Any failure from it is
        // turned into a null result.
        return employeeOrNull() ?: fetchAndStoreEmployee().getOrNull()
    }

    internal suspend fun fetchAndStoreEmployee(): Result<Employee> {
        // Every exception from the provider is caught into a failed Result. The employee is
        // written to the account only on success, so a failed fetch leaves stored data untouched.
        val employeeResult: Result<Employee> = runCatching {
            employeeProvider()
        }
        employeeResult.onSuccess { employee ->
            storeEmployee(employee)
        }

        return employeeResult
    }

    /**
     * Blocks the calling thread until the fetch finishes. A failed fetch is rethrown as its
     * original exception.
     */
    fun internalBlockingFetchAndStoreEmployee(): Employee {
        return runBlocking {
            fetchAndStoreEmployee().getOrThrow()
        }
    }

    /**
     * Stores the given deviceToken for this app.
     */
    fun storeDeviceToken(token: DeviceToken, deviceCode: String?, employeeId: Long?) {
        accountManager.also { manager ->
            miloAccountStore.getOrAddAccount(manager).also { account ->
                manager.setUserData(account, "auth_access_token", token.accessToken)
                manager.setUserData(account, "auth_token_type", token.tokenType)
                // A null employeeId is written as null, which clears an id stored earlier.
                manager.setUserData(account, "auth_employee_id", employeeId?.toString())
                // A null device code leaves the code already stored on the account unchanged.
                if (deviceCode != null) {
                    manager.setUserData(account, "device_code", deviceCode)
                }

                // Runs after all four writes so that the backup reads the new token and id.
                backupAccount()
            }
        }
    }

    /**
     * Stores the given appToken for this app.
     */
    fun storeAppToken(token: AppToken) {
        // The cache is set before the backup because backupAccount reads appToken and writes
        // nothing when it is null.
        miloAccountStore.setAppToken(token)
        cachedAppToken = token
        backupAccount()
    }

    /**
     * Clears the backup, the employee data and all credentials from the Milo Account store,
     * storing the given reason identifier.
     */
    fun clearCredentialsWithReason(revokeIdentifier: String?) {
        // Clears the shared cache, so every AuthUtil instance reads the token from the store
        // again.
        cachedAppToken = null
        // Comes first so that no backup is left that could bring this session back through
        // checkForUnexpectedAccountRemoval.
        clearBackup()
        clearEmployeeData()
        miloAccountStore.clearCredentialsWithReason(revokeIdentifier)
    }

    /**
     * getOrAddAccount is used here, so clearing can act on an account returned by the store even
     * when the device had none before. Each employee key is set to null.
     */
    private fun clearEmployeeData() {
        val manager = accountManager
        val account = miloAccountStore.getOrAddAccount(manager)

        with(manager) {
            setUserData(account, KEY_EMPLOYEE_NAME, null)
            setUserData(account, KEY_EMPLOYEE_USER_UUID_KEY, null)
            setUserData(account, KEY_EMPLOYEE_PHOTO_URL, null)
            setUserData(account, KEY_EMPLOYEE_CUSTOMER_CODE, null)
            setUserData(account, KEY_EMPLOYEE_DATE_OF_BIRTH, null)
            setUserData(account, KEY_EMPLOYEE_NAME_INITIALS, null)
            setUserData(account, KEY_EMPLOYEE_NAME_FIRST, null)
            setUserData(account, KEY_EMPLOYEE_NAME_BIRTH_PREFIX, null)
            setUserData(account, KEY_EMPLOYEE_NAME_BIRTH, null)
            setUserData(account, KEY_EMPLOYEE_NAME_PARTNER_PREFIX, null)
            setUserData(account, KEY_EMPLOYEE_NAME_PARTNER, null)
            setUserData(account, KEY_EMPLOYEE_NAME_PREFERRED_TYPE, null)
        }
    }

    /**
     * A missing account or missing key reads as false. Only the text "true" (in any letter case)
     * reads as true; any other stored text is false.
     */
    var useBiometric: Boolean get() =
        miloAccountStore.getAccountOrNull(accountManager)?.let { account ->
            accountManager.getUserData(account, PREFS_USE_BIOMETRIC)?.toBoolean()
        } ?: false
    set(value) {
        // The flag is saved as the text "true" or "false" and then copied into the backup.
        accountManager.also { manager ->
            miloAccountStore.getOrAddAccount(manager).also { account ->
                manager.setUserData(account, PREFS_USE_BIOMETRIC, value.toString())
                backupAccount()
            }
        }
    }

    /**
     * The setter stores only the URL text. Both the setter and the getter push the matching
     * environment type to analytics.
     */
    internal var baseUrl: BaseUrl?
    set(baseUrl) {
        Timber.d("Setting base url to: $baseUrl")
        miloAccountStore.setBaseUrl(baseUrl?.urlString)
        updateEnvironmentUserProperty(baseUrl)
    }

    get() {
        // Every read rebuilds the BaseUrl from the stored text and updates the analytics user
        // property again.
        val baseUrl = miloAccountStore.getBaseUrl()?.let { BaseUrl(it) }
        updateEnvironmentUserProperty(baseUrl)
        return baseUrl
    }

    /**
     * Any exception, including a missing master key, ends up in onFailure and is logged as
     * backup_failed. It is not rethrown.
     */
    private fun backupAccount() = runCatching {
        backupFile.edit {
            // The whole snapshot is written only when an app token exists. With no token the edit
            // commits nothing, yet backup_success is still logged.
            appToken?.let { token ->
                putString("auth_access_token", token.accessToken)
                putString("auth_token_type", appToken?.tokenType)
                // Device token values go under the same key names as the app token plus the
                // suffix, so the two tokens do not overwrite each other.
                putString("auth_access_token${PREFS_BACKUP_DEVICE}", deviceToken?.accessToken)
                putString("auth_token_type${PREFS_BACKUP_DEVICE}", deviceToken?.tokenType)
                putString("device_code", getUserData(context, "device_code"))
                // A missing expiry is saved as 0, and a missing or invalid employee id is saved as
                // 0 too.
                putLong("app_token_expire_date", appToken?.expiresAt ?: 0)
                putLong("auth_employee_id", getUserDataAsLong(context, "auth_employee_id", 0))
                putString("auth_employee_name", getUserData(context, KEY_EMPLOYEE_NAME))
                putString("auth_employee_photo", getUserData(context, KEY_EMPLOYEE_PHOTO_URL))
                putBoolean(PREFS_USE_BIOMETRIC, useBiometric)
                putString("base_url", baseUrl?.urlString)

                // NO_WRAP keeps the Base64 text on one line, so the value is stored as one
                // unbroken string. restoreFromBackup copies the encoded strings straight back to
                // the account under the same keys.
                putString("pin_hash", Base64.encodeToString(PinUtil(context).pinHash, Base64.NO_WRAP))
                putString("pin_salt", Base64.encodeToString(PinUtil(context).pinSalt, Base64.NO_WRAP))
            }
        }

        MiloAuthBaseApplication.instance.analyticsHelper.logEvent("backup_success")
    }.onFailure { error ->
        val params = Bundle().apply {
            putString("error", error.message)
        }

        MiloAuthBaseApplication.instance.analyticsHelper.logEvent("backup_failed", params)
    }

    /**
     * Backup presence means the app access token key exists. A backup holding only a TOTP secret
     * therefore counts as no backup, and so does any error opening the file.
     */
    private fun hasBackup() = runCatching {
        backupFile.contains("auth_access_token")
    }.getOrNull() ?: false

    /**
     * Reads every value before writing anything. If the file cannot be opened, the account is left
     * unchanged.
     */
    private fun restoreFromBackup() = runCatching {
        backupFile.let {
            val accessToken = it.getString("auth_access_token", null)
            val tokenType = it.getString("auth_token_type", null)
            val deviceAccessToken = it.getString("auth_access_token${PREFS_BACKUP_DEVICE}", null)
            val deviceTokenType = it.getString("auth_token_type${PREFS_BACKUP_DEVICE}", null)
            val deviceCode = it.getString("device_code", null)
            val expiresAt = it.getLong("app_token_expire_date", 0)
            // A missing key reads as -1, and any value isValidEmployeeId rejects becomes null. A
            // null here clears the account's employee id when storeDeviceToken runs.
            val employeeId: Long? = it.getLong("auth_employee_id", -1L).takeIf { employeeId ->
                MiloAccountStore.isValidEmployeeId(employeeId)
            }
            val useBiometric = it.getBoolean(PREFS_USE_BIOMETRIC, false)
            val baseUrl = it.getString("base_url", null)
            val pinHash = it.getString("pin_hash", null)
            val pinSalt = it.getString("pin_salt", null)
            val sharedSecret = it.getString(SHARED_SECRET_KEY, null)

            accountManager.also { manager ->
                val account = miloAccountStore.getOrAddAccount(manager)

                // Both parts must be present. storeAppToken also refreshes the shared cache and
                // writes the backup again from the restored account data.
                if (accessToken != null && tokenType != null) {
                    storeAppToken(AppToken(tokenType, accessToken, expiresAt))
                }
                if (deviceAccessToken != null && deviceTokenType != null) {
                    // Runs after the app token is stored, because the backupAccount call inside
                    // storeDeviceToken only writes while an app token is present.
                    storeDeviceToken(DeviceToken(deviceTokenType, deviceAccessToken), deviceCode, employeeId)
                }
                // These keys are written even when the backup lacks them: biometric becomes
                // "false" and the other keys become null.
                manager.setUserData(account, PREFS_USE_BIOMETRIC, useBiometric.toString())
                manager.setUserData(account, "base_url", baseUrl)
                manager.setUserData(account, "pin_hash", pinHash)
                manager.setUserData(account, "pin_salt", pinSalt)
                manager.setUserData(account, SHARED_SECRET_KEY, sharedSecret)

                MiloAuthBaseApplication.instance.analyticsHelper.logEvent("restored_from_backup_success")
            }
        }
    }.onFailure { error ->
        val params = Bundle().apply {
            putString("error", error.message)
        }

        MiloAuthBaseApplication.instance.analyticsHelper.logEvent("restored_from_backup_failed", params)
        if (revokesDebugEnabled) {
            Timber.e(error)
        }
    }

    /**
     * Empties every key, including the TOTP secret. Errors are logged to analytics and returned as
     * a failed Result.
     */
    private fun clearBackup(): Result<Unit> = runCatching {
        backupFile.edit {
            clear()
        }

        MiloAuthBaseApplication.instance.analyticsHelper.logEvent("clear_backup_success")
    }.onFailure { error ->
        val params = Bundle().apply {
            putString("error", error.message)
        }

        MiloAuthBaseApplication.instance.analyticsHelper.logEvent("clear_backup_failed", params)
    }

    /**
     * Needs all three conditions. A stored revoke reason marks a deliberate clear, and without a
     * backup there is nothing to restore.
     */
    internal fun checkForUnexpectedAccountRemoval() {
        val lastRevokeReason = getUserData(context, "last_revoke_reason")
        if (!hasCredentials && lastRevokeReason == null && hasBackup()) {
            if (revokesDebugEnabled) {
                Timber.e(
                    Throwable(
                        message = debugInfo,
                    ),
                )
            }

            MiloAuthBaseApplication.instance.analyticsHelper.logEvent("account_deletion_detected")

            // The restore does not write employee names or photos back to the account, so the
            // worker queued next fetches the employee again.
            restoreFromBackup()

            EmployeeFetchWorker.enqueueEmployeeFetchWork(context)
        }
    }

    /**
     * Every failure is caught and turned into a fixed message. Callers always get a string and
     * never an exception.
     */
    internal val debugInfo: String
        get() {
            try {
                val account = miloAccountStore.getAccountOrNull(accountManager)
                    ?: return context.getString(R.string.no_account_found)

                val employeeId: Long? =
                    getUserDataAsLong(accountManager, account, "auth_employee_id", 0L)
                        .takeIf { employeeId ->
                            MiloAccountStore.isValidEmployeeId(employeeId)
                        }

                val accessToken = getUserData(context, "auth_access_token")
                val expire = getUserData(context, "app_token_expire_date")
                val tokenType = getUserData(context, "auth_token_type")
                val revokeReason = getUserData(context, "last_revoke_reason")
                // Only the first three characters of the device code are included, and only the
                // length of the access token.
                val revokeDeviceCode = getUserData(context, "device_code")?.take(3)
                val tokenRetrievals = MiloAuthBaseApplication.instance.sharedPreferences.getLong(PREFS_DEVICE_TOKEN_RETRIEVALS, -1)
                // Builds a second AuthUtil with the defaults rather than reading this instance's
                // store.
                val hasCredentials = AuthUtil().hasCredentials

                val allAccounts = getMiloAccounts(accountManager).joinToString(" ---- ")

                // The label is "NEE" only when the employee id and the access token are both
                // missing and no backup exists; any other mix gives "JA".
                val isUnexpectedRemoval = if (employeeId == null && accessToken == null && !hasBackup()) "NEE" else "JA"
                return "Overwachte ontkoppeling: $isUnexpectedRemoval" +
                        "\nDEVICE TOKEN RETRIEVALS = $tokenRetrievals" +
                        "\nTOKEN LENGTH = ${accessToken?.length}" +
                        "\nEMPLOYEE ID = $employeeId" +
                        "\nTOKEN TYPE = $tokenType" +
                        "\nEXPIRE = $expire" +
                        "\nREVOKE REASON = $revokeReason" +
                        "\nHAS CREDENTIALS = $hasCredentials" +
                        "\nDEVICE CODE = $revokeDeviceCode" +
                        "\nMILO ACCOUNT = $account" +
                        "\nALL ACCOUNTS = $allAccounts"
            } catch (e: Throwable) {
                return "Fout bij het ophalen van debug info"
            }
        }

    /**
     * With no backup yet, a full backup is tried first. That writes nothing when there is no app
     * token, so only the secret key would be saved.
     */
    fun backupTotp(): Result<Unit> = runCatching {
        if (!hasBackup()) {
            backupAccount()
        }

        // The secret is copied even when it is null, which removes the key from the backup.
        backupFile.edit {
            putString(SHARED_SECRET_KEY, getUserData(context, SHARED_SECRET_KEY))
        }

        MiloAuthBaseApplication.instance.analyticsHelper.logEvent("backup_totp_success")
    }.onFailure { error ->
        val params = Bundle().apply {
            putString("error", error.message)
        }

        MiloAuthBaseApplication.instance.analyticsHelper.logEvent("backup_totp_failed", params)
        if (revokesDebugEnabled) {
            Timber.e(error)
        }
    }

    /**
     * Puts the backed-up secret back on the account when one exists and returns the backup
     * preferences themselves. Access here is not wrapped, so a master-key failure is thrown to the
     * caller.
     */
    fun restoreTotp(): SharedPreferences {
        val backupData = backupFile
        val sharedSecret = backupData.getString(SHARED_SECRET_KEY, null)

        sharedSecret?.let {
            accountManager.also { manager ->
                manager.setUserData(miloAccountStore.getOrAddAccount(manager), SHARED_SECRET_KEY, it)
            }
        }

        return backupData
    }

    companion object {
        const val KEY_EMPLOYEE_NAME = "employee"
        const val KEY_EMPLOYEE_USER_UUID_KEY = "employee_user_uuid"
        const val KEY_EMPLOYEE_PHOTO_URL = "employee_photo_url"
        const val KEY_EMPLOYEE_CUSTOMER_CODE = "employee_customer_code"
        const val KEY_EMPLOYEE_DATE_OF_BIRTH = "employee_date_of_birth"
        const val KEY_EMPLOYEE_NAME_INITIALS = "employee_name_initials"
        const val KEY_EMPLOYEE_NAME_FIRST = "employee_name_first"
        const val KEY_EMPLOYEE_NAME_BIRTH_PREFIX = "employee_name_birth_prefix"
        const val KEY_EMPLOYEE_NAME_BIRTH = "employee_name_birth"
        const val KEY_EMPLOYEE_NAME_PARTNER_PREFIX = "employee_name_partner_prefix"
        const val KEY_EMPLOYEE_NAME_PARTNER = "employee_name_partner"
        const val KEY_EMPLOYEE_NAME_PREFERRED_TYPE = "employee_name_preferred_type"

        /**
         * Key for the name of the app that created the Milo account.
         */
        internal const val KEY_MILO_ACCOUNT_CREATOR_APP_NAME = "key_milo_account_creator_app_name"

        private const val MILO_ACCOUNT_PASSWORD = "REPLACE_WITH_ACCOUNT_PASSWORD"

        private const val PREFS_USE_BIOMETRIC = "prefs_use_biometric"

        private const val PREFS_DEVICE_TOKEN_RETRIEVALS = "device_token_retrievals"

        private const val PREFS_BACKUP_DEVICE = "_device"

        const val SHARED_SECRET_KEY = "totp_shared_secret"
        /**
         * One process-wide cache shared by every instance, so any instance's write or clear
         * affects the others.
         */
        private var cachedAppToken: AppToken? = null

        /**
         * Used by the static helpers, which have no instance store. It always uses the
         * application-instance context.
         */
        private val defaultMiloAccountStore by lazy {
            MiloAccountStore(MiloAuthBaseApplication.instance) { MiloAuthBaseApplication.instance.analyticsHelper.logEvent(it) }
        }

        /**
         * Called lazily through fetchAndStoreEmployee, so the API client is touched only when a
         * fetch is actually needed.
         */
        private val defaultEmployeeProvider: suspend () -> Employee = {
            MiloAuthBaseApplication.instance.miloAPIClient.miloAPI.authenticatedEmployee()
        }

        private fun getAccountManager(context: Context): AccountManager {
            return AccountManager.get(context)
        }

        /**
         * Returns every account of the Milo type. getFromAccountsByPreferenceKey and debugInfo go
         * over them all.
         */
        private fun getMiloAccounts(accountManager: AccountManager): Array<Account> {
            return accountManager.getAccountsByType("com.galneto.healthcare.milo")
        }

        /**
         * @deprecated Use getAccountOrNull(manager) or getOrAddAccount(manager) of
         *  MiloAccountStore accordingly.
         */
        @Deprecated("Use getAccountOrNull(manager) or getOrAddAccount(manager) of MiloAccountStore accordingly.")
        fun getAccount(
            manager: AccountManager,
            app: String
        ): Account = defaultMiloAccountStore.getOrAddAccount(manager, app)

        internal fun setMiloAccountCreator(context: Context) =
            setMiloAccountCreator(getAccountManager(context))

        // Delegates to MiloAccountStore.setMiloAccountCreator.
        private fun setMiloAccountCreator(manager: AccountManager, account: Account? = null) =
            defaultMiloAccountStore.setMiloAccountCreator(manager, account)

        /**
         * A null context returns null without touching AccountManager. The app name defaults to
         * "milo", and the account comes from getOrAddAccount of the shared store.
         */
        @JvmOverloads
        fun getUserData(context: Context?, key: String, app: String = "milo"): String? {
            if (context == null) {
                return null
            }

            val manager = getAccountManager(context)
            return manager.getUserData(getAccount(manager, app), key)
        }

        /**
         * Worked example: "42" returns 42, and an empty or missing value returns null. "4x" throws
         * NumberFormatException, which is logged and reported; the key is then cleared so the bad
         * value cannot fail again, and the method returns null.
         */
        private fun getUserDataAsLong(manager: AccountManager, account: Account, key: String): Long? {
            val userData = manager.getUserData(account, key)

            if (!userData.isNullOrEmpty()) {
                try {
                    return userData.toLong()
                } catch (exception: NumberFormatException) {
                    Timber.e(exception, "Invalid contents stored in the account. The offending value has been removed. Key: $key, Value: $userData")
                    MiloAuthBaseApplication.instance.analyticsHelper.saveException(exception)

                    manager.setUserData(account, key, null)
                }
            }

            return null
        }

        /**
         * Same parsing and clearing of bad values, with the default replacing null; for example, a
         * missing key with default 0 returns 0.
         */
        fun getUserDataAsLong(manager: AccountManager, account: Account, key: String, defaultValue: Long): Long {
            return getUserDataAsLong(manager, account, key) ?: defaultValue
        }

        /**
         * Resolves the account with the app name "milo", the same as the one-argument getUserData.
         */
        @JvmStatic
        fun getUserDataAsLong(context: Context, key: String, defaultValue: Long): Long {
            val manager = getAccountManager(context)
            return getUserDataAsLong(manager, getAccount(manager, "milo"), key, defaultValue)
        }

        /**
         * An empty string returns the default. A non-integer such as "12.5" is cleared from the
         * account and the default is returned.
         */
        @JvmStatic
        fun getUserDataAsInt(context: Context, key: String, defaultValue: Int): Int {
            val value = getUserData(context, key)
            if (value != null && value.isNotEmpty()) {
                try {
                    return value.toInt()
                } catch (exception: NumberFormatException) {
                    Timber.e(exception, "Invalid contents stored in the account. The offending value has been removed. Key: $key, Value: $value")
                    MiloAuthBaseApplication.instance.analyticsHelper.saveException(exception)

                    setUserData(context, key, null)
                }
            }
            return defaultValue
        }

        /**
         * Uses the calling package name as the app argument, so this data is kept apart from the
         * shared "milo" user data.
         */
        @JvmStatic
        fun setAppData(context: Context, key: String, value: String?) {
            val manager = getAccountManager(context)
            val account = getAccount(manager, context.packageName)
            manager.setUserData(account, key, value)
        }

        /**
         * Reads through the same package-named account that setAppData writes to.
         */
        @JvmStatic
        fun getAppData(context: Context, key: String): String? {
            val manager = getAccountManager(context)
            val account = getAccount(manager, context.packageName)
            return manager.getUserData(account, key)
        }

        /**
         * A null value clears the key on the "milo" account.
         */
        fun setUserData(context: Context, key: String, value: String?) {
            val manager = getAccountManager(context)
            manager.setUserData(getAccount(manager, "milo"), key, value)
        }

        /**
         * Numbers are saved as decimal text, which getUserDataAsLong and getUserDataAsInt parse
         * back.
         */
        fun setUserData(context: Context, key: String, value: Long) {
            setUserData(context, key, value.toString())
        }

        @JvmStatic
        fun setUserData(context: Context, key: String, value: Int) {
            setUserData(context, key, value.toString())
        }

        /**
         * Does nothing when the URL is null or the factory finds no flavor for it. Otherwise it
         * sets the environment_type user property.
         */
        private fun updateEnvironmentUserProperty(baseUrl: BaseUrl?) {
            val instance = MiloAuthBaseApplication.instance
            baseUrl?.let { baseUrl ->
                instance.baseUrlFactory.getBaseUrlFlavor(baseUrl)?.let { flavor ->
                    instance.analyticsHelper.updateUserProperty("environment_type", flavor.environmentType)
                }
            }
        }
    }
}
