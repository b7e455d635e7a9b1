/*
 * Sends a problem report through a repository and shows its progress in a status line. The e-mail
 * field is prefilled with the registered user's address but can be edited. A tap on Send shows the
 * sending message and disables the button. The repository's response then sets the sent or failed
 * message and enables the button again.
 */
package com.sollavo.v2.activities;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.v2.presenters.repository.ReportProblemRepository;

/**
 * The contact page: sends the user's description of a problem, with the device's details and the
 * app's log, to the station, and tells whether it was sent.
 */
public class ReportProblemActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_problem);
        ReportProblemRepository repository = new ReportProblemRepository(this);
        EditText email = findViewById(R.id.report_email);
        EditText message = findViewById(R.id.report_message);
        TextView status = findViewById(R.id.report_status);
        email.setText(RegistrationManager.getInstance(this).getUserEmail());
        repository.getResponseLiveData().observe(this, sent -> {
            status.setText(Boolean.TRUE.equals(sent) ? R.string.report_sent : R.string.report_failed);
            // The button comes back whatever the outcome, so a failed report can be sent again.
            findViewById(R.id.report_send).setEnabled(true);
        });
        findViewById(R.id.report_send).setOnClickListener(v -> {
            status.setText(R.string.report_sending);
            // Keeps a second tap from sending a duplicate while the first report is still pending.
            v.setEnabled(false);
            repository.sendReport(email.getText().toString(), message.getText().toString());
        });
    }
}
