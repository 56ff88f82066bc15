package com.galsaza.amazon.account;

import com.galsaza.model.amazon.AlexaProfileInfo;

/**
 * Told how a look at a speaker's Alexa account ended: the account is linked, or it is not and the
 * profile to sign in with was loaded, or it is not and no usable profile came, or an error. Each
 * outcome does nothing unless overridden.
 */
public abstract class AmazonAccountCallback {

    /** The request has started. */
    public void onStart() {
    }

    /** The speaker is signed in to Alexa. */
    public void onLinked() {
    }

    /** The speaker is not signed in, and this profile signs it in. */
    public void onProfileLoaded(AlexaProfileInfo profile) {
    }

    /** The speaker is not signed in, and no complete profile came with which to sign it in. */
    public void onNotLinked() {
    }

    public void onError(Exception error) {
    }

    /** The request has ended, whatever its outcome. */
    public void onFinished() {
    }
}
