/*
 * Wires the sign-in screen's views to a repository that holds the login logic. onCreate builds the
 * repository from the registration manager and the client features, hides unavailable social
 * buttons and starts in sign-in mode. Clicks, permission answers and results from other screens
 * are all handed to the repository. Its two LiveData feed back the picked picture and the outcome:
 * success returns RESULT_OK and closes the screen, failure shows a toast.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.repository.RegistrationRepository;
import com.sollavo.v2.presenters.repository.RegistrationRepository.EmailType;
import com.sollavo.v2.presenters.repository.RegistrationRepository.LoginType;
import com.sollavo.v2.presenters.repository.RegistrationRepository.ValidationResponse;

import java.util.Map;

/**
 * Signs the user in or up: with Facebook, Google or Twitter, or with an e-mail and password (with
 * a picture when signing up). With IS_SKIP_AVAILABLE the user may skip it for good.
 */
public class RegistrationActivity extends AppCompatActivity {

    public static final String IS_SKIP_AVAILABLE = "IS_SKIP_AVAILABLE";

    private RegistrationRepository repository;
    private EditText name, surname, email, password, repeatPassword;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        repository = new RegistrationRepository(RegistrationManager.getInstance(this), SollavoDataStore.getInstance().getClientFeatures());
        // Skip must be known before the social networks are set up, which is why this comes first.
        repository.setSkipAvailalbe(getIntent().getBooleanExtra(IS_SKIP_AVAILABLE, false));
        repository.setupSocialNetworks(this);
        name = findViewById(R.id.registration_name);
        surname = findViewById(R.id.registration_surname);
        email = findViewById(R.id.registration_email);
        password = findViewById(R.id.registration_password);
        repeatPassword = findViewById(R.id.registration_repeat_password);

        // A network missing from the map or mapped to null counts as unavailable, since only
        // Boolean.TRUE shows its button.
        Map<LoginType, Boolean> available = repository.checkForButtonsVisibility();
        show(R.id.facebook_login_button, Boolean.TRUE.equals(available.get(LoginType.FACEBOOK)));
        show(R.id.google_login_button, Boolean.TRUE.equals(available.get(LoginType.GOOGLE)));
        show(R.id.twitter_login_button, Boolean.TRUE.equals(available.get(LoginType.TWITTER)));
        show(R.id.registration_skip, getIntent().getBooleanExtra(IS_SKIP_AVAILABLE, false));
        setEmailType(EmailType.SIGN_IN);

        findViewById(R.id.facebook_login_button).setOnClickListener(v -> repository.handleFacebookClick(this));
        // The Google result comes back to onActivityResult under RC_SIGN_IN and is passed on to
        // the repository there.
        findViewById(R.id.google_login_button).setOnClickListener(v ->
                startActivityForResult(repository.getMGoogleSignInClient().getSignInIntent(), RegistrationRepository.RC_SIGN_IN));
        findViewById(R.id.twitter_login_button).setOnClickListener(v -> repository.handleTwitterClick(this));
        findViewById(R.id.sign_in_tab).setOnClickListener(v -> setEmailType(EmailType.SIGN_IN));
        findViewById(R.id.sign_up_tab).setOnClickListener(v -> setEmailType(EmailType.SIGN_UP));
        findViewById(R.id.registration_image).setOnClickListener(v -> {
            if (repository.checkForReadPermission()) {
                pickImage();
            } else {
                // When the permission is granted, onRequestPermissionsResult opens the picker, so
                // the user doesn't have to tap again.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RegistrationRepository.PERMISSION_REQUEST_CODE);
            }
        });
        findViewById(R.id.registration_submit).setOnClickListener(v -> submit());
        findViewById(R.id.registration_skip).setOnClickListener(v -> {
            // The flag is saved without setting a result, so the caller gets the default cancelled
            // result.
            PreferenceSettings.getInstance().setAuthorizationSkipped(true);
            finish();
        });

        repository.getImagePathHolder().observe(this, ((ImageView) findViewById(R.id.registration_image))::setImageBitmap);
        // Any value but TRUE, null included, counts as a failure and leaves the screen open for
        // another try.
        repository.getRegistrationLiveData().observe(this, success -> {
            if (Boolean.TRUE.equals(success)) {
                // the subscription page's model reads the package of the result
                setResult(RESULT_OK, new Intent().setPackage(getPackageName()));
                finish();
            } else {
                Toast.makeText(this, R.string.registration_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void show(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setEmailType(EmailType type) {
        // The mode shown is the one the repository returns, not the one asked for. Picture, name,
        // surname and repeat password appear only in sign-up mode.
        boolean signUp = repository.setEmailLoginTypeChanged(type) == EmailType.SIGN_UP;
        for (int id : new int[]{R.id.registration_image, R.id.registration_name, R.id.registration_surname, R.id.registration_repeat_password}) {
            show(id, signUp);
        }
    }

    private void submit() {
        // Each field gets its error on every submit, so a null clears a message left from an
        // earlier attempt. Authorization starts only when the map is empty.
        Map<ValidationResponse, String> errors = repository.makeValidation(name.getText().toString(), surname.getText().toString(),
                email.getText().toString(), password.getText().toString(), repeatPassword.getText().toString());
        name.setError(errors.get(ValidationResponse.USER_NAME));
        surname.setError(errors.get(ValidationResponse.USER_SENAME));
        email.setError(errors.get(ValidationResponse.USER_EMAIL));
        password.setError(errors.get(ValidationResponse.USER_PASSWORD));
        repeatPassword.setError(errors.get(ValidationResponse.USER_REPEAT_PASS));
        if (errors.isEmpty()) {
            repository.makeEmailAuthorization();
        }
    }

    private void pickImage() {
        // Any picker app may answer. The result reaches the repository through onActivityResult,
        // and the picture view shows what the image holder then publishes.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RegistrationRepository.IMAGE_RESULT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (repository.handlePermissionsResult(requestCode, grantResults)) {
            pickImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered, so matching request codes is left to the
        // repository.
        repository.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super, while the screen still exists.
        repository.destroy();
        super.onDestroy();
    }
}
