/*
 * Defines what registration screens need from their host activity: moving between
 * RegistrationScreen steps, controlling the toolbar, title and back icon, and reading and writing
 * the user's number, email, password, country and mode flags kept during sign-up. Both fragments
 * in this package obtain it by casting getActivity() to RegistrationActivity.
 */
package com.zalrebex.zangi.screens.register;

public interface RegistrationHost {
    void show(RegistrationActivity.RegistrationScreen screen);

    void setToolbarVisibility(boolean toolbarHidden);

    void setIsNewUser(boolean newUser);

    boolean goBackTo(RegistrationActivity.RegistrationScreen screen);

    /**
     * Called by the getting-started fragment when Next is pressed on its last page.
     */
    void gettingStartedEnded();

    void setTitle(int titleId);

    void setUserNumber(String mUserNumber);

    String getUserNumber();

    String getUserEmail();

    String getPassword();

    boolean isNewUser();

    void setUserEmail(String userEmail);

    boolean getIsForgetPassword();

    void setIsForgetPassword(boolean isForgetPassword);

    boolean getSignInWithPassword();

    void setSignInWithPassword(boolean signInWithPassword);

    void setPassword(String password);

    boolean isPasswordManuallyMode();

    void setIsGeneratedPassword(boolean isGeneratedPassword);

    void setIsAutoPinSuccessful(boolean isAutoPinSuccessful);

    String getCountryIso();

    void setCountryIso(String iso);

    String getCountryCode();

    void setCountryCode(String code);

    String getCountryName();

    void setCountryName(String name);

    String getUserID();

    void setBackIconVisibility(boolean visible);
}
