package app.resources;

import com.garvira.android.R;

/** The app's string resources under the names the code uses; each field is the R.string of the same name. */
public final class StringIds {
    public static final int emailChooserTitle = R.string.emailChooserTitle;
    public static final int authError = R.string.authError;
    public static final int dialogPositiveButton = R.string.dialogPositiveButton;
    public static final int googleServerClientId = R.string.googleServerClientId;
    public static final int accountDeletionCancelled = R.string.accountDeletionCancelled;
    public static final int resetPasswordEmailSent = R.string.resetPasswordEmailSent;
    public static final int inviteRedeemed = R.string.inviteRedeemed;
    public static final int inviteRedeemFailed = R.string.inviteRedeemFailed;
    public static final int errorEmailAlreadyUsed = R.string.errorEmailAlreadyUsed;
    public static final int errorUsernameAlreadyUsed = R.string.errorUsernameAlreadyUsed;
    public static final int errorGeneric = R.string.errorGeneric;
    public static final int errorInvalidUsername = R.string.errorInvalidUsername;
    public static final int errorInvalidEmail = R.string.errorInvalidEmail;
    public static final int errorPasswordTooWeak = R.string.errorPasswordTooWeak;
    public static final int errorForbidden = R.string.errorForbidden;
    public static final int errorNotFound = R.string.errorNotFound;
    public static final int sign_up_contact = R.string.sign_up_contact;
    public static final int sign_up_links = R.string.sign_up_links;
    public static final int email_label = R.string.email_label;
    public static final int email_hint = R.string.email_hint;
    public static final int username_label = R.string.username_label;
    public static final int username_hint = R.string.username_hint;
    public static final int password_label = R.string.password_label;
    public static final int password_hint = R.string.password_hint;
    public static final int invite_code_label = R.string.invite_code_label;
    public static final int invite_code_hint = R.string.invite_code_hint;
    public static final int reset_password_label = R.string.reset_password_label;
    public static final int reset_password_hint = R.string.reset_password_hint;
    public static final int auth_failure_message = R.string.auth_failure_message;
    public static final int generic_error = R.string.generic_error;
    public static final int simon_schuster_isbn_redirect_path_prefix = R.string.simon_schuster_isbn_redirect_path_prefix;
    public static final int cned_title = R.string.cned_title;
    public static final int cned_username = R.string.cned_username;
    public static final int cned_password = R.string.cned_password;
}
