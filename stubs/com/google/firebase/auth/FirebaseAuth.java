// Stand-in for Firebase Auth's FirebaseAuth: a plain email-and-password sign-in service whose
// accounts live in memory for as long as the process; see stubs/README.md.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** Accounts by email, with the password each was made with. */
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in account, or null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Makes a new account and signs it in; fails when the email already has an account. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return failed("The email address is already in use by another account.");
        }
        users.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email));
        passwords.put(email, password);
        return signedIn(users.get(email));
    }

    /** Signs in an existing account; fails on an unknown email or a wrong password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email) || !passwords.get(email).equals(password)) {
            return failed("The email or the password is wrong.");
        }
        return signedIn(users.get(email));
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    private static Task<AuthResult> failed(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setException(new Exception(message));
        return source.getTask();
    }
}
