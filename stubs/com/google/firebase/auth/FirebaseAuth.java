// Stand-in for Firebase Auth's FirebaseAuth: an email-and-password sign-in service whose accounts
// live in memory for as long as the process; see stubs/README.md.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FirebaseAuth {

    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseAuth instance;

    private final SecureRandom random = new SecureRandom();
    /** Accounts by email in lower case. */
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> uids = new HashSet<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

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

    /**
     * Makes a new account and signs it in. Fails on a malformed email, a password shorter than 6
     * characters, or an email that already has an account.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String login = normalize(email);
        if (login == null || !login.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failed("The email address is badly formatted.");
        }
        if (password == null || password.length() < 6) {
            return failed("The given password is invalid. Password should be at least 6 characters.");
        }
        if (accounts.containsKey(login)) {
            return failed("The email address is already in use by another account.");
        }
        String uid;
        do {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                id.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            }
            uid = id.toString();
        } while (!uids.add(uid));
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        Account account = new Account(new FirebaseUser(uid, login), salt, hash(salt, password));
        accounts.put(login, account);
        return signedIn(account.user);
    }

    /** Signs in an existing account. Fails on an unknown email or a wrong password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(normalize(email));
        if (account == null) {
            return failed("There is no user record corresponding to this identifier.");
        }
        if (password == null || !MessageDigest.isEqual(account.passwordHash, hash(account.salt, password))) {
            return failed("The password is invalid or the user does not have a password.");
        }
        return signedIn(account.user);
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

    private static String normalize(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Account {
        final FirebaseUser user;
        final byte[] salt;
        final byte[] passwordHash;

        Account(FirebaseUser user, byte[] salt, byte[] passwordHash) {
            this.user = user;
            this.salt = Arrays.copyOf(salt, salt.length);
            this.passwordHash = passwordHash;
        }
    }
}
