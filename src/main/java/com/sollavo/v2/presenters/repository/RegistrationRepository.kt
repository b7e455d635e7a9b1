/*
 * Drives sign-in and registration for four login types: the Facebook, Google and Twitter callbacks
 * and the email form each build a JSONObject keyed by the JSON_FIELD_* names, and
 * sendRegistrationRequest hands it to RegistrationManager.register, whose result is posted on
 * registrationLiveData. setupSocialNetworks has to run before the click handlers and
 * onActivityResult, because it creates the Facebook callback manager and the Google client they
 * use. The email path needs makeValidation first, since that call copies the form values into the
 * user* fields that makeEmailAuthorization reads. An image picked through IMAGE_RESULT sets
 * imagePath and is shown via imagePathHolder; email requests upload it before registering.
 */
package com.sollavo.v2.presenters.repository

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Patterns
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.v2.activities.RegistrationActivity
import com.sollavo.v2.common.PreferenceSettings
import com.nobexinc.v2.rc.R
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.HashMap
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The repository is itself the Facebook login callback, so onSuccess, onCancel and onError below
 * receive the results that callbackManager routes here. clientFeaturesModel decides which logins
 * are offered; when it is null, isLogiAvailableWithType reports every type, email included, as
 * unavailable.
 */
class RegistrationRepository(
        private val registrationManager: RegistrationManager,
        private val clientFeaturesModel: ClientFeaturesModel?
) : FacebookCallback<LoginResult> {
    /**
     * AL, GO and RITHM are joined by the algorithm getter into a cipher transformation.
     * RC_SIGN_IN, IMAGE_RESULT and PERMISSION_REQUEST_CODE are the codes that onActivityResult and
     * handlePermissionsResult switch on, so they must differ from each other and from the Twitter
     * client's request code; otherwise a Twitter result would land in the wrong branch.
     */
    companion object {
        const val AL = "AES"
        const val GO = "CBC"
        const val RITHM = "PKCS5Padding"
        /**
         * makeValidation rejects longer passwords: 30 characters pass, 31 get
         * registration_error_password_large.
         */
        const val MAX_PASS_LENGTH = 30
        const val PERMISSION_REQUEST_CODE = 160

        /**
         * Keys of the arguments object shared by every login path and read back in
         * sendRegistrationRequest; the Facebook path depends on the Graph fields email,
         * first_name, last_name and picture having these same names.
         */
        const val JSON_FIELD_EMAIL = "email"
        const val JSON_FIELD_TOKEN = "token"
        const val JSON_FIELD_FIRST_NAME = "first_name"
        const val JSON_FIELD_LAST_NAME = "last_name"
        const val JSON_FIELD_PICTURE = "picture"
        /**
         * Only the email path sets this, to login or register; for other types optString yields an
         * empty value.
         */
        const val JSON_FIELD_ACCOUNT_ACTION = "accountAction"

        const val RC_SIGN_IN = 158
        const val IMAGE_RESULT = 159


    }

    /**
     * Created by configureFacebook only when the Facebook SDK is initialized; onActivityResult
     * forwards every unmatched request code to it.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Set when an image is picked; while it is non-null, email requests go through
     * sendAdditionalImage instead of registering directly.
     */
    var imagePath: Uri? = null
    internal var isSkipAvailable: Boolean = false

    private var loginManager: LoginManager? = null
    /**
     * Built by configureGoogle; onActivityResult expects the Google sign-in result under
     * RC_SIGN_IN.
     */
    var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * destroy stops tracking only when this is non-null.
     */
    internal var profileTracker: ProfileTracker? = null

    /**
     * Created on first use by getTwitterAuthClient.
     */
    private var twitterAuthClient: TwitterAuthClient? = null
    private var twitterLoginButton: TwitterLoginButton? = null
    /**
     * Filled from the Twitter session in handleTwitterClick; generateHeader and getSignature need
     * both to sign the credentials request, and twitterToken is also sent as the registration
     * token.
     */
    private var twitterToken: String? = null
    private var twitterTokenSecret: String? = null
    /**
     * Receives the Boolean from each RegistrationHandler.onCompletion, or false when
     * makeEmailAuthorization throws; postValue is used because these callbacks may run off the
     * main thread.
     */
    private val _registrationLiveData = MutableLiveData<Boolean>()
    val registrationLiveData: LiveData<Boolean>
        get() = _registrationLiveData
    private val _errorUserLiveData = MutableLiveData<String>()
    val errorUserLiveData: LiveData<String>
        get() = _errorUserLiveData
    /**
     * Starts as SIGN_IN; it selects both the checks in makeValidation and the request body in
     * makeEmailAuthorization.
     */
    private var emailType = EmailType.SIGN_IN
    /**
     * Holds the bitmap decoded from the picked image so the screen can show it.
     */
    private val _imagePathHolder = MutableLiveData<Bitmap>()
    val imagePathHolder: LiveData<Bitmap>
        get() = _imagePathHolder

    /**
     * Written by makeValidation and read by makeEmailAuthorization and sendAdditionalImage, so
     * validation must run before authorization.
     */
    var userEmail: String = ""
    var userName: String = ""
    var userSename: String = ""
    var userPassword: String = ""
    var userPassword2: String = ""


    enum class LoginType {
        FACEBOOK, TWITTER, GOOGLE, EMAIL
    }

    enum class EmailType {
        SIGN_IN, SIGN_UP
    }

    /**
     * Keys of the error map returned by makeValidation, one per form field.
     */
    enum class ValidationResponse {
        USER_NAME, USER_SENAME, USER_EMAIL, USER_PASSWORD, USER_REPEAT_PASS
    }

    /**
     * Registers this object as the Facebook callback; when the SDK isn't initialized,
     * callbackManager and loginManager stay null and handleFacebookClick does nothing.
     */
    private fun configureFacebook() {
        if (SocialNetworksHelper.isFacebookInitialized()) {
            callbackManager = CallbackManager.Factory.create()
            loginManager = LoginManager.getInstance()
            loginManager?.registerCallback(callbackManager, this)
        }
    }

    /**
     * requestEmail makes the signed-in account carry an email, which onActivityResult sends as
     * JSON_FIELD_EMAIL.
     */
    private fun configureGoogle(context: Context) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
    }


    /**
     * Encoding string to create get query
     *
     * @param url string which should be encoded
     *
     * @return encoded string
     */
    private fun encodeUrl(url: String): String {
        try {
            // Form-encodes the value, e.g. a&b=c becomes a%26b%3Dc; on
            // UnsupportedEncodingException the method returns an empty string.
            val tmpUrl = URLEncoder.encode(url, "UTF-8")

            Log.d("Encodeurl", tmpUrl)
            return tmpUrl
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return ""
    }

    @Throws(Exception::class)
    private fun encrypt(baseString: String): String {
        if (TextUtils.isEmpty(baseString)) return ""

        val secretKey = generateSecretKey()
        val k = generateSomeKey(secretKey!!)
        val cipher = Cipher.getInstance(algorithm)
        val iv = ByteArray(cipher.getBlockSize())
        val ivParams = IvParameterSpec(iv)
        cipher.init(Cipher.ENCRYPT_MODE, k, ivParams)
        val baseBytes = baseString.toByteArray(Charset.forName("utf-8"))
        val base64Bytes = Base64.encodeToString(cipher.doFinal(baseBytes), Base64.DEFAULT)
        return base64Bytes
    }

    /**
     * Method to generate authentication header. Used to manual variant of
     * receiving user info from Twitter
     */
    private fun generateHeader(type: String, baseStringUrl: String): String {
        val sollavoDataStore = SollavoDataStore.getInstance()
        val clientFeaturesModel = sollavoDataStore.clientFeatures
        val twitterKeysModel = clientFeaturesModel.twitterKeys
        var oauth_consumer_key = twitterKeysModel.twitterKey
        val oauth_token = twitterToken
        // The nonce and the timestamp are made once and used in both the signed string and the
        // header; values that differ between the two would make the signature fail to verify.
        val oauth_nonce = UUID.randomUUID().toString()
        // Unix timestamp in seconds, shared by the signature and the header
        val unixTime = (System.currentTimeMillis() / 1000).toString()

        val oauth_signature_method = "HMAC-SHA1"
        val oauth_include_email = "true"
        val oauthVersion = "1.0"
        // If building throws, the exception is printed and this empty header is returned.
        var header: String? = ""


        try {
            val params = StringBuilder()
            params.append("include_email=").append(oauth_include_email)
                    .append("&")
                    .append("oauth_consumer_key=").append(oauth_consumer_key)
                    .append("&")
                    .append("oauth_nonce=").append(oauth_nonce)
                    .append("&")
                    .append("oauth_signature_method=").append(oauth_signature_method)
                    .append("&")
                    .append("oauth_timestamp=").append(unixTime)
                    .append("&")
            // oauth_token is signed only when a token exists, and the header below adds it under
            // the same condition, so the two always agree.
            if (!TextUtils.isEmpty(oauth_token)) {
                params.append("oauth_token=").append(oauth_token)
                        .append("&")
            }

            params.append("oauth_version=").append(oauthVersion)


            val oauth_signature = getSignature(type, baseStringUrl, params.toString())

            val authorization = StringBuilder()
            // The header repeats the oauth_ values but not include_email, which travels as the
            // query parameter added in makeAdditionalTwitterRequest.
            authorization.append("OAuth ").append("oauth_consumer_key=\"").append(oauth_consumer_key).append("\",")
                    .append("oauth_signature_method=\"").append(oauth_signature_method).append("\",")
                    .append("oauth_timestamp=\"").append(unixTime).append("\",")
                    .append("oauth_nonce=\"").append(oauth_nonce).append("\",")
                    .append("oauth_version=\"").append(oauthVersion).append("\",")
                    .append("oauth_signature=\"").append(oauth_signature).append("\"")
            if (!TextUtils.isEmpty(oauth_token)) {
                authorization.append(",").append("oauth_token=\"").append(oauth_token).append("\"")
            }

            header = authorization.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return header!!
    }

    private fun generateSomeKey(ivKey: SecretKey): Key {
        return SecretKeySpec(ivKey.getEncoded(), algorithm)
    }

    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class,
            InvalidKeyException::class, IOException::class)
    /**
     * HMAC-SHA1 over the base string type&enc(url)&enc(params), e.g. GET&enc(credentials
     * URL)&enc(parameter string), keyed by enc(consumer secret)&enc(token secret). The parameter
     * string is encoded as a whole, so its own & and = become %26 and %3D.
     */
    private fun getSignature(type: String, url: String, params: String): String {
        val sollavoDataStore = SollavoDataStore.getInstance()
        val clientFeaturesModel = sollavoDataStore.clientFeatures
        val twitterKeysModel = clientFeaturesModel.twitterKeys
        var oauth_consumer_secret = twitterKeysModel.twitterSecret

        var token_secret: String? = twitterTokenSecret
        // A missing token secret is treated as empty, which leaves the key as the consumer secret
        // followed by a lone &.
        if (token_secret == null) token_secret = ""

        val signatureBaseStringBuilder = StringBuilder()
        signatureBaseStringBuilder.append(type)
                .append("&").append(encodeUrl(url))
                .append("&").append(encodeUrl(params))

        val result = "Stirng for oauth_signature generation:" + signatureBaseStringBuilder
        println(result)

        oauth_consumer_secret = encodeUrl(oauth_consumer_secret)
        token_secret = encodeUrl(token_secret)
        var oauthSignature = ""
        if (TextUtils.isEmpty(token_secret)) {
            oauthSignature = oauth_consumer_secret + "&"
        } else {
            oauthSignature = oauth_consumer_secret + "&" + token_secret
        }

        val key = oauthSignature.toByteArray(Charset.forName("UTF-8"))
        val sha1Key = SecretKeySpec(key, "HmacSHA1")

        val mac = Mac.getInstance("HmacSHA1")

        mac.init(sha1Key)
        var oauth_signature = Base64.encodeToString(mac.doFinal(signatureBaseStringBuilder.toString().toByteArray(Charset.forName("UTF-8"))), Base64.NO_WRAP)
        oauth_signature = oauth_signature.replace("\r\n", "")
        // The Base64 signature is URL-encoded here because generateHeader places it into the
        // header as is.
        return encodeUrl(oauth_signature)
    }

    /**
     * Joins the three constants with the char separator, giving AES/CBC/PKCS5Padding.
     */
    private val algorithm: String
        private get() = AL + char + GO + char + RITHM

    @Throws(Exception::class)
    fun generateSecretKey(): SecretKey? {
        val RANDOM_SECURE = SecureRandom()
        val keyGenerator = KeyGenerator.getInstance(AL)
        keyGenerator?.init(128, RANDOM_SECURE)
        return keyGenerator?.generateKey()
    }

    private val char: String
        private get() = "/"

    /**
     * Creates the client once, with double-checked locking on the activity class. If Twitter isn't
     * available the field stays null and the !! throws; onActivityResult checks availability
     * before calling this.
     */
    private fun getTwitterAuthClient(): TwitterAuthClient {
        if (isLogiAvailableWithType(LoginType.TWITTER) && twitterAuthClient == null) {
            synchronized(RegistrationActivity::class.java) {
                if (twitterAuthClient == null) {
                    twitterAuthClient = TwitterAuthClient()
                }
            }
        }

        return twitterAuthClient!!
    }

    /**
     * Email counts as available whenever clientFeaturesModel exists; Facebook and Google need a
     * non-empty app id, and Twitter needs both key and secret. A null model or a null type gives
     * false.
     */
    private fun isLogiAvailableWithType(type: LoginType?): Boolean {
        var isAvailable = false
        if (clientFeaturesModel != null && type != null) {
            when (type) {
                LoginType.EMAIL -> {
                    isAvailable = true
                }
                LoginType.FACEBOOK -> {
                    isAvailable = !TextUtils.isEmpty(clientFeaturesModel.facebookApplicationId)
                }
                LoginType.GOOGLE -> {
                    isAvailable = !TextUtils.isEmpty(clientFeaturesModel.googleAppIdKey)
                }
                LoginType.TWITTER -> {
                    if (clientFeaturesModel.twitterKeys != null && !TextUtils.isEmpty(clientFeaturesModel.twitterKeys.twitterKey) &&
                            !TextUtils.isEmpty(clientFeaturesModel.twitterKeys.twitterSecret)) {
                        isAvailable = true
                    }
                }
            }
        }
        return isAvailable
    }

    /**
     * Signs against the bare credentials URL while the request carries include_email=true, which
     * matches the include_email pair that generateHeader puts into the signed parameters.
     */
    private fun makeAdditionalTwitterRequest() {
        val client = OkHttpClient.Builder().build()

        val credentialsUrl = AppConfigDataStore.getInstance().twitterCredentialsUrl
        val baseUrl = HttpUrl.parse(credentialsUrl)!!
                .newBuilder()
                .addQueryParameter("include_email", "true")
                .build()

        val request = Request.Builder()
                .addHeader("User-Agent", "OAuth gem v0.4.4")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Authorization", generateHeader("GET", credentialsUrl))
                .url(baseUrl)
                .build()
        // enqueue runs the call asynchronously, so the callbacks run on an OkHttp worker thread
        // and only the postValue in the registration handler reaches observers.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: FAILED", e)
            }

            override fun onResponse(call: Call?, response: Response) {
                val body = response.body()
                val stringBody = body!!.string()
                val arguments = JSONObject()
                try {
                    val responseObj = JSONObject(stringBody)
                    val name = responseObj.optString("name")
                    // Splits on whitespace runs: Ann Lee Smith gives first name Ann and last name
                    // Lee, with any third word dropped; Ann alone gives last name unknown; an
                    // empty name splits into one empty element, so the first name is empty and the
                    // last name unknown.
                    val splitName = name.split("\\s+".toRegex()).toTypedArray()

                    arguments.put(JSON_FIELD_EMAIL, responseObj.optString("email"))
                    arguments.put(JSON_FIELD_TOKEN, twitterToken)
                    arguments.put(JSON_FIELD_FIRST_NAME, if (splitName.size > 0) splitName[0] else "unknown")
                    arguments.put(JSON_FIELD_LAST_NAME, if (splitName.size > 1) splitName[1] else "unknown")
                    arguments.put(JSON_FIELD_PICTURE, responseObj.optString("profile_image_url"))

                    sendRegistrationRequest(LoginType.TWITTER, arguments)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: SUCCESS")
            }
        })
    }

    @Throws(IOException::class)
    private fun sendAdditionalImage(arguments: JSONObject) {
        imagePath?.let { path ->
            // Registers the email user once the selected image has been uploaded
            FilesUploader(FilesUploader.Type.EMAIL_IMAGE) { pictureUrl ->
                arguments.put(JSON_FIELD_PICTURE, pictureUrl)
                registrationManager.register("email", arguments.optString(JSON_FIELD_EMAIL),
                        arguments.optString(JSON_FIELD_TOKEN), arguments.optString(JSON_FIELD_FIRST_NAME),
                        arguments.optString(JSON_FIELD_LAST_NAME), arguments.optString(JSON_FIELD_PICTURE), arguments.optString(JSON_FIELD_ACCOUNT_ACTION), object : RegistrationManager.RegistrationHandler {
                    override fun onCompletion(b: Boolean?) {
                        _registrationLiveData.postValue(b)
                    }
                })
            }.sendBitmap(path, userEmail)
        }

    }

    /**
     * Maps the type to the lowercase name sent to the server; a null type is sent as unknown.
     */
    private fun sendRegistrationRequest(type: LoginType?, arguments: JSONObject) {
        var loginType = "unknown"
        if (type != null) {
            when (type) {
                LoginType.FACEBOOK -> loginType = "facebook"
                LoginType.TWITTER -> loginType = "twitter"
                LoginType.GOOGLE -> loginType = "google"
                LoginType.EMAIL -> loginType = "email"
                else -> {
                }
            }
        }

        Logger.logD("RegistrationActivity: Send Log In data with type " + loginType + " to server")
        if (type == LoginType.EMAIL && imagePath != null) {
            // A copy is passed because the upload callback registers later, after this method has
            // blanked the token in arguments.
            sendAdditionalImage(JSONObject(arguments.toString()))
        } else
            registrationManager.register(loginType, arguments.optString(JSON_FIELD_EMAIL),
                    arguments.optString(JSON_FIELD_TOKEN), arguments.optString(JSON_FIELD_FIRST_NAME),
                    arguments.optString(JSON_FIELD_LAST_NAME), arguments.optString(JSON_FIELD_PICTURE), arguments.optString(JSON_FIELD_ACCOUNT_ACTION), object : RegistrationManager.RegistrationHandler {
                override fun onCompletion(b: Boolean?) {
                    _registrationLiveData.postValue(b)
                }
            })

        Logger.logD("RegistrationActivity: Store User data")

        // The full arguments are stored, then the same object with an empty token as the email
        // user; makeEmailAuthorization reads the latter back on sign-in and puts the password in
        // again. Both are stored before the server replies.
        PreferenceSettings.getInstance().storeUser(arguments.toString())
        arguments.put(JSON_FIELD_TOKEN, "")
        PreferenceSettings.getInstance().storeEmailUser(arguments.toString())
    }

    /**
     * Emeil validation on format and email correctness
     * *
     */
    private fun validateEmail(email: String?): String {
        var errorMessage = -1
        if (email == null) {
            errorMessage = R.string.email_cant_be_empty
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMessage = R.string.email_not_valid
        }
        return if (errorMessage != -1) LocaleUtils.getInstance().getString(errorMessage) else ""
    }

    /**
     * Covers only the three social types; email is left out.
     */
    fun checkForButtonsVisibility(): Map<LoginType, Boolean> {
        return mapOf(*arrayOf(Pair(LoginType.FACEBOOK, isLogiAvailableWithType(LoginType.FACEBOOK)),
                Pair(LoginType.GOOGLE, isLogiAvailableWithType(LoginType.GOOGLE)),
                Pair(LoginType.TWITTER, isLogiAvailableWithType(LoginType.TWITTER))))
    }

    fun checkForReadPermission(): Boolean {
        // Checks the storage read permission against the application context.
        return ContextCompat.checkSelfPermission(SollavoApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Twitter authorization is cancelled only when the social SDK init succeeded and a profile
     * tracker is set.
     */
    fun destroy() {
        if (SocialNetworksHelper.isSuccessInit() && profileTracker != null) {
            profileTracker?.stopTracking()

            if (isLogiAvailableWithType(LoginType.TWITTER)) {
                twitterAuthClient!!.cancelAuthorize()
            }
        }
    }

    fun handleFacebookClick(activity: Activity) {
        loginManager?.logInWithReadPermissions(activity, listOf("email", "public_profile"))
    }

    /**
     * True only for PERMISSION_REQUEST_CODE with every entry granted; an empty grantResults array
     * also yields true, because the loop never runs.
     */
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        var isGainPermission = false
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                isGainPermission = true
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isGainPermission = false
                        break
                    }
                }
            }
        }

        return isGainPermission
    }

    /**
     * On success the token and secret are stored before makeAdditionalTwitterRequest, which needs
     * both to sign its request; a null session is ignored.
     */
    fun handleTwitterClick(activity: Activity) {
        getTwitterAuthClient().authorize(activity, object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun failure(e: TwitterException?) {
                Logger.logE("RegistrationActivity: failed to twitter authorize", e)
            }

            override fun success(result: Result<TwitterSession>) {
                val twitterSession = result.data
                twitterSession?.let {
                    Log.d("RegistrationActivity", "TWITTER. Success authorization. Access token is " + it.userId.toString() + "\n")
                    twitterToken = it.getAuthToken().token
                    twitterTokenSecret = it.getAuthToken().secret

                    makeAdditionalTwitterRequest()
                }
            }
        })
    }

    /**
     * SIGN_IN reuses the stored email-user JSON, so names and picture from earlier sessions are
     * sent again, and overrides token, email and action. SIGN_UP builds a new object with an empty
     * picture, which sendAdditionalImage fills in when an image was picked. Any exception posts
     * false.
     */
    fun makeEmailAuthorization() {
        val arguments = JSONObject()
        try {
            if (emailType == EmailType.SIGN_IN) {
                var args = PreferenceSettings.getInstance().emailUser

                if (args == null) args = JSONObject()
                args.put(JSON_FIELD_TOKEN, userPassword)
                args.put(JSON_FIELD_EMAIL, userEmail)
                args.put(JSON_FIELD_ACCOUNT_ACTION, "login")

                sendRegistrationRequest(LoginType.EMAIL, args)

            } else {
                arguments.put(JSON_FIELD_EMAIL, userEmail)
                arguments.put(JSON_FIELD_TOKEN, userPassword)
                arguments.put(JSON_FIELD_FIRST_NAME, userName)
                arguments.put(JSON_FIELD_LAST_NAME, userSename)
                arguments.put(JSON_FIELD_PICTURE, "")
                arguments.put(JSON_FIELD_ACCOUNT_ACTION, "register")

                sendRegistrationRequest(LoginType.EMAIL, arguments)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            _registrationLiveData.postValue(false)
        }

    }

    /**
     * The inputs are copied into the user* fields even when errors are found; an empty map means
     * the form is valid. Name, surname and password match are checked only for SIGN_UP, email and
     * password for both. Password length: 5 characters is too short, 6 to 30 pass, 31 is too long.
     */
    fun makeValidation(name: String, seName: String, email: String, password: String, repeatPassword: String): Map<ValidationResponse, String> {
        userName = name
        userSename = seName
        userEmail = email
        userPassword = password
        userPassword2 = repeatPassword

        val errors = HashMap<ValidationResponse, String>()
        if (emailType == EmailType.SIGN_UP) {
            if (TextUtils.isEmpty(userName)) {
                errors.put(ValidationResponse.USER_NAME,
                        LocaleUtils.getInstance().getString(R.string.registration_error_name))
            }
            if (TextUtils.isEmpty(userSename)) {
                errors.put(ValidationResponse.USER_SENAME,
                        LocaleUtils.getInstance().getString(R.string.registration_error_sename))
            }
            if (!TextUtils.equals(userPassword, userPassword2)) {
                errors.put(ValidationResponse.USER_REPEAT_PASS,
                        LocaleUtils.getInstance().getString(R.string.registration_error_repeat_password))
            }
        }

        val emailResult = validateEmail(userEmail)
        if (!TextUtils.isEmpty(emailResult)) {
            errors.put(ValidationResponse.USER_EMAIL, emailResult)
        }

        //check password
        if (TextUtils.isEmpty(userPassword)) {
            errors.put(ValidationResponse.USER_PASSWORD,
                    LocaleUtils.getInstance().getString(R.string.registration_error_password))
        } else if (userPassword.length > MAX_PASS_LENGTH) {
            errors.put(ValidationResponse.USER_PASSWORD,
                    LocaleUtils.getInstance().getString(R.string.registration_error_password_large))
        } else if (userPassword.length < 6) {
            errors.put(ValidationResponse.USER_PASSWORD,
                    LocaleUtils.getInstance().getString(R.string.registration_error_password_short))
        }
        return errors
    }

    /**
     * Dispatches on the request code: Google sign-in, image picking, then everything else to the
     * Facebook and Twitter handlers.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            RegistrationRepository.RC_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // Google Sign In was successful, authenticate with your backend.
                    val account = task.getResult(ApiException::class.java)
                    if (account != null) {
                        val arguments = JSONObject()
                        try {
                            arguments.put(JSON_FIELD_EMAIL, account.email)
                            // The Google account id is sent as the token, and photoUrl goes into
                            // the JSON as a Uri object.
                            arguments.put(JSON_FIELD_TOKEN, account.id)
                            arguments.put(JSON_FIELD_FIRST_NAME, account.givenName)
                            arguments.put(JSON_FIELD_LAST_NAME, account.familyName)
                            arguments.put(JSON_FIELD_PICTURE, account.photoUrl)

                            sendRegistrationRequest(LoginType.GOOGLE, arguments)

                        } catch (e: JSONException) {
                            Logger.logE("RegistrationActivity: cannot put google data to JSON", e)
                        }

                    }
                } catch (e: ApiException) {
                    // The ApiException status code indicates the detailed failure reason.
                    Logger.logE("RegistrationActivity: Cannot get Google SignIn Account", e)
                }

            }
            RegistrationRepository.IMAGE_RESULT -> {
                if (data != null) {
                    // Requires the result intent to carry a Uri. The full image is decoded, not
                    // scaled, and setValue needs the main thread, where activity results arrive.
                    imagePath = data.data!!
                    val stream = SollavoApplication.getAppContext().contentResolver.openInputStream(imagePath!!)
                    val thumbnail = BitmapFactory.decodeStream(stream)
                    _imagePathHolder.value = thumbnail
                    stream?.close()
                    Logger.logD("RegistrationRepository: Image selected")
                }
            }
            else -> {
                // callbackManager must have been created by setupSocialNetworks with Facebook
                // initialized, or the !! throws.
                callbackManager!!.onActivityResult(requestCode, resultCode, data)
                // The Twitter client sees only results whose code matches its own request code.
                if (isLogiAvailableWithType(LoginType.TWITTER) && requestCode == getTwitterAuthClient().requestCode) {
                    getTwitterAuthClient().onActivityResult(requestCode, resultCode, data)
                }

                if (twitterLoginButton != null) twitterLoginButton?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCancel() {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Cancel authorization")
    }

    override fun onError(error: FacebookException?) {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Authorization error", error)
    }

    /**
     * Returns the type now in force, which is newType after the call.
     */
    fun setEmailLoginTypeChanged(newType: EmailType): EmailType {

        if (emailType != newType) {
            emailType = newType
        }
        return emailType
    }

    fun setSkipAvailalbe(isAvailable: Boolean) {
        isSkipAvailable = isAvailable
    }

    /**
     * Init facebook and google possibilities
     *
     *
     */
    fun setupSocialNetworks(context: Context) {
        configureFacebook()
        configureGoogle(context)
    }

    /**
     * Runs a Graph me request for the listed fields. Its callback takes the token from the
     * response's request, adds it and a flat picture URL to the returned object, and sends
     * FACEBOOK; an empty token stops the flow with a log.
     */
    override fun onSuccess(loginResult: LoginResult?) {
        if (loginResult != null) {
            val request = GraphRequest.newMeRequest(loginResult.accessToken
            ) { `object`, response ->
                Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Graph request onComplete. GraphObject: " + `object`.toString())
                val request = response.request
                val accessToken = request.accessToken!!
                val token = accessToken.token
                Logger.logD("RegistrationActivity: Success authorization")
                if (!TextUtils.isEmpty(token)) {
                    try {
                        `object`.put(JSON_FIELD_TOKEN, token)
                        // Graph returns picture as an object holding data.url; it is replaced by
                        // that URL string so optString reads it later. If it is missing, the error
                        // is logged and the object is still sent.
                        `object`.put(JSON_FIELD_PICTURE,
                                `object`.optJSONObject(JSON_FIELD_PICTURE).optJSONObject("data").optString("url"))
                    } catch (e: Exception) {
                        Logger.logE("RegistrationActivity:Cannot put token", e)
                    }

                    sendRegistrationRequest(LoginType.FACEBOOK, `object`)
                } else {
                    Logger.logE("RegistrationActivity: Facebook login: GraphRequest User's token is empty. Cannot continue")
                }
            }
            val parameters = Bundle()
            // These names line up with the JSON_FIELD_* keys, apart from id, which
            // sendRegistrationRequest doesn't read.
            parameters.putString("fields", "id, first_name, last_name, picture, email")
            request.parameters = parameters
            request.executeAsync()
        }
    }


}
