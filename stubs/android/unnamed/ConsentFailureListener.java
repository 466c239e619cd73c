package unnamed;

/**
 * Stand-in for the User Messaging Platform's OnConsentInfoUpdateFailureListener (the form error
 * is passed as its message).
 */
public interface ConsentFailureListener {
    void onConsentInfoUpdateFailure(String error);
}
