/*
 * Acts as a credential provider that answers each system callback at once with an empty result.
 * Get and create requests receive responses with no entries, and a clear request just reports
 * success. The request and cancellation signal are ignored, since every callback completes before
 * returning.
 */
package vault;

import android.credentials.ClearCredentialStateException;
import android.credentials.CreateCredentialException;
import android.credentials.GetCredentialException;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.BeginCreateCredentialResponse;
import android.service.credentials.BeginGetCredentialRequest;
import android.service.credentials.BeginGetCredentialResponse;
import android.service.credentials.ClearCredentialStateRequest;
import android.service.credentials.CredentialProviderService;

/**
 * This app's credential provider (API 34), the one the passkeys status asks the system about. It offers no credentials:
 * every request gets an empty answer.
 */
public class CredentialService extends CredentialProviderService {

    @Override
    public void onBeginGetCredential(BeginGetCredentialRequest request, CancellationSignal cancellationSignal,
            OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException> callback) {
        // A response with no credential entries means this provider adds nothing to the system's
        // sign-in choices.
        callback.onResult(new BeginGetCredentialResponse());
    }

    @Override
    public void onBeginCreateCredential(BeginCreateCredentialRequest request, CancellationSignal cancellationSignal,
            OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException> callback) {
        // With no create entries, the system offers this provider no place to save a new
        // credential.
        callback.onResult(new BeginCreateCredentialResponse());
    }

    @Override
    public void onClearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        // The result type is Void, so null is the only value, and passing it signals that clearing
        // succeeded.
        callback.onResult(null);
    }
}
