/*
 * Signs a user in or up with Firebase email-and-password authentication, then opens MainActivity
 * as the root of a new task. onCreate checks connectivity first and skips the form when a Firebase
 * user is already signed in; otherwise logInClick or signUpClick drive the form. Sign-up collects
 * name, surname, country and city through two chained dialogs into myData, and only then calls
 * createUser, which writes the profile under users/<uid>. Every successful path stores the uid in
 * Storage under the key UID before leaving.
 */
package ru.prileria.rateme;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import ru.prileria.rateme.util.Storage;

public class AuthActivity extends AppCompatActivity {

    // name, surname, country, city entered during sign up
    private final String[] myData = new String[4];
    /**
     * Read by the click handlers, and again inside the location dialog's OK listener, which takes
     * the text as it is at that moment rather than when sign-up began.
     */
    private EditText email;
    private EditText password;
    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        // Storage.init has to run before the signed-in branch below calls Storage.addString.
        Storage.init(getApplicationContext());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAuth = FirebaseAuth.getInstance();
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        // With no connection, NoInternet becomes the only activity in a new task (NEW_TASK plus
        // CLEAR_TASK), so Back cannot return to this screen.
        if (!App.hasConnection(getApplicationContext())) {
            startActivity(new Intent(this, NoInternet.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // A persisted session skips the form: the user's notifications node is deleted
            // (setValue(null) removes it), the uid is stored, and MainActivity replaces the task.
            if (user != null) {
                FirebaseDatabase.getInstance().getReference()
                        .child("notifications")
                        .child(user.getUid()).setValue(null);
                Storage.addString("UID", user.getUid());
                startActivity(new Intent(getApplicationContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }

    /**
     * Needs all of myData filled; signUpClick calls it only after all four entries are set. The
     * non-cancelable progress dialog blocks the screen until the completion listener dismisses it,
     * whether creation worked or not.
     */
    private void createUser(String email, String password) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.creating_user));
        progressDialog.show();

        // The listener is registered with this activity as its scope, which ties it to the
        // activity lifecycle.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            if (user != null) {
                                // New profile node users/<uid>: name joins the two dialog entries
                                // with one space, e.g. "Ann" and "Lee" become "Ann Lee", and the
                                // counters start at 100 points, 0 rates and 0 views. Each field is
                                // a separate write.
                                DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                                        .child("users")
                                        .child(user.getUid());
                                userRef.child("email").setValue(user.getEmail());
                                userRef.child("name").setValue(myData[0] + " " + myData[1]);
                                userRef.child("country").setValue(myData[2]);
                                userRef.child("city").setValue(myData[3]);
                                userRef.child("points").setValue(100);
                                userRef.child("rates").setValue(0);
                                userRef.child("views").setValue(0);
                                // Stored before navigating, like the other two entry paths in this
                                // class.
                                Storage.addString("UID", user.getUid());
                                startActivity(new Intent(AuthActivity.this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        } else {
                            Toast.makeText(AuthActivity.this, R.string.creating_user_error, Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both branches, so after a failure toast, or a success with no
                        // current user, the screen is usable again.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Same shape as createUser, but it writes no profile data; the existing users node is left as
     * it is.
     */
    private void loginUser(String email, String password) {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.signing_in));
        progressDialog.show();

        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            if (user != null) {
                                Storage.addString("UID", user.getUid());
                                startActivity(new Intent(AuthActivity.this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                        } else {
                            Toast.makeText(AuthActivity.this, R.string.signing_in_error, Toast.LENGTH_SHORT).show();
                        }
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    @SuppressLint("InflateParams")
    public void signUpClick(View view) {
        if (email.getText().length() > 0 && password.getText().length() >= 6) {
            // Both dialog views are inflated up front with no parent, because AlertDialog attaches
            // them; the location view is final so the Next listener can show it later.
            View nameAndSurnameView = getLayoutInflater().inflate(R.layout.my_username_dialog, null);
            final View locationView = getLayoutInflater().inflate(R.layout.my_location_dialog, null);

            final EditText name = nameAndSurnameView.findViewById(R.id.name);
            final EditText surname = nameAndSurnameView.findViewById(R.id.surname);

            final EditText country = locationView.findViewById(R.id.country);
            final EditText city = locationView.findViewById(R.id.city);

            TextView nextButton = nameAndSurnameView.findViewById(R.id.ok);
            TextView cancelButton = nameAndSurnameView.findViewById(R.id.cancel);

            TextView okFinalButton = locationView.findViewById(R.id.ok);
            TextView cancelFinalButton = locationView.findViewById(R.id.cancel);

            // Both layouts use the same ok and cancel ids; only the first dialog's ok label is
            // changed to read next.
            nextButton.setText(R.string.next);

            final AlertDialog nameAndSurnameDialog = new AlertDialog.Builder(this).setView(nameAndSurnameView).setCancelable(false).show();
            // A one-element array lets the anonymous listeners share the location dialog, which
            // exists only after Next is tapped; its OK and cancel listeners read slot 0.
            final AlertDialog locationDialog[] = new AlertDialog[1];

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Name and surname must both be non-empty. myData[0] and myData[1] are saved
                    // only then, and the second dialog is shown before the first is dismissed.
                    if (name.getText().length() > 0 && surname.getText().length() > 0) {
                        myData[0] = String.valueOf(name.getText());
                        myData[1] = String.valueOf(surname.getText());
                        locationDialog[0] = new AlertDialog.Builder(AuthActivity.this).setView(locationView).setCancelable(false).show();
                        nameAndSurnameDialog.dismiss();
                    } else {
                        Toast.makeText(AuthActivity.this, R.string.incorrect_field_data, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.hideNavigation(AuthActivity.this.getWindow());
                    nameAndSurnameDialog.dismiss();
                }
            });

            okFinalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (country.getText().length() > 0 && city.getText().length() > 0) {
                        myData[2] = String.valueOf(country.getText());
                        myData[3] = String.valueOf(city.getText());
                        // createUser gets the email and password fields as they are now, and reads
                        // the four myData entries just set.
                        createUser(AuthActivity.this.email.getText().toString(), AuthActivity.this.password.getText().toString());
                        locationDialog[0].dismiss();
                    } else {
                        Toast.makeText(AuthActivity.this, R.string.incorrect_field_data, Toast.LENGTH_SHORT).show();
                    }
                    // Runs in both branches, after either the toast or the dismiss.
                    App.hideNavigation(AuthActivity.this.getWindow());
                }
            });

            cancelFinalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    App.hideNavigation(AuthActivity.this.getWindow());
                    locationDialog[0].dismiss();
                }
            });
        } else if (email.getText().length() > 0 && password.getText().length() < 6) {
            Toast.makeText(this, R.string.need_longer_password, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
        }
    }

    public void logInClick(View view) {
        // Only emptiness is checked here; any password that does not match, a short one included,
        // reaches loginUser and shows signing_in_error from its failure branch.
        if (email.getText().length() > 0 && password.getText().length() > 0) {
            loginUser(email.getText().toString(), password.getText().toString());
        } else {
            Toast.makeText(this, R.string.incorrect_field_data, Toast.LENGTH_SHORT).show();
        }
    }
}
